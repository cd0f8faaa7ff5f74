package com.zalrazo.battery.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.a.h;
import android.view.LayoutInflater;
import android.view.View;

import com.zalrazo.battery.view.RippleView;
import com.welsalor.battery.R;

/**
 * When the ripple on ripple_agree completes, builds an ACTION_VIEW intent for the site_url string,
 * passes it to a(), then calls b().
 */
public class WarningDialogFragment extends h {


    @Override
    public Dialog c(Bundle savedInstanceState) {
        android.support.v7.app.b.a builder = new android.support.v7.app.b.a(k());
        View v = LayoutInflater.from(k()).inflate(R.layout.warning_dialog_layout, null);

        ((RippleView) v.findViewById(R.id.ripple_agree)).setOnRippleCompleteListener(rippleView -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(k().getString(R.string.site_url)));
            a(intent);
            b();
        });
        builder.b(v);
        return builder.b();
    }
}
