/*
 * Builds a warning dialog from warning_dialog_layout inside a support AlertDialog, with the agree
 * ripple as its only wired control.
 */
package com.zalrazo.battery.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.zalrazo.battery.view.RippleView;
import com.welsalor.battery.R;

/**
 * When the ripple on ripple_agree completes, builds an ACTION_VIEW intent for the site_url string,
 * passes it to startActivity(), then calls dismiss().
 */
public class WarningDialogFragment extends DialogFragment {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        // Inflated with a null root because no parent exists yet; builder.setView attaches it to
        // the dialog.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.warning_dialog_layout, null);

        ((RippleView) v.findViewById(R.id.ripple_agree)).setOnRippleCompleteListener(rippleView -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getContext().getString(R.string.site_url)));
            startActivity(intent);
            dismiss();
        });
        builder.setView(v);
        // DialogFragment shows the created dialog and manages it across the fragment's lifecycle.
        return builder.create();
    }
}
