/*
 * Lists the .p12 and .pfx files in the certificate directory, lets the user pick one, and asks for
 * its password through CertCodeDialog, which gets this activity as its check delegate. Once the
 * password checks out, the chosen path and password either go back to the caller as the activity
 * result, or, when started with CERT_AUTH_OF_NEXT set, become certificate login parameters for a
 * VPN login whose outcome AUTH_RESULT_LISTENER handles. Import runs ImportCertActivity for a
 * result; the returned path is kept until onResume, which Android calls after onActivityResult,
 * and the rebuilt list then selects the new certificate.
 */
package com.garsadex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.garsadex.activity.view.CertManageView;
import com.garsadex.activity.view.UIHelper;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.ICertCheckDelegate;
import com.garsadex.ssl.vpn.common.Common;
import com.garsadex.ssl.vpn.common.Values;

import java.io.File;
import java.io.FileFilter;

/**
 * 证书管理
 */
public class CertManageActivity extends BaseAuthActivity implements
        CertManageView.CertEventListener,
        ICertCheckDelegate {
    /**
     * Boolean intent extra: true puts the screen in login mode instead of returning the chosen
     * certificate to the caller.
     */
    public static final String CERT_AUTH_OF_NEXT = "NextAuth.Cert";  //下一次认证类型

    private CertManageView mCertList = null;         //证书列表
    /**
     * Set in onFinish before the password dialog opens and read by vpnCertPasswordkCheck, so it
     * must stay unchanged while that dialog is up.
     */
    private String mSelectCertPath = null;           //选择的证书路径
    /**
     * Path handed back by a successful import; onResume uses it once to preselect the row and then
     * clears it, so later resumes keep the user's own selection.
     */
    private String mSelectedItemPath = null;		 //选择的证书
    private AuthManager mAuthManager = null;		 //认证调度中心
    private boolean mIsCertAuth = false;             //是否是证书认证

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIHelper.setActivityOrientation(this);
        // The flag is read once here; onBack, onDestroy and onSelectSuccess all branch on it, so
        // mAuthManager and the inherited mAuth are set only when it is true.
        mIsCertAuth = getIntent().getBooleanExtra(CERT_AUTH_OF_NEXT, false);
        if (mIsCertAuth) {
            mAuthManager = AuthManager.getInstance();

            mAuth = mAuthManager.getGarsadexAuth();
            // The listener stays registered until onBack or onDestroy removes it.
            mAuthManager.addAuthResultListener(AUTH_RESULT_LISTENER);
        }

        // requestFeature must run before setContentView, or Android throws, so this line has to
        // stay above it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mCertList = new CertManageView(this);
        setContentView(mCertList);
        mCertList.setCertEventListener(this);
        // Null selects no row, because equals(null) never matches a path.
        updateCertList(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSelectedItemPath != null) {
            updateCertList(mSelectedItemPath);
            mSelectedItemPath = null;
        }
    }

    /**
     * 更新证书列表
     */
    private void updateCertList(String selectedItemPath) {
        // A null certificate directory leaves the view unchanged.
        String pathname = Common.getCertListPath();
        if (pathname != null) {
            File certFile = new File(pathname);

            //只接收p12, pfx模式
            File[] certList = certFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String filename = file.getName();
                    return file.isFile() && (filename.endsWith(".p12") || filename.endsWith(".pfx"));
                }
            });
            // listFiles returns null when the directory is missing or cannot be read; an empty
            // array lets the list still be cleared and redrawn empty.
            if (certList == null)
                certList = new File[0];

            mCertList.clearCertList();
            for (int i=0; i<certList.length; i++) {
                String filename = certList[i].getName();
                mCertList.addItem(filename, certList[i]);
                // The row index matches the array index, so if the imported file is the third
                // entry, setSelectedItem(2) is called.
                if (certList[i].getAbsolutePath().equals(selectedItemPath)) {
                    mCertList.setSelectedItem(i);
                }
            }

            mCertList.updateItems();
        }
    }

    @Override
    public void onBack() {
        if (mIsCertAuth) {
            mAuthManager.delAuthResultListener(AUTH_RESULT_LISTENER);
        }

        // Cancelled tells a caller waiting for a certificate that none was chosen.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mIsCertAuth) {
            // Called even if onBack already removed the listener, so the login mode never leaves
            // this activity registered after it is destroyed.
            mAuthManager.delAuthResultListener(AUTH_RESULT_LISTENER);
        }
        super.onDestroy();
    }

    @Override
    public void onFinish(String name, Object data) {
        // Rows are added with their File as data in updateCertList, so this cast holds for items
        // from this list.
        mSelectCertPath = ((File) data).getAbsolutePath();
        (new CertCodeDialog(this, this)).show();
    }

    @Override
    public void onImport() {
        Intent intent = new Intent(this, ImportCertActivity.class);
        // 291 is the request code that onActivityResult checks for.
        startActivityForResult(intent, 291);
    }

    @Override
    public void onRemove(String name, Object data) {
        // Removes the file from disk; the return value of delete is not checked.
        if (data != null) {
            ((File) data).delete();
        }
    }

    /**
     * 选择证书成功
     */
    private void onSelectSuccess(String pathname, String password) {
        if (!mIsCertAuth) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("pathname", pathname);
            bundle.putString("password", password);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            //关闭免登陆
            mAuth.setLoginParam("GarsadexSdk.AutoLogin.Off.Key", "false");

            //证书认证
            mAuth.setLoginParam("CertAuth.Certs.P12File", pathname);
            mAuth.setLoginParam("CertAuth.Certs.PassWord", password);

            // The progress dialog stays up until one of the listener callbacks hides it.
            showProgressDialog(Values.strings.PROGRESS_TITLE,
                    Values.strings.PROGRESS_LOGINING_TEXT);

            mAuth.vpnLogin(0);
        }
    }

    @Override
    public void vpnCertPasswordkCheck(String password) {
        if (password == null) {
            // A null password becomes the empty string, so the check always gets a non-null value.
            password = "";
        }

        if (Common.checkCertPassword(mSelectCertPath, password)) {
            onSelectSuccess(mSelectCertPath, password);
        } else {
            // A wrong password shows a short message and reopens the password dialog, which
            // repeats until it passes or the user leaves.
            Toast.makeText(this, Values.strings.CERT_PASSWORD_ERROR_TEXT,
                            Toast.LENGTH_SHORT).show();
            (new CertCodeDialog(this, this)).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful import counts; ImportCertActivity returns RESULT_CANCELED when its
        // copy fails, and that leaves the selection alone.
        if (requestCode == 291 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            mSelectedItemPath = bundle.getString("pathname");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 登陆结果监听
     */
    private final AuthManager.AuthResultListener AUTH_RESULT_LISTENER =
            new AuthManager.AuthResultListenerAdapter() {
                @Override
                public boolean onAuthCancel(AuthManager am) {
                    hideProgressDialog();
                    // Cancel and logout clear the stored login details and close the screen
                    // through onBack, which also removes this listener.
                    mAuth.clearLoginInfo();
                    onBack();

                    return true;
                }

                @Override
                public boolean onAuthLogout(AuthManager am) {
                    hideProgressDialog();
                    mAuth.clearLoginInfo();
                    onBack();

                    return true;
                }

                @Override
                public boolean onAuthFailed(int type, String notes, AuthManager am) {
                    hideProgressDialog();

                    int notesType = getNotesType(notes);

                    // Notes type 4 opens the policy dialog; every other failure shows the login
                    // error from vpnGeterr. The screen stays open either way, so another
                    // certificate can be tried.
                    switch (notesType) {
                        case 4:
                            showPolicyDialog(notes);
                            break;

                        default:
                            showFailureDialog(DLG_OK, Values.strings.LOGIN_FAILURE_TITLE,
                                    mAuth.vpnGeterr(),
                                    null);
                            break;
                    }

                    return true;
                }

                @Override
                public boolean onAuthSuccess(int type, String notes, AuthManager am) {
                    hideProgressDialog();

                    // A successful login just closes the screen. This callback returns false where
                    // the other three return true.
                    onBack();

                    return false;
                }
            };
}
