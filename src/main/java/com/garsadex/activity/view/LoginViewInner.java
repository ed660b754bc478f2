/*
 * Lays out the login screen: an optional background image from assets, a switch row, and a centred
 * input area holding either a name/password view or a certificate view. showPrivateView adds a
 * two-way SwitchButton whose onSwitch swaps the input view. Both auth views are built on first use
 * and then kept, so typed values and text set through setLoginText survive swaps. onGlobalLayout
 * decodes and scales the background once to the measured size, and fixes the invisible top filler
 * at its measured height after each view swap or refreshLayout. Login clicks are checked here and
 * then passed to the OnLoginListener.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class LoginViewInner extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener,
		SwitchButton.OnSwitchListener {
	private static final String TAG = "LoginViewInner";
	private String mBackgroundPath;
	private LinearLayout mSwitchLayout = null;
	private LinearLayout mInputAreaLayout = null;
	private TextView mTopPaddingView;

	private PasswordAuthView mPasswordView = null;
	private CertAuthView mCertAuthView = null;
	private String mLoginText = null;
	private String mCertPath = null;
	private Map<String, Object> mInfo;
	private AuthView.OnLoginListener mLoginListener = null;
	private AuthView.OnLoginLongClickListener mLoginLongClickListener = null;
	private boolean mNotInitLayout = false;
	private boolean mNotInitBackground = true;

	/**
	 * info may be null, in which case no background is loaded; otherwise the tablet or phone key
	 * chooses the asset path.
	 */
	public LoginViewInner(Context context, HashMap<String, Object> info) {
		super(context);
		mInfo = info;
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		if (info != null) {
			if (UIHelper.isTablet(context)) {
				setBackgroundImage((String) info.get("vpn_pad_bg"));
			} else {
				setBackgroundImage((String) info.get("vpn_phone_bg"));
			}
		}
		mSwitchLayout = new LinearLayout(context);
		LinearLayout.LayoutParams switchMargin = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		switchMargin.setMargins(0, 30, 0, 0);
		mSwitchLayout.setLayoutParams(switchMargin);
		mSwitchLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		this.addView(mSwitchLayout);

		mTopPaddingView = new TextView(context);
		mTopPaddingView.setVisibility(View.INVISIBLE);
		this.addView(mTopPaddingView);

		LinearLayout inputAreaLine = new LinearLayout(context);
		inputAreaLine.setOrientation(LinearLayout.HORIZONTAL);
		inputAreaLine.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(inputAreaLine);

		TextView leftPaddingView = new TextView(context);
		leftPaddingView.setVisibility(View.INVISIBLE);
		inputAreaLine.addView(leftPaddingView);
		mInputAreaLayout = new LinearLayout(context);
		mInputAreaLayout.setOrientation(LinearLayout.VERTICAL);
		inputAreaLine.addView(mInputAreaLayout);

		TextView rightPaddingView = new TextView(context);
		rightPaddingView.setVisibility(View.INVISIBLE);
		inputAreaLine.addView(rightPaddingView);

		// Horizontal weights 1:20:1 give the input area 20/22 of the width on phones, and 1:3:1
		// gives it 3/5 on tablets. Vertically, the top filler is the only weighted child, so it
		// takes whatever space is left.
		if (UIHelper.isTablet(context) == false) { // 手机竖直居中显示
			this.mTopPaddingView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 0, 16)); // 使用weight进行布局计算
			leftPaddingView.setLayoutParams(new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT, 1));

			mInputAreaLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 20));
			rightPaddingView.setLayoutParams(new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT, 1));

			this.setPadding(0, 0, 0, UIHelper.dp2px(20)); // 底部加20dp间距
		} else { // 平板上居中偏上显示
			this.mTopPaddingView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 0, 1)); // 使用weight进行布局计算
			leftPaddingView.setLayoutParams(new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT, 1));

			mInputAreaLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 3));
			rightPaddingView.setLayoutParams(new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT, 1));

			this.setPadding(0, 0, 0, UIHelper.dp2px(20)); // 底部加20dp间距
		}

		// onGlobalLayout runs on every layout pass and uses its two flags to act only when work is
		// pending.
		ViewTreeObserver vto = this.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(this);
	}

	/**
	 * Clears both the switch row and the input area, leaving no login controls.
	 */
	public void showPublicView() {
		mSwitchLayout.removeAllViewsInLayout();
		mInputAreaLayout.removeAllViewsInLayout();
	}

	/**
	 * Rebuilds the switch with name/password at index 0 and certificate at index 1, the indices
	 * onSwitch tests, and starts on the password view.
	 */
	public void showPrivateView() {
		mSwitchLayout.removeAllViewsInLayout();

		String[] texts = { Values.strings.SWITCH_NAMEPASS_TEXT, Values.strings.SWITCH_CERT_TEXT };
		SwitchButton siwtchBtn = new SwitchButton(this.getContext(), texts);
		siwtchBtn.setOnSwitchListener(LoginViewInner.this);
		mSwitchLayout.addView(siwtchBtn);

		showNamePassAuthView();
	}

	/**
	 * The stored path is what the certificate login click checks; it is ignored if the certificate
	 * view has not been built.
	 */
	public void updateCertName(String pathname) {
		if (mCertAuthView != null) {
			mCertPath = pathname;
			File file = new File(pathname);
			mCertAuthView.updateCertName(file.getName());
		}
	}

	public void setOnLoginListener(AuthView.OnLoginListener listener) {
		this.mLoginListener = listener;
	}

	/**
	 * The long-click listener is handed to an auth view only when that view is first built, so
	 * setting it later does not reach views that already exist.
	 */
	public void setOnLoginLongClickListener(
			AuthView.OnLoginLongClickListener listener) {
		this.mLoginLongClickListener = listener;
	}

	private void showNamePassAuthView() {
		mInputAreaLayout.removeAllViewsInLayout();

		if (mPasswordView == null) {
			// Built once; later calls re-add the same instance.
			mPasswordView = new PasswordAuthView(this.getContext(), mInfo);

			mPasswordView
					.setOnLoginClickListener(new OnClickListener() {
						@Override
						public void onClick(View self) {
							String name = mPasswordView.getUserName();
							String pass = mPasswordView.getPassword();
							// A null password is sent as an empty string; only the name has to be
							// non-empty.
							if (pass == null) {
								pass = "";
							}

							if (name.length() <= 0) {
								Toast toast = Toast
										.makeText(
												LoginViewInner.this
														.getContext(),
												Values.strings.NAME_PASS_EMPTY_WARNING,
												Toast.LENGTH_SHORT);
								toast.show();
							} else {
								mPasswordView.hideKeyboard();
								if (null != mLoginListener) {
									mLoginListener.onPasswordLogin(name, pass,
											mPasswordView.shouldSavePassword(),
											mPasswordView.shouldAutoLogin(),
											true);
							 		}
									}
						}
					});

			mPasswordView.autoLoginButtonClick();

			if (mLoginLongClickListener != null) {
				mPasswordView.setOnLoginLongClickListener(mLoginLongClickListener);
			}

			if (mLoginText != null) {
				mPasswordView.setLoginText(mLoginText);
			}
		}

		mInputAreaLayout.addView(mPasswordView);

		// Zeroing the filler and raising mNotInitLayout makes the next onGlobalLayout measure it
		// for the new content and fix that height.
		this.mTopPaddingView.setHeight(0);
		mNotInitLayout = true;
	}

	private void showCertAuthView() {
		mInputAreaLayout.removeAllViewsInLayout();
		if (mCertAuthView == null) {
			mCertAuthView = new CertAuthView(this.getContext());

			// Import and login calls go straight to mLoginListener, so it has to be set before the
			// certificate view is used.
			mCertAuthView.setOnCertClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mLoginListener.onCertImport();
				}
			});

			mCertAuthView.setOnLoginClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Login proceeds only after updateCertName has stored a non-empty path;
					// otherwise a warning toast is shown.
					if (mCertPath != null && mCertPath.equals("") == false) {
						mLoginListener.onCertLogin();
					} else {
						Toast toast = Toast
								.makeText(
										LoginViewInner.this.getContext(),
										Values.strings.CERT_PATH_EMPTY_WARNING,
										Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			});

			if (mLoginLongClickListener != null) {
				mCertAuthView.setOnLoginLongClickListener(mLoginLongClickListener);
			}

			if (mLoginText != null) {
				mCertAuthView.setLoginText(mLoginText);
			}
		}

		mInputAreaLayout.addView(mCertAuthView);
		this.mTopPaddingView.setHeight(0);
		mNotInitLayout = true;
	}

	/**
	 * Decoding waits for onGlobalLayout because the bitmap is scaled to the view's measured size,
	 * which is not known yet here.
	 */
	private void setBackgroundImage(String filePath) {
		mBackgroundPath = filePath;
		mNotInitBackground = true;
		this.invalidate();
	}

	@Override
	public void onSwitch(int from, int to) {
		// Index 0 shows the password view; index 1 hides the keyboard first and then shows the
		// certificate view. mPasswordView exists by then because showPrivateView builds it first.
		if (from != to) {
			if (to == 0) {
				showNamePassAuthView();
			} else if (to == 1) {
				mPasswordView.hideKeyboard();
				showCertAuthView();
			}
		}
	}

	@Override
	public void onGlobalLayout() {
		// Runs once per setBackgroundImage call; a failed asset open is logged and the flag is
		// still cleared, so the load is not retried on every layout.
		if (mNotInitBackground) {
			int width = this.getMeasuredWidth();
			int height = this.getMeasuredHeight();

			if (mBackgroundPath != null) {
				InputStream in = null;
				try {
					in = this.getContext().getAssets().open(mBackgroundPath);
					Bitmap originBmp = BitmapFactory
							.decodeStream(in);
					Bitmap fixedBmp = UIHelper.resizeBitmap(originBmp,
							width, height);
					BitmapDrawable drawable = new BitmapDrawable(fixedBmp);
					drawable.setTileModeXY(Shader.TileMode.CLAMP,
							Shader.TileMode.CLAMP);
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
			mNotInitBackground = false;
		}

		// Takes the height the filler received in this pass and fixes it, so it keeps that height
		// on later passes until refreshLayout or a view swap resets it.
		if (mNotInitLayout && mTopPaddingView != null) {
			int height = mTopPaddingView.getMeasuredHeight();
			mTopPaddingView.setHeight(height);

			mNotInitLayout = false;
		}
	}

	/**
	 * Resets the filler to zero and requests a new layout; the next onGlobalLayout then fixes its
	 * new height.
	 */
	public void refreshLayout() {
		mNotInitLayout = true;
		if (mTopPaddingView != null) {
			mTopPaddingView.setHeight(0);
		}

		this.requestLayout();
	}

	/**
	 * The text is kept for views not built yet and pushed to the views that already exist.
	 */
	public void setLoginText(String text) {
		mLoginText = text;
		if (mPasswordView != null) {
			mPasswordView.setLoginText(mLoginText);
		}

		if (mCertAuthView != null) {
			mCertAuthView.setLoginText(mLoginText);
		}
	}

}
