/*
 * Text field with centred black text, hint colour from Values, zero padding and a white rounded
 * background from UIHelper.createRoundDrawable with radius argument 5.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.garsadex.ssl.vpn.common.Values;

public class RoundEditText extends EditText {

    public RoundEditText(Context context, String hit) {
        super(context);
        setHint(hit);
        setInputType(InputType.TYPE_CLASS_TEXT);
        setHintTextColor(Values.colors.ROUNDEDIT_HINT);
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        // Zero padding on all sides, so the text is placed only by the centred gravity within the
        // field.
        setPadding(0, 0, 0, 0);

        setBackgroundDrawable(UIHelper.createRoundDrawable(5, Color.WHITE));
    }
}
