/*
 * Draws a row of text segments as a segmented switch on a rounded container in SWITCH_ALL_BG.
 * Unselected segments get white backgrounds, with the left corners rounded on the first and the
 * right corners on the last. The selected segment gets a transparent background and white text, so
 * the container colour shows through inside the 2 dp inset. A click finds the segment's index,
 * reports the old and new index to OnSwitchListener, then moves the highlight with select.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.ssl.vpn.common.Values;

import java.util.ArrayList;

public class SwitchButton extends LinearLayout implements View.OnClickListener {
    public interface OnSwitchListener {
        void onSwitch(int oldPositon, int newPositon);
    }

    private ArrayList<TextView> mButtons = null;
    private int mSelected = 0;
    private Drawable mSelectedBg = null;
    private Drawable mNormalInnerBg = null;
    private Drawable mNormalLeftBg = null;
    private Drawable mNormalRightBg = null;
    private OnSwitchListener mListener = null;

    public SwitchButton(Context context, String[] texts) {
        super(context);
        this.setOrientation(HORIZONTAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        int param = UIHelper.dp2px(2);
        this.setPadding(param, param, param, param);

        // 生成需要的背景
        this.setBackgroundDrawable(
                UIHelper.createRoundDrawable(5, Values.colors.SWITCH_ALL_BG));
        mSelectedBg = new ColorDrawable(Color.TRANSPARENT);
        mNormalInnerBg = new ColorDrawable(Color.WHITE);
        // Corner radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left. So
        // {5,5,0,0,0,0,5,5} rounds only the left corners, and the next array rounds only the right
        // ones; the values are dp, converted by UIHelper.
        mNormalLeftBg = UIHelper.createRoundDrawable(
                new float[]{5, 5, 0, 0, 0, 0, 5, 5}, Color.WHITE);
        mNormalRightBg = UIHelper.createRoundDrawable(
                new float[]{0, 0, 5, 5, 5, 5, 0, 0}, Color.WHITE);

        // 生成按钮
        mButtons = new ArrayList<TextView>();
        int paramX = UIHelper.dp2px(30);
        int paramY = UIHelper.dp2px(5);
        // One clickable TextView is made per entry, in array order; texts needs at least one
        // entry, because redraw and select use index 0.
        for (int i = 0; i < texts.length; i++) {
            TextView tv = new TextView(context);
            tv.setText(texts[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setPadding(paramX, paramY, paramX, paramY);
            tv.setClickable(true);
            tv.setOnClickListener(this);
            mButtons.add(tv);
            this.addView(tv);
        }
        redraw();
        // redraw has already selected mSelected, which is 0 here, so this call makes the first
        // segment the starting choice again.
        select(0);
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mButtons.size(); i++) {
            if (v == mButtons.get(i)) {
                if (mListener != null) {
                    // The listener is called before select, while mSelected still holds the old
                    // index. It also fires with equal indices when the current segment is clicked
                    // again.
                    mListener.onSwitch(mSelected, i);
                }
                select(i);
                break;
            }
        }
    }

    private void select(int no) {
        // The previous selection gets back the background for its position before the new one is
        // highlighted. Moving from 0 to 2 of three segments, segment 0 gets the left-rounded white
        // background and segment 2 turns transparent with white text.
        if (mSelected == 0) {
            mButtons.get(mSelected).setBackgroundDrawable(mNormalLeftBg);
        } else if (mSelected == mButtons.size() - 1) {
            mButtons.get(mSelected).setBackgroundDrawable(mNormalRightBg);
        } else {
            mButtons.get(mSelected).setBackgroundDrawable(mNormalInnerBg);
        }

        mButtons.get(mSelected)
                .setTextColor(Values.colors.SWITCH_BTN_NORMAL_FG);
        mButtons.get(no).setBackgroundDrawable(mSelectedBg);
        mButtons.get(no).setTextColor(Color.WHITE);

        mSelected = no;
    }

    private void redraw() {
        for (TextView tv : mButtons) {
            tv.setBackgroundDrawable(mNormalInnerBg);
            tv.setTextColor(Values.colors.SWITCH_BTN_NORMAL_FG);
        }
        // The ends are set after the loop so they replace the inner background given to every
        // segment.
        mButtons.get(0).setBackgroundDrawable(mNormalLeftBg);
        mButtons.get(mButtons.size() - 1).setBackgroundDrawable(mNormalRightBg);
        select(mSelected);
    }
}
