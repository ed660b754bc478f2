/*
 * Builds a full-screen vertical form with a title bar, a grey tip line and a white block holding a
 * name row and a password row split by a thin rule. The title bar has a back button, a centred
 * title between two weighted invisible spacers, and a finish button. The view is the click
 * listener for both buttons, and onClick routes them to the NextPassAuthEvent set through
 * setEventListener. Finish passes the name and password text as they are at click time. Until a
 * listener is set, both buttons do nothing.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.activity.delegate.NextPassAuthEvent;
import com.garsadex.ssl.vpn.common.Values;

import java.io.InputStream;

/**
 * Both buttons register this object as their listener, so onClick tells them apart by comparing
 * the clicked view with the stored fields.
 */
public class NextPassAuthView extends LinearLayout implements View.OnClickListener{

    private Button mBack = null;
    private Button mTitle = null;
    private Button mFinish = null;
    private EditText mEditName = null;
    private EditText mEditPass = null;

    /**
     * Null until setEventListener is called; onClick checks for null before each call.
     */
    private NextPassAuthEvent mListener = null;

    public NextPassAuthView(Context context)
    {
        super(context);

        // 28dp converted to pixels; used as the square bounds of the back arrow icon.
        int arrowSize = UIHelper.dp2px(28);

        // 设置整个的列表
        setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, -1));
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.rgb(239, 239, 244));

        // 标题行
        LinearLayout titleBar = new LinearLayout(context);
        addView(titleBar);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleBar.setBackgroundColor(Values.colors.CERTMANAGER_TITLE_BG);

        // 返回按钮
        mBack = new TextButton(context, Values.strings.CERT_BACK_TEXT);
        titleBar.addView(mBack);
        UIHelper.formatTextView(mBack, false);
        // Runs after formatTextView, so only the left padding is cleared and the top, right and
        // bottom values already on the button are kept; the arrow then sits flush with the screen
        // edge.
        mBack.setPadding(0, mBack.getPaddingTop(), mBack.getPaddingRight(), mBack.getPaddingBottom());
        mBack.setOnClickListener(this);

        // Loads the back arrow from the assets; if opening or decoding fails, the stack trace is
        // printed and the button stays text only.
        InputStream is = null;
        try {
            is = context.getAssets().open("es_back48.png");
            Bitmap bmp = BitmapFactory.decodeStream(is);
            BitmapDrawable drawable = new BitmapDrawable(bmp);
            // setCompoundDrawables draws the drawable at its own bounds, so without this call the
            // icon would have no size.
            drawable.setBounds(0, 0, arrowSize, arrowSize);
            mBack.setCompoundDrawables(drawable, null, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is null when open itself threw, and it is closed here whether or not
            // decoding succeeded.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 左填充
        TextView paddingView = new TextView(context);
        // Width 0 with weight 1: this spacer and the one after the title share the free width
        // equally, so the title is centred in the gap between the back and finish buttons.
        paddingView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        paddingView.setVisibility(INVISIBLE);
        titleBar.addView(paddingView);

        // 标题文字
        mTitle = new TextButton(context, Values.strings.NEXT_PASS_AUTH_TITLE);
        UIHelper.formatTextView(mTitle, false);
        // Built as a TextButton to match the look of the buttons, but made non-clickable so
        // tapping the title does nothing.
        mTitle.setClickable(false);
        titleBar.addView(mTitle);

        // 右填充
        TextView paddingView1 = new TextView(context);
        paddingView1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        paddingView1.setVisibility(INVISIBLE);
        titleBar.addView(paddingView1);

        // ok
        mFinish = new TextButton(context, Values.strings.CERT_FINISH_TEXT);
        titleBar.addView(mFinish);
        UIHelper.formatTextView(mFinish, false);
        mFinish.setOnClickListener(this);

        TextView tips = new TextView(context);
        addView(tips);

        // 8dp on the left, top and right and only 2dp at the bottom, so the tip text sits close
        // above the white edit block.
        int pl = UIHelper.dp2px(8);
        int pt = UIHelper.dp2px(8);
        int pr = UIHelper.dp2px(8);
        int pb = UIHelper.dp2px(2);
        tips.setPadding(pl, pt, pr, pb);
        tips.setTextColor(Color.GRAY);
        tips.setText(Values.strings.NEXT_PASS_AUTH_TITLE);

        LinearLayout edits = new LinearLayout(context);
        addView(edits);

        edits.setOrientation(LinearLayout.VERTICAL);
        edits.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        edits.setBackgroundColor(Color.WHITE);

        // Name
        LinearLayout nameLine = new LinearLayout(context);
        edits.addView(nameLine);

        nameLine.setOrientation(LinearLayout.HORIZONTAL);
        nameLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // left tips
        TextView nameLabel = new TextView(context);
        nameLine.addView(nameLabel);
        // Weight 1 here against weight 3 on the edit field, so the label takes a quarter of the
        // row width and the field takes three quarters.
        nameLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        UIHelper.formatTextView(nameLabel, true);
        // Called after formatTextView, so the 10dp top and bottom padding replaces the vertical
        // padding while the horizontal padding is kept.
        adjustLine(nameLabel);
        nameLabel.setBackgroundColor(Color.WHITE);
        nameLabel.setText(Values.strings.NAME_EDIT_HINT);

        // name edit
        mEditName = new EditText(context);
        nameLine.addView(mEditName);
        mEditName.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));
        UIHelper.formatTextView(mEditName, false);
        adjustLine(mEditName);
        mEditName.setBackgroundColor(Color.WHITE);
        mEditName.setHint(Values.strings.NAME_EDIT_HINT);

        // Line 线
        TextView line = new TextView(context);
        line.setBackgroundColor(Values.colors.AUTH_DLG_LINE);
        // A full-width view 1 pixel high, drawn in the line colour as a divider between the two
        // rows.
        line.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, 1));
        edits.addView(line);

        // Password
        LinearLayout passLine = new LinearLayout(context);
        edits.addView(passLine);

        passLine.setOrientation(LinearLayout.HORIZONTAL);
        passLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // left tips
        TextView passLabel = new TextView(context);
        passLine.addView(passLabel);
        passLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        UIHelper.formatTextView(passLabel, true);
        adjustLine(passLabel);
        passLabel.setBackgroundColor(Color.WHITE);
        passLabel.setText(Values.strings.PASS_EDIT_HINT);

        // password edit
        mEditPass = new EditText(context);
        passLine.addView(mEditPass);
        mEditPass.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));
        UIHelper.formatTextView(mEditPass, false);
        adjustLine(mEditPass);
        // The password variation masks the typed characters.
        mEditPass.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mEditPass.setBackgroundColor(Color.WHITE);
        mEditPass.setHint(Values.strings.NEXT_PASS_AUTH_PASS_HINT);
    }

    /**
     * 设置回调监听
     * @param listener
     */
    public void setEventListener(NextPassAuthEvent listener)
    {
        // Replaces any earlier listener; passing null makes both buttons ignore clicks again.
        mListener = listener;
    }

    /**
     * left-right line field
     * @param tv
     */
    private void adjustLine(TextView tv) {

        // Sets 10dp above and below and reads back the current left and right padding, so only the
        // vertical spacing of the view changes.
        int pt = UIHelper.dp2px(10);
        int pb = UIHelper.dp2px(10);
        int pl = tv.getPaddingLeft();
        int pr = tv.getPaddingRight();

        tv.setPadding(pl, pt, pr, pb);
    }

    /**
     * 事件
     * @param v
     */
    @Override
    public void onClick(View v)
    {
        // Finish sends both strings as typed, with no check here, so either one can be empty.
        if (v == mBack && mListener != null)
            mListener.onBack();
        else if (v == mFinish && mListener != null)
            mListener.onFinish(mEditName.getText().toString(), mEditPass.getText().toString());
    }

}
