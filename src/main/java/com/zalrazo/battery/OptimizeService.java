package com.zalrazo.battery;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Presses force stop on the app-details settings screen that OptimizeActivity opened for the
 * package being optimized, confirms the dialog, and reports the package done. A force-stop button
 * that is already disabled means the app is stopped, so that is reported at once.
 */
public class OptimizeService extends AccessibilityService {
    private static final String FORCE_STOP_ID = "com.android.settings:id/force_stop_button";
    private static final String CONFIRM_ID = "android:id/button1";

    /** The package whose force stop was pressed and whose dialog is awaited, or null. */
    private String confirming;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String pkg = OptimizeActivity.getOptimizingPackage();
        // Events of this app's own windows (the float) are of no use here.
        if (pkg == null || getPackageName().contentEquals(String.valueOf(event.getPackageName()))) {
            return;
        }
        handleWindow(getRootInActiveWindow(), pkg);
    }

    /** One look at the active window while pkg is being optimized. */
    void handleWindow(AccessibilityNodeInfo root, String pkg) {
        if (root == null) return;
        if (pkg.equals(confirming)) {
            AccessibilityNodeInfo confirm = findButton(root, CONFIRM_ID, "OK");
            if (confirm != null) {
                confirm.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                confirming = null;
                OptimizeActivity.onPackageStopped(this, pkg);
            }
            return;
        }
        AccessibilityNodeInfo forceStop = findButton(root, FORCE_STOP_ID, "Force stop");
        if (forceStop == null) return;
        if (forceStop.isEnabled()) {
            forceStop.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            confirming = pkg;
        } else {
            OptimizeActivity.onPackageStopped(this, pkg);
        }
    }

    /**
     * The first node, in tree order, with the given view id or exactly the given text (any case),
     * or the nearest clickable node around it; matches inside nothing clickable (such as a dialog
     * title) are passed over.
     */
    private static AccessibilityNodeInfo findButton(AccessibilityNodeInfo node, String viewId, String text) {
        if (node == null) return null;
        CharSequence nodeText = node.getText();
        if (viewId.equals(node.getViewIdResourceName())
                || (nodeText != null && text.equalsIgnoreCase(nodeText.toString()))) {
            AccessibilityNodeInfo clickable = node;
            while (clickable != null && !clickable.isClickable()) clickable = clickable.getParent();
            if (clickable != null) return clickable;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findButton(node.getChild(i), viewId, text);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public void onInterrupt() {
        confirming = null;
    }
}
