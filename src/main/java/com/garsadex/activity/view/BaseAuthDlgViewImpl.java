/*
 * Builds a rounded auth-code dialog stacked vertically: title, tips text, a single-line code
 * field, a divider, then a row holding back and OK buttons split by a one-pixel line. Each button
 * click goes to the BaseAuthEvent given through setAuthEventListener, passing this view so the
 * listener can read the code with getAuthCode, change the tips, rename the back button, or hide
 * the keyboard. Until a listener is set, clicks do nothing.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.activity.delegate.BaseAuthEvent;
import com.garsadex.activity.delegate.BaseAuthView;
import com.garsadex.ssl.vpn.common.Values;

public class BaseAuthDlgViewImpl extends LinearLayout implements BaseAuthView {
    /**
     * Eight values, two per corner; the left back button uses this array and the right OK button
     * uses RADIUS_RD, each with a single nonzero pair of 8, the same radius as the dialog
     * background.
     */
    private final static float RADIUS_LD[]={0, 0, 0, 0, 0, 0, 8, 8};
    private final static float RADIUS_RD[]={0, 0, 0, 0, 8, 8, 0, 0};
    
    /**
     * Child index of mEdit in this layout: title is 0, tips 1, edit 2; adding or reordering
     * children ahead of the edit field makes this value wrong.
     */
    public final static int IDX_EDIT=2;
    /**
     * Null until setAuthEventListener is called; both click handlers check it, so clicks before
     * then are ignored.
     */
    private BaseAuthEvent   mListener=null;
    private TextView        mTitle;
    private TextView        mTips;
    private EditText        mEdit;
    private Button          mOk;
    private Button          mBack;

    public BaseAuthDlgViewImpl(Context context, String titleText) {
        super(context);
        
        this.setBackgroundDrawable(UIHelper.createRoundDrawable(8,
                Values.colors.COMMON_BG_COLOR));

        // root
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // title
        mTitle = new TextView(context);
        this.addView(mTitle);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitle.setTextColor(Values.colors.AUTH_DLG_TITLE);
        UIHelper.formatTextView(mTitle, false);
        mTitle.getPaint().setFakeBoldText(true);
        mTitle.setText(titleText);
        
        // tips
        mTips = new TextView(context);
        this.addView(mTips);
        mTips.setGravity(Gravity.CENTER);
        mTips.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTips.setTextColor(Color.BLACK);
        UIHelper.formatTextView(mTips, false);
        // Default tips text; setTips replaces it.
        mTips.setText(Values.strings.TOKEN_AUTH_TIPS);
        
        // edit
        mEdit = new EditText(context);
        this.addView(mEdit);
        mEdit.setGravity(Gravity.CENTER_VERTICAL);
        mEdit.setSingleLine();
        Drawable d = UIHelper.createRoundDrawable(5, Color.WHITE);
        mEdit.setBackgroundDrawable(d);
        // The field is 48dp tall with 12dp side margins and 10dp top and bottom margins, each
        // converted through dp2px before use.
        int h = UIHelper.dp2px(48);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, h);
        int subHeight = UIHelper.dp2px(12);
        int subHeight1 = UIHelper.dp2px(10);
        params.setMargins(subHeight, subHeight1, subHeight, subHeight1);
        mEdit.setLayoutParams(params);
        
        // tipsLine
        TextView tipsLine = new TextView(context);
        tipsLine.setBackgroundColor(Values.colors.AUTH_DLG_LINE);
        tipsLine.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1));
        this.addView(tipsLine);
        
        LinearLayout btnLayout = new LinearLayout(context);
        this.addView(btnLayout);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
       
        // buttons
        mBack = new AuthDlgButton(context, Values.strings.SMS_AUTH_BACK, RADIUS_LD);
        btnLayout.addView(mBack);
        // Width 0 with weight 1 on both buttons splits the row's remaining width equally after the
        // one-pixel divider.
        mBack.setLayoutParams(new LinearLayout.LayoutParams(0, 
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onCancel(BaseAuthDlgViewImpl.this);
            }
        });
        
        TextView btnLine = new TextView(context);
        btnLine.setBackgroundColor(Values.colors.AUTH_DLG_LINE);
        btnLine.setLayoutParams(new LinearLayout.LayoutParams(1, 
            ViewGroup.LayoutParams.MATCH_PARENT));
        btnLayout.addView(btnLine);
        
        mOk = new AuthDlgButton(context, Values.strings.SMS_AUTH_OK, RADIUS_RD);
        btnLayout.addView(mOk);
        mOk.setLayoutParams(new LinearLayout.LayoutParams(0, 
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onSubmit(BaseAuthDlgViewImpl.this);
            }
        });
    }
    
    /**
     * Any view in the window would do for the token; mEdit is used since it is the field that
     * takes input.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
    }
    
    public void setTips(String str) {
        mTips.setText(str);
    }
    
    /**
     * Returns the text as typed, untrimmed; an empty field gives an empty string.
     */
    public String getAuthCode() {
        return mEdit.getText().toString();
    }
    
    public void setAuthEventListener(BaseAuthEvent listener) {
        mListener=listener;
    }

    /**
     * Only the back button caption can change after construction; the OK caption stays fixed.
     */
    public void setCancelCaption(String str) {
        mBack.setText(str);
    }
}
