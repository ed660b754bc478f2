/*
 * Asks for a certificate protection code in a masked field and passes the text to an
 * ICertCheckDelegate. Each call to show builds and displays a new AlertDialog from a vertical
 * layout with a tips label and the input. OK sends the typed text, possibly empty, to
 * vpnCertPasswordkCheck; Cancel only closes the dialog.
 */
package com.garsadex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.activity.view.UIHelper;
import com.garsadex.ssl.vpn.ICertCheckDelegate;
import com.garsadex.ssl.vpn.common.Values;

public class CertCodeDialog {

    /**
     * Both are set once in the constructor; show uses the context for every view and calls the
     * delegate on OK.
     */
    Context mContext = null;
    ICertCheckDelegate mDelegate = null;

    public CertCodeDialog(Context context, ICertCheckDelegate delegate) {
        mContext = context;
        mDelegate = delegate;
    }

    public void show() {
        // 弹出Dialog，包含证书保护码校验输入框，以及确定和取消按钮
        // 线性布局
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        // 提示文字
        TextView textView = new TextView(mContext);
        textView.setText(Values.strings.CERT_DLG_TIPS_TEXT);
        UIHelper.formatTextView(textView, false);

        // 输入框
        final EditText editText = new EditText(mContext);
        // Hides the typed characters as in a password field without changing the input type.
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.requestFocus();

        // 添加进线性布局
        layout.addView(textView);
        layout.addView(editText);

        // Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(Values.strings.CERT_DLG_TITLE);
        builder.setView(layout);

        // 确定
        builder.setPositiveButton(Values.strings.CERT_DLG_OK_TEXT, new DialogInterface.OnClickListener() {
            // Runs when OK closes the dialog; the delegate gets an empty string if nothing was
            // typed.
            public void onClick(DialogInterface dialog, int which) {
                // 输入框中用户输入的口令
                String password = editText.getText().toString();
                // 验证口令是否正确
                mDelegate.vpnCertPasswordkCheck(password);
            }
        });
        // 取消
        builder.setNegativeButton(Values.strings.CERT_DLG_CANCEL_TEXT, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // 创建
        AlertDialog dialog = builder.create();
        // 竖屏时允许输入法并始终显示软键盘
        if(UIHelper.screenHeight() > UIHelper.screenWidth()) {
            // Only when the screen is taller than wide: clearing FLAG_ALT_FOCUSABLE_IM lets the
            // EditText reach the input method, and the keyboard is forced visible. In landscape
            // the window keeps the builder's flags.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // 显示
        dialog.show();
    }
}
