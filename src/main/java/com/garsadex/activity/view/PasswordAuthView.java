/*
 * Builds a vertical login form: username and password fields, a login button, and an optional row
 * of save-password and auto-login checkboxes. The "save_password" and "auto_login" entries of the
 * info map decide which checkboxes exist. Stored credentials are filled in from
 * AutoLogin.loadUserPass only when that row is built, and a stored auto-login flag of "1" arms
 * autoLoginButtonClick. The two checkboxes are linked so that auto-login is never checked while
 * save-password is unchecked. Callers read the fields and checkbox states through the getters and
 * attach click and long-click handlers to the button.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garsadex.ssl.vpn.common.AutoLogin;
import com.garsadex.ssl.vpn.common.Values;

import java.util.Map;

public class PasswordAuthView extends LinearLayout {

    private EditText mUsernameEdit;

    private EditText mPasswordEdit;

    private CheckBox mSavePassword;

    private CheckBox mAutoLogin;

    private FlatButton mLoginButton;

    /**
     * Read at long-click time, so replacing it later changes what a long press does.
     */
    private AuthView.OnLoginLongClickListener mLoginLongClickListener;

    /**
     * Set only when the auto-login box is shown and the stored flag is "1"; autoLoginButtonClick
     * does nothing until it is true.
     */
    private boolean shouleAutoLogin = false;

    public PasswordAuthView(Context context, Map<String, Object> info) {
        super(context);
        // A LinearLayout normally skips its own drawing; this turns drawing back on for the view.
        setWillNotDraw(false);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // username and password line
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        int yMargin = UIHelper.dp2px(5);
        // One params object is shared by the username field, password field and button, so each
        // gets a 5dp top margin and a 48dp height.
        params.setMargins(0, yMargin, 0, 0);
        params.height = UIHelper.dp2px(48);
        // Username line
        mUsernameEdit = new RoundEditText(context, Values.strings.NAME_EDIT_HINT);
        mUsernameEdit.setLayoutParams(params);
        addView(mUsernameEdit);

        // Password line
        mPasswordEdit = new RoundEditText(context, Values.strings.PASS_EDIT_HINT);
        mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordEdit.setLayoutParams(params);
        addView(mPasswordEdit);

        // Login button
        mLoginButton = new FlatButton(context, Values.strings.LOGIN_BTN_TEXT);
        mLoginButton.setLayoutParams(params);
        addView(mLoginButton);

        // Both options default to shown. A missing key makes parseInt(null) throw, so that flag
        // keeps its default. For example, with save_password "0" and no auto_login, save is
        // hidden and auto-login is shown.
        int showSavePass = 1;
        int showAutoLogin = 1;
        try {
            showSavePass = Integer.parseInt((String) info.get("save_password"));
        } catch (Exception e) {
        }
        try {
            showAutoLogin = Integer.parseInt((String) info.get("auto_login"));
        } catch (Exception e) {
        }

        // Save password and auto login line
        if (showSavePass != 0 || showAutoLogin != 0) {
            // Showing auto-login forces save-password on; with save_password "0" and auto_login
            // "1", both boxes appear.
            if (showAutoLogin != 0)
                showSavePass = 1;
            LinearLayout checkboxLayout = new LinearLayout(context);
            checkboxLayout.setOrientation(HORIZONTAL);
            checkboxLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // 16dp right margin on the save box, used only when the auto-login box sits beside it.
            LinearLayout.LayoutParams rightMargin = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rightMargin.rightMargin = UIHelper.dp2px(16);

            if (showSavePass != 0) {
                mSavePassword = new CheckBox(context);
                mSavePassword.setText(Values.strings.SAVE_PASS_TEXT);
                mSavePassword.setTextColor(Values.colors.SAVE_PASS_TEXT_COLOR);
                // The link is added only when auto-login is shown, so mAutoLogin exists whenever
                // this listener can run; the setChecked(true) below also fires it, but a true
                // value never touches mAutoLogin.
                if (showAutoLogin != 0) {
                    mSavePassword.setLayoutParams(rightMargin);
                    mSavePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!isChecked)
                                mAutoLogin.setChecked(false);
                        }
                    });
                }
                checkboxLayout.addView(mSavePassword);
            }
            LinearLayout.LayoutParams lefttMargin = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lefttMargin.leftMargin = UIHelper.dp2px(16);
            if (showAutoLogin != 0) {
                mAutoLogin = new CheckBox(context);
                mAutoLogin.setText(Values.strings.AUTO_LOGIN_TEXT);
                mAutoLogin.setTextColor(Values.colors.AUTO_LOGIN_TEXT_COLOR);
                mAutoLogin.setLayoutParams(lefttMargin);
                mAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking auto-login also checks save-password; together with the save
                        // listener this keeps auto-login checked only while save-password is
                        // checked.
                        if (isChecked && mSavePassword != null)
                            mSavePassword.setChecked(true);
                    }
                });
                checkboxLayout.addView(mAutoLogin);
            }

            // Load username and password
            Map<String, String> userPassMap = AutoLogin.loadUserPass(context);
            if (userPassMap != null) {
                String usernameString = userPassMap.get("private_username");
                String passwordString = userPassMap.get("private_password");
                String autoLoginString = userPassMap.get("private_autologin");
                mUsernameEdit.setText(usernameString);
                mPasswordEdit.setText(passwordString);
                // The save box is checked whenever stored credentials were found.
                if (showSavePass != 0) {
                    mSavePassword.setChecked(true);
                }
                // Written as "1".equals so that a missing stored flag reads as false.
                if (showAutoLogin != 0 && "1".equals(autoLoginString)) {
                	mAutoLogin.setChecked(true);
                	shouleAutoLogin = true;
                }
            }
            // Added last, so the checkbox row sits below the login button.
            addView(checkboxLayout);
        }
    }

    public void setUserName(String name) {
        mUsernameEdit.setText(name);
    }

    public String getUserName() {
        return mUsernameEdit.getText().toString();
    }

    public void setPassword(String password) {
        mPasswordEdit.setText(password);
    }

    public String getPassword() {
        return mPasswordEdit.getText().toString();
    }

    public boolean shouldSavePassword() {
        // False when the save checkbox was never created; shouldAutoLogin follows the same rule.
        return mSavePassword != null ? mSavePassword.isChecked() : false;
    }

    public boolean shouldAutoLogin() {
        return mAutoLogin != null ? mAutoLogin.isChecked() : false;
    }

    public void setOnLoginClickListener(OnClickListener listener) {
        mLoginButton.setOnClickListener(listener);
    }

    /**
     * performClick runs whatever was passed to setOnLoginClickListener, so call this only after
     * that listener is set.
     */
    public void autoLoginButtonClick() {
    	if (shouleAutoLogin)
            mLoginButton.performClick();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUsernameEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
    }

    public void setOnLoginLongClickListener(AuthView.OnLoginLongClickListener listener) {
        mLoginLongClickListener = listener;
        // Returns true to consume the long press when a listener exists; otherwise false lets
        // normal handling continue.
        mLoginButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (mLoginLongClickListener != null) {
                    mLoginLongClickListener.onLoginLongClick();
                    return true;
                }
                return false;
            }
        });
    }

    public void setLoginText(String text) {
        if (mLoginButton != null) {
            mLoginButton.setText(text);
        }
    }
}
