/*
 * Builds a full-screen screen for entering a verification code. It stacks an invisible top spacer,
 * a horizontal row and an invisible bottom spacer; the row holds an input column between two
 * invisible side spacers, weighted by whether the device is a tablet. The column holds a
 * four-digit numeric field and a submit button that hands the typed text to the registered
 * listener. The view listens to its own global layout passes. The first pass scales an asset image
 * to the measured size as background, and the pass after refreshLayout fixes the top spacer's
 * height.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

import java.io.IOException;
import java.io.InputStream;

public class SSOVerifyCodeView extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "SSOVerifyCodeView";
    private String mBackgroundPath;
    private LinearLayout mInputAreaLayout = null;
    private TextView mTopPaddingView = null;
    /**
     * Set by refreshLayout and cleared by the next onGlobalLayout once the top spacer's height has
     * been applied.
     */
    private boolean mNotInitLayout = false;
    /**
     * True until onGlobalLayout has tried to load mBackgroundPath, because the background can only
     * be sized once the view has a measured size.
     */
    private boolean mNotInitBackground = true;
    /**
     * The four-digit code field whose text the submit button passes to the listener.
     */
    RoundEditText mUsernameEdit;
    private OnVerifyCodeSubmitListener mOnVerifyCodeSubmitListener;

    public SSOVerifyCodeView(Context context, String backImage) {
        super(context);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        // Only records the path and arms the flag; the image is decoded later in onGlobalLayout,
        // since the view has no measured size yet.
        setBackgroundImage(backImage);

        // 上方空白
        mTopPaddingView = new TextView(context);
        mTopPaddingView.setVisibility(View.INVISIBLE);
        this.addView(mTopPaddingView);

        // 中间一行
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        this.addView(line);

        // 中间的左侧空白
        TextView leftPaddingView = new TextView(context);
        leftPaddingView.setVisibility(View.INVISIBLE);
        line.addView(leftPaddingView);

        // 中间
        mInputAreaLayout = new LinearLayout(context);
        mInputAreaLayout.setOrientation(LinearLayout.VERTICAL);
        line.addView(mInputAreaLayout);
        initInputAreadLayout(mInputAreaLayout);

        // 中间的右侧空白
        TextView rightPaddingView = new TextView(context);
        rightPaddingView.setVisibility(View.INVISIBLE);
        line.addView(rightPaddingView);

        // 底部空白
        TextView bottomPaddingView = new TextView(context);
        bottomPaddingView.setVisibility(View.INVISIBLE);
        this.addView(bottomPaddingView);

        // 手机和平板的布局不一样
        if (!UIHelper.isTablet(context)) {
            // 手机
            // 横向比例1:20:1，上下空白比例16:16
            mTopPaddingView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
                    (float) 16));
            leftPaddingView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                    (float) 1));
            mInputAreaLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                    (float) 20));
            rightPaddingView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                    (float) 1));
            bottomPaddingView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    0, (float) 16));
            // The 20 dp bottom padding is removed before the spacers split the height, so the row
            // sits 10 dp above the true centre.
            this.setPadding(0, 0, 0, UIHelper.dp2px(20));
        } else {
            // 平板
            // 横向比例1:3:1，上下空白比例1:1
            mTopPaddingView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
                    (float) 1));
            leftPaddingView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                    (float) 1));
            mInputAreaLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                    (float) 3));
            rightPaddingView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                    (float) 1));
            bottomPaddingView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
                    (float) 1));
            this.setPadding(0, 0, 0, UIHelper.dp2px(20));
        }

        // 监听布局改变事件
        ViewTreeObserver vto = this.getViewTreeObserver();
        // onGlobalLayout then runs on every layout pass of the tree; the two flags limit its work
        // to the first pass and to the pass after refreshLayout.
        vto.addOnGlobalLayoutListener(this);
    }

    private void initInputAreadLayout(LinearLayout layout) {
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        int height = UIHelper.dp2px(5);
        // One LayoutParams object is shared by the field and the button, so both get the 5 dp top
        // margin and the fixed 48 dp height; changing it changes both.
        lp.setMargins(0, height, 0, 0);
        lp.height = UIHelper.dp2px(48);
        mUsernameEdit = new RoundEditText(this.getContext(), Values.strings.TEST_SSO_VERIFY_INPUT_HINT);
        mUsernameEdit.setLayoutParams(lp);
        mUsernameEdit.setGravity(Gravity.CENTER);
        mUsernameEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        mUsernameEdit.setEms(4);
        mUsernameEdit.setMaxEms(4);
        mUsernameEdit.setMinEms(4);
        // The LengthFilter caps the text at four characters, the ems settings only size the field,
        // and the number input type asks for a numeric keyboard.
        mUsernameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        layout.addView(mUsernameEdit);

        FlatButton submitButton = new FlatButton(this.getContext(), Values.strings.TEST_SSO_VERIFY_SUBMIT_BUTTON);
        submitButton.setLayoutParams(lp);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent as typed, so it may be empty or shorter than four digits; with
                // no listener set, the click does nothing.
                String code = mUsernameEdit.getText().toString();
                if (mOnVerifyCodeSubmitListener != null) {
                    mOnVerifyCodeSubmitListener.onSubmit(code);
                }
            }
        });
        layout.addView(submitButton);
    }

    private void setBackgroundImage(String filePath) {
        mBackgroundPath = filePath;
        // Re-arming the flag makes the next global layout pass rebuild the background from this
        // path.
        mNotInitBackground = true;
        this.invalidate();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout() {
        // 第一次初始化背景
        if (mNotInitBackground) {
            // The size measured on the first layout pass is the target size for scaling and
            // cropping the image.
            int w = this.getMeasuredWidth();
            int h = this.getMeasuredHeight();

            if (mBackgroundPath != null) {
                InputStream in = null;
                try {
                    in = this.getContext().getAssets().open(mBackgroundPath);
                    Bitmap orignal = BitmapFactory.decodeStream(in);
                    // resizeBitmap scales the image to cover w by h and crops the excess, so the
                    // bitmap matches the view's measured size.
                    Bitmap newBitmap = UIHelper.resizeBitmap(orignal, w, h);
                    BitmapDrawable drawable = new BitmapDrawable(newBitmap);
                    drawable.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    this.setBackgroundDrawable(drawable);
                } catch (IOException e) {
                    Log.error(TAG, e.getMessage());
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.error(TAG, e.getMessage());
                        }
                    }
                }
            }
            // Cleared even when loading failed or no path was given, so each setBackgroundImage
            // call leads to one load attempt.
            mNotInitBackground = false;
        }

        // 重新设置布局
        if (mNotInitLayout && mTopPaddingView != null) {
            int height = mTopPaddingView.getMeasuredHeight();
            mTopPaddingView.setHeight(height);
            mNotInitLayout = false;
        }
    }

    /**
     * Zeroes the top spacer and requests a new layout; onGlobalLayout then applies the height the
     * spacer is measured at in that layout.
     */
    public void refreshLayout() {
        mNotInitLayout = true;
        if (mTopPaddingView != null) {
            mTopPaddingView.setHeight(0);
        }
        this.requestLayout();
    }

    public void setOnVerifyCodeSubmitListener(OnVerifyCodeSubmitListener listener) {
        mOnVerifyCodeSubmitListener = listener;
    }

    /**
     * Receives the raw text of the code field each time the submit button is clicked.
     */
    public interface OnVerifyCodeSubmitListener {
        void onSubmit(String code);

    }
}
