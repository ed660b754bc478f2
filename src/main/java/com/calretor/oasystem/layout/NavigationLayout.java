/*
 * Inflates its layout into itself and exposes the three widgets, so each screen sets the title
 * text and wires the side buttons; the bar adds no behaviour of its own.
 */
package com.calretor.oasystem.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretor.oasystem.R;

/**
 * Title bar: left button, centred title and right button, inflated from layout_navigation.
 */
public class NavigationLayout extends RelativeLayout {
    private Button btn_left;
    private TextView tv_title;
    private Button btn_right;

    public NavigationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this with attachToRoot true puts the inflated children inside this view, which
        // is why the findViewById calls below find them straight away.
        LayoutInflater.from(context).inflate(R.layout.layout_navigation, this, true);
        btn_left = (Button) findViewById(R.id.btn_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        btn_right = (Button) findViewById(R.id.btn_right);
    }

    public Button getBtn_left() {
        return btn_left;
    }

    public TextView getTv_title() {
        return tv_title;
    }

    public Button getBtn_right() {
        return btn_right;
    }
}
