/*
 * Creates a borderless text button with 10 dp padding on each side. Its text colour follows its
 * state: the pressed, focused and normal colours from Values, or gray when no enabled state
 * matches.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.Button;

import com.garsadex.ssl.vpn.common.Values;

public class TextButton extends Button {
    public TextButton(Context context, String caption) {
        super(context);
        this.setText(caption);
        this.setBackgroundColor(Color.TRANSPARENT);

        // ColorStateList uses the first entry whose states match, so EMPTY_STATE_SET, which
        // matches any state, must stay last as the fallback for a disabled button.
        int[][] states = new int[][]{PRESSED_ENABLED_STATE_SET, ENABLED_FOCUSED_STATE_SET, ENABLED_STATE_SET, EMPTY_STATE_SET};
        int[] colors = new int[]{Values.colors.TEXTBTN_PRESSED_FG, Values.colors.TEXTBTN_FOCUSED_FG, Values.colors.TEXTBTN_NORMAL_FG, Color.GRAY};
        ColorStateList fg = new ColorStateList(states, colors);
        this.setTextColor(fg);

        int padding = UIHelper.dp2px(10);
        this.setPadding(padding, padding, padding, padding);
    }
}
