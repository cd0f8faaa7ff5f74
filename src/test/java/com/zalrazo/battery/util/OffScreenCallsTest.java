/*
 * Robolectric tests of two utilities: FbIdModel parsing one placement and a list of placements
 * from JSON, and ActivityFinder returning a live activity by its class name.
 */
package com.zalrazo.battery.util;

import android.app.Activity;
import android.app.Application;

import com.zalrazo.battery.AboutActivity;
import com.zalrazo.battery.model.FbIdModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Calls no screen uses. */
@RunWith(RobolectricTestRunner.class)
public class OffScreenCallsTest {

    @Test
    public void fbIdModelParsesOnePlacementAndAList() {
        FbIdModel one = FbIdModel.fromJson("{\"key\":\"Home\",\"id\":\"1065\"}");
        // The key parsed from "Home" equals HOME_KEY, and the id stays the string "1065".
        assertEquals(FbIdModel.HOME_KEY + " 1065", one.key + " " + one.id);
        List<FbIdModel> list = FbIdModel.fromJsonToList(
                "[{\"key\":\"Power\",\"id\":\"1066\"},{\"key\":\"Pock\",\"id\":\"1068\"}]");
        assertEquals(2, list.size());
        // List order follows the JSON array: the second entry is the Pock placement.
        assertEquals(FbIdModel.POCK_KEY + " 1068", list.get(1).key + " " + list.get(1).id);
    }

    @Test
    public void activityFinderFindsAStartedActivityByClassName() {
        Application app = RuntimeEnvironment.getApplication();
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Returns the very activity instance built above, not a copy.
        assertSame(about, ActivityFinder.findActivity(app, AboutActivity.class.getName()));
        assertNull(ActivityFinder.findActivity(app, "com.zalrazo.battery.NoSuchActivity"));
        // An empty name and a null name both give null, as an unknown class name does.
        assertNull(ActivityFinder.findActivity(app, ""));
        assertNull(ActivityFinder.findActivity(app, null));
    }
}
