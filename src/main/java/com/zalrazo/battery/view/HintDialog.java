/*
 * Dialog showing a message and two text buttons from view_hint_dialog; either button first
 * dismisses the dialog and then, if a ClickListener is set, calls the matching onLeftClick or
 * onRightClick.
 */
package com.zalrazo.battery.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.welsalor.battery.R;

public class HintDialog extends Dialog {
    private ClickListener listener;
    private TextView leftView;
    private TextView rightView;
    private TextView messageView;

    public HintDialog(Context context) {
        super(context);
        initViews();
    }


    private void initViews() {
        setContentView(R.layout.view_hint_dialog);
        leftView = findViewById(R.id.tv_dialog_left);
        rightView = findViewById(R.id.tv_dialog_right);
        messageView = findViewById(R.id.tv_dialog_message);
        // The listener field is read at click time, so a listener set after construction still
        // takes effect.
        leftView.setOnClickListener(view -> {
            dismiss();
            if (listener != null) {
                listener.onLeftClick();
            }
        });
        rightView.setOnClickListener(view -> {
            dismiss();
            if (listener != null) {
                listener.onRightClick();
            }
        });

    }

    /**
     * Takes a string resource id rather than text; the null check only matters if the layout lacks
     * that view id.
     */
    public void setMessage(int resId) {
        if(messageView != null){
            messageView.setText(resId);
        }
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public interface ClickListener {
        void onLeftClick();

        void onRightClick();
    }

}
