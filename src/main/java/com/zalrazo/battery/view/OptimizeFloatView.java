/*
 * Floating panel, inflated into this LinearLayout from view_optimize_float, that shows the app
 * being optimized with its icon, a formatted name, a description, a delay text and a circular
 * progress view. Callers fill it through the setters, each writing to a child view found once in
 * initView. A click on the button is forwarded to an optional StopCallBack. The circle view gets a
 * duration of 5000 and a listener whose callbacks do nothing.
 */
package com.zalrazo.battery.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsalor.battery.R;

public class OptimizeFloatView extends LinearLayout {
    private Context context;
    private TextView timeView;
    private TextView appNameView;
    private TextView descView;
    private TextView btnView;
    private ImageView iconView;
    private CircleView circleView;
    private StopCallBack stopCallBack;
    public OptimizeFloatView(Context context) {
        super(context);
        this.context =context;
        initView();
    }

    private void initView() {
        // Attaches the layout as children of this view, so the findViewById calls below search
        // within it.
        inflate(context, R.layout.view_optimize_float,this);
        timeView = findViewById(R.id.tv_float_time);
        appNameView = findViewById(R.id.tv_float_appname);
        descView = findViewById(R.id.tv_float_desc);
        btnView = findViewById(R.id.tv_float_btn);
        iconView = findViewById(R.id.center_icon);
        circleView = findViewById(R.id.circle_view);

        btnView.setOnClickListener(v-> {
                if (stopCallBack != null) stopCallBack.onStop();
        });

        circleView.setDuration(5000);
        // All three callbacks are empty, so rotate end, progress and step events cause no action
        // here.
        circleView.setOnRotateEndListener(new CircleView.OnRotateEndListener() {
            @Override
            public void onRotateEnd() {

            }

            @Override
            public void onRotateProgress(int i) {

            }

            @Override
            public void onRotateStep(int i) {

            }
        });
    }

    public void setOptimizeAppIcon(Drawable drawable){
        if(iconView != null){
            iconView.setImageDrawable(drawable);
        }
    }

    public void setOptimizeAppName(String appName){
        if(appNameView != null){
            appNameView.setText(String.format(getResources().getString(R.string.float_optimize), appName));
        }
    }

    public void setDescription(int app, int total){
        if(appNameView != null){
            // float_desc must take two integer placeholders in the order app, total; the
            // result is parsed as HTML, so markup in the resource is rendered.
            String str = String.format(getResources().getString(R.string.float_desc), app, total);
            descView.setText(Html.fromHtml(str));
        }
    }

    public void setProgress(int progress){
        if(circleView != null){
            circleView.setProgress(progress);
        }
    }

    /**
     * Shows half of delayTime as a float: for example, 10 becomes 5.0, so float_time needs a
     * placeholder that accepts a float, such as %s or %f.
     */
    public void setDelayTime(long delayTime){
        if(timeView != null){
            timeView.setText(String.format(getResources().getString(R.string.float_time), delayTime*0.5f));
        }
    }

    /**
     * May be set or replaced at any time; the button reads the field on each click, and with no
     * callback a click does nothing.
     */
    public void setStopCallBack(StopCallBack callBack){
        this.stopCallBack = callBack;
    }

    public interface  StopCallBack{
        void onStop();
    }
}
