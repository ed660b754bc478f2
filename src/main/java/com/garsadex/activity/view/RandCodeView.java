/*
 * Builds a screen for typing a code shown in an image: a fixed title bar with back, a centred
 * title and OK, over a scrolling content area with a tip, an edit field, the image and a reget
 * button. Back and OK go through onClick to the RandCodeEventListener. OK shows a toast instead of
 * calling the listener when the field is empty. The caller supplies the image through
 * setImgRandCode. Clicks on the reget button go straight to the listener given to
 * setOnRandCodeClickListener, bypassing onClick.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

import java.io.InputStream;

public class RandCodeView extends LinearLayout implements View.OnClickListener {
	private Button mBack = null;
	private Button mTitle = null;
	private Button mFinish = null;
	private RoundEditText mRandCodeTxt = null;
	private ImageView mRandCodeImg = null;
	private TextView mRandCodeGet = null;
	private RandCodeEventListener mListener = null;

	public RandCodeView(Context context) {
		super(context);
		setBackgroundColor(Values.colors.COMMON_BG_COLOR);
		int arrowSize = UIHelper.dp2px(28);

		// 设置整个的列表
		setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, -1));
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		// 标题行
		LinearLayout titleBar = new LinearLayout(context);
		addView(titleBar);

		// The title bar is added first and stays outside the ScrollView, so only the content below
		// it scrolls.
		ScrollView scroll = new ScrollView(context);
		addView(scroll);
		// Stretches the content to the full viewport height, so its grey background fills the
		// screen even when the content is short.
		scroll.setFillViewport(true);

		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		scroll.addView(contentLayout);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// FrameLayout params because ScrollView is a FrameLayout; -1 is MATCH_PARENT.
		contentLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		contentLayout.setBackgroundColor(Color.rgb(239, 239, 244));

		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		// -1 and -2 are the LayoutParams values for MATCH_PARENT and WRAP_CONTENT.
		titleBar.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, -2));
		titleBar.setBackgroundColor(Values.colors.CERTMANAGER_TITLE_BG);

		// back
		mBack = new TextButton(context, Values.strings.RAND_CODE_BACK_TEXT);
		UIHelper.formatTextView(mBack, false);
		// Clears only the left padding so the back arrow sits at the screen edge; the other
		// padding values are kept.
		mBack.setPadding(0, mBack.getPaddingTop(), mBack.getPaddingRight(), mBack.getPaddingBottom());
		mBack.setOnClickListener(this);
		titleBar.addView(mBack);

		// back icon
		InputStream is = null;
		try {
			is = context.getAssets().open("es_back48.png");
			Bitmap bmp = BitmapFactory.decodeStream(is);
			BitmapDrawable drawable = new BitmapDrawable(bmp);
			drawable.setBounds(0, 0, arrowSize, arrowSize);
			mBack.setCompoundDrawables(drawable, null, null, null);
		} catch (Exception e) {
			// If the icon cannot be loaded, only the message is logged and the back button stays
			// text only.
			Log.debug(TAG, e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					Log.debug(TAG, e.getMessage());
				}
			}
		}

		// 填充
		TextView paddingView = new TextView(context);
		// This spacer and the one after the title have weight 1, so they split the free width and
		// centre the title between back and OK.
		paddingView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		paddingView.setVisibility(INVISIBLE);
		titleBar.addView(paddingView);

		// title
		mTitle = new TextButton(context, Values.strings.RAND_CODE_TITLE_TEXT);
		UIHelper.formatTextView(mTitle, true);
		mTitle.setClickable(false);
		titleBar.addView(mTitle);

		// 填充
		TextView paddingView1 = new TextView(context);
		paddingView1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		paddingView1.setVisibility(INVISIBLE);
		titleBar.addView(paddingView1);

		// ok
		mFinish = new TextButton(context, Values.strings.RAND_CODE_OK_TEXT);
		UIHelper.formatTextView(mFinish, false);
		mFinish.setOnClickListener(this);
		UIHelper.formatTextView(mFinish, false);
		titleBar.addView(mFinish);

		// padding
		TextView paddingView2 = new TextView(context);
		// A 30dp empty strip at the top of the content area.
		int paddingLineHeight = UIHelper.dp2px(30);
		paddingView2.setLayoutParams(new LinearLayout.LayoutParams(-1, paddingLineHeight));
		contentLayout.addView(paddingView2);

		// shared resource
		int xMargin = UIHelper.dp2px(20);
		// One params object shared by the tip and the edit field: full width with 20dp margins
		// left and right.
		LayoutParams margin = new LinearLayout.LayoutParams(-1, -2);
		margin.setMargins(xMargin, 0, xMargin, 0);

		// tips
		TextView tipTxtView = new TextView(context);
		UIHelper.formatTextView(tipTxtView, true);
		tipTxtView.setText(Values.strings.RAND_CODE_SHOW_TIPS);
		tipTxtView.setLayoutParams(margin);
		tipTxtView.setGravity(Gravity.CENTER);
		UIHelper.formatTextView(tipTxtView, true);
		contentLayout.addView(tipTxtView);

		// edit
		mRandCodeTxt = new RoundEditText(context, Values.strings.CHECK_EDIT_HINT);
		mRandCodeTxt.setLayoutParams(margin);
		contentLayout.addView(mRandCodeTxt);

		// randcode
		LinearLayout randCodeLayout = new LinearLayout(context);
		contentLayout.addView(randCodeLayout);
		randCodeLayout.setOrientation(0);
		randCodeLayout.setGravity(16);
		randCodeLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-2, -2));

		mRandCodeImg = new ImageView(context);
		int imgWidth = UIHelper.dp2px(150);
		int imgHeight = UIHelper.dp2px(30);
		// Fixed 150dp by 30dp box for the code image, whatever size the supplied drawable is.
		mRandCodeImg.setLayoutParams(new android.widget.LinearLayout.LayoutParams(imgWidth, imgHeight));
		randCodeLayout.addView(mRandCodeImg);

		mRandCodeGet = new TextButton(context, Values.strings.RAND_CODE_REGET_TIPS);
		UIHelper.formatTextView(mRandCodeGet, false);
		mRandCodeGet.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-2, -2));
		randCodeLayout.addView(mRandCodeGet);
	}

	public String getRandCode() {

		// Returns the current text, which is "" when nothing has been typed.
		return mRandCodeTxt.getText().toString();
	}

	public void setRandCode(String randcode) {

		mRandCodeTxt.setText(randcode);
	}

	public Drawable getImgRandCode(Drawable randcode) {
		// Returns whatever drawable the image view currently holds; the argument is not read.
		return mRandCodeImg.getDrawable();
	}

	public void setImgRandCode(Drawable randcode) {
		mRandCodeImg.setImageDrawable(randcode);
	}

	public void setRandCodeEventListener(RandCodeEventListener listener) {

		mListener = listener;
	}

	/**
	 * This listener is attached directly to the reget button, so those clicks never reach onClick
	 * or RandCodeEventListener.
	 */
	public void setOnRandCodeClickListener(View.OnClickListener listener) {

		mRandCodeGet.setOnClickListener(listener);
	}

	@Override
	public void onClick(View self) {

		// Without a listener, both back and OK are ignored, and no empty-code toast is shown
		// either.
		if (mListener == null)
			return;

		if (self == mBack) {
			mListener.onBack();
		} else if (self == mFinish) {
			String randcode = getRandCode();
			// Only an empty string is rejected; a code made of spaces has a length above 0 and is
			// passed on.
			if (randcode.length() <= 0) {
				Toast.makeText(getContext(), Values.strings.RAND_CODE_EMPTY_WARNING, Toast.LENGTH_SHORT).show();
			} else {
				mListener.onFinish(randcode);
			}
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the edit field's window token to close the soft keyboard.
		imm.hideSoftInputFromWindow(mRandCodeTxt.getWindowToken(), 0);
	}

	/**
	 * Receives the typed code on OK (never empty) and the back action.
	 */
	public interface RandCodeEventListener {
		void onFinish(String randcode);

		void onBack();
	}

	/**
	 * Tag passed to Log.debug when the back icon fails to load.
	 */
	private static final String TAG = "RandCodeView";
}
