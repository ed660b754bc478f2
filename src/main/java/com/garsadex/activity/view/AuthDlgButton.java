/*
 * Builds a dialog button whose background switches between pressed and normal colours and whose
 * text turns grey when not enabled. Both constructors apply the same states and text colours; the
 * second builds each background through UIHelper.createRoundDrawable with a caller-given radius
 * array.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import com.garsadex.ssl.vpn.common.Values;

public class AuthDlgButton extends Button {
    /**
     * Paired index by index with TEXT_COLORS: ColorStateList takes the first matching state set,
     * so an enabled button gets the foreground colour and any other state falls to the empty set
     * and grey.
     */
    private final static int [][] BTN_STATES =
        {Button.ENABLED_STATE_SET, Button.EMPTY_STATE_SET};
    private final static int TEXT_COLORS[] =
        {Values.colors.AUTH_DLG_BTN_FG, Color.GRAY};
    
    public AuthDlgButton(Context context, String text) {
        super(context);
        this.setText(text);
        this.setTextColor(Values.colors.AUTH_DLG_BTN_FG);
        
        // Order matters because StateListDrawable uses the first entry that matches; the empty
        // state set matches every state, so it must stay last as the fallback or the pressed and
        // focused entries would never be reached.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(PRESSED_ENABLED_STATE_SET,
                new ColorDrawable(Values.colors.AUTH_DLG_BTN_PRESSED_BG));
        drawable.addState(ENABLED_FOCUSED_STATE_SET,
                new ColorDrawable(Values.colors.AUTH_DLG_BTN_PRESSED_BG));        
        drawable.addState(EMPTY_STATE_SET, 
                new ColorDrawable(Values.colors.AUTH_DLG_BTN_NORMAL_BG));
        this.setBackgroundDrawable(drawable);
        
        ColorStateList colorList = new ColorStateList(BTN_STATES, TEXT_COLORS);
        this.setTextColor(colorList);
        UIHelper.formatTextView(this, false);
    }
    
    /**
     * BaseAuthDlgViewImpl passes eight-value radius arrays here, one for the left button and one
     * for the right.
     */
    public AuthDlgButton(Context context, String text, float[] radius) {
        super(context);
        this.setText(text);
        this.setTextColor(Values.colors.AUTH_DLG_BTN_FG);
        
        StateListDrawable drawable = new StateListDrawable();
        Drawable d1 = UIHelper.createRoundDrawable(radius,
                Values.colors.AUTH_DLG_BTN_PRESSED_BG);
        Drawable d2 = UIHelper.createRoundDrawable(radius,
                Values.colors.AUTH_DLG_BTN_PRESSED_BG);
        Drawable d3 = UIHelper.createRoundDrawable(radius,
                Values.colors.AUTH_DLG_BTN_NORMAL_BG);
        
        drawable.addState(PRESSED_ENABLED_STATE_SET, d1);
        drawable.addState(ENABLED_FOCUSED_STATE_SET, d2);        
        drawable.addState(EMPTY_STATE_SET, d3);
        this.setBackgroundDrawable(drawable);
        
        ColorStateList colorList = new ColorStateList(BTN_STATES, TEXT_COLORS);
        this.setTextColor(colorList);
        UIHelper.formatTextView(this, false);
    }
}
