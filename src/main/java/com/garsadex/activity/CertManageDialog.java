/*
 * A dialog version of certificate management that keeps the certificate list and an embedded file
 * browser in one LinearLayout, showing one at a time and tracking which in mShowing. Import
 * browses external storage, copies the chosen file into the certificate directory (asking before
 * it overwrites a file of the same name), then returns to the list with the new file selected.
 * Choosing a certificate asks for its password through CertCodeDialog. A correct password either
 * closes the dialog and passes path and password to CertManageEventListener, or, in
 * certificate-auth mode, sets login parameters and starts a VPN login while the host activity
 * shows progress. The auth listener is added in the constructor and removed in onBack.
 */
package com.garsadex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garsadex.activity.view.CertManageView;
import com.garsadex.activity.view.FileBrowserView;
import com.garsadex.activity.view.UIHelper;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.ICertCheckDelegate;
import com.garsadex.ssl.vpn.IGarsadexAuth;
import com.garsadex.ssl.vpn.common.Common;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 证书管理显示对话框
 */
public class CertManageDialog extends Dialog implements
        CertManageView.CertEventListener,
        FileBrowserView.OnBrowserListener,
        ICertCheckDelegate {
    private static final String TAG = "CertManageDialog";

    /**
     * Host activity, used as the context for child views, toasts and the password dialog, and for
     * showing and hiding the progress dialog.
     */
    private BaseAuthActivity mAuthActivity = null;
    private LinearLayout mLayout = null;                                //顶层视图
    private CertManageView mCertList = null;                            //证书管理列表
    private FileBrowserView mFileBrowser = null;                        //文件浏览器
    private File mRootPath;                                             //根路径

    /**
     * Holds CERT_MANAGER or FILE_BROWSER; onBackPressed reads it to decide between closing the
     * dialog and going back to the list.
     */
    private int mShowing = 0;											//当前显示
    private static final int CERT_MANAGER = 0;                          //显示证书列表
    private static final int FILE_BROWSER = 1;                          //显示文件浏览器

    /**
     * Certificate picked from the list, read later by vpnCertPasswordkCheck.
     */
    private String mCertPathname = null;                                //选择的证书路径
    /**
     * Source file waiting for overwrite confirmation; onSelectItem sets it and forceCopyCert reads
     * it.
     */
    private String mSelectPathname = null;
    /**
     * Set by copyToDirectory and checked by its callers right after each call.
     */
    private boolean mCopyOk = false;                                    //上次拷贝是否成功
    private CertManageEventListener mListener = null;                   //事件接口

    private AuthManager mAuthManager = null;							//认证调度中心
    private IGarsadexAuth mAuth = null;
    private boolean mIsCertAuth = false;

    /**
     * 构造证书管理
     */
    public CertManageDialog(BaseAuthActivity activity, CertManageEventListener listener, boolean certAuth) {
        super(activity);

        mIsCertAuth = certAuth;
        if (certAuth) {
            mAuthManager = AuthManager.getInstance();
            // Field initializers run after super() and before this body, so AUTH_RESULT_LISTENER
            // is already built when it is registered here.
            mAuthManager.addAuthResultListener(AUTH_RESULT_LISTENER);
            mAuth = mAuthManager.getGarsadexAuth();
        }

        mAuthActivity = activity;
        mListener = listener;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // While not cancelable, the back key and outside touches do not close the dialog on their
        // own, so onBackPressed decides what back does.
        setCancelable(false);

        //创建基本视图
        mLayout = new LinearLayout(activity);
        mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                            LinearLayout.LayoutParams.FILL_PARENT));
        setContentView(mLayout);

        //创建证书管理列表
        mCertList = new CertManageView(activity);
        mLayout.addView(mCertList);
        mCertList.setCertEventListener(this);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        int screenWidth = UIHelper.screenWidth();
        int screenHeight = UIHelper.screenHeight();

        //分配对话框大小
        if (screenWidth > screenHeight) {
            // Landscape uses 60% of the width and 80% of the height, so 1920x1080 gives 1152x864;
            // portrait uses 90% by 60%, so 1080x1920 gives 972x1152.
            params.width = (int) (screenWidth * 0.6f);
            params.height = (int) (screenHeight * 0.8f);
        } else {
            params.width = (int) (screenWidth * 0.9f);
            params.height = (int) (screenHeight * 0.6f);
        }

        getWindow().setAttributes(params);
        // Null means no row starts out selected.
        updateCertList(null);
    }

    @Override
    public void onBack() {
        // Unregistering here as well as closing keeps a finished dialog from reacting to later
        // login results.
        this.cancel();
        if (mIsCertAuth) {
            mAuthManager.delAuthResultListener(AUTH_RESULT_LISTENER);
        }
    }

    @Override
    public void onFinish(String name, Object data) {
        // List rows carry their File as data, which updateCertList sets up.
        mCertPathname = ((File)data).getAbsolutePath();
        (new CertCodeDialog(mAuthActivity, this)).show();
    }

    @Override
    public void onImport() {
        // The browser is built and added to the layout on the first import only; later imports
        // reuse the same view.
        if (mFileBrowser == null) {
            mRootPath = Environment.getExternalStorageDirectory();
            mFileBrowser = new FileBrowserView(mAuthActivity, mRootPath);
            mFileBrowser.setOnBrowserListener(this);
            mLayout.addView(mFileBrowser);
        }

        // Hiding the list and showing the browser keeps exactly one child visible, matching
        // mShowing.
        mCertList.setVisibility(View.GONE);
        mFileBrowser.setVisibility(View.VISIBLE);

        mShowing = FILE_BROWSER;
    }

    @Override
    public void onRemove(String name, Object data) {
        // Null data is skipped; the file is deleted without checking the result.
        if (data != null) {
            ((File)data).delete();
        }
    }

    /**
     * 选择证书成功
     */
    public void onSelectSuccess(String pathname, String password) {
        if (!mIsCertAuth) {
            // The dialog closes before the listener runs, so the listener sees it already
            // dismissed.
            this.cancel();
            if (mListener != null) {
                mListener.onCertSelected(pathname, password);
            }
        } else {
            //关闭免登陆
            mAuth.setLoginParam("GarsadexSdk.AutoLogin.Off.Key", "false");

            //证书认证
            mAuth.setLoginParam("CertAuth.Certs.P12File", pathname);
            mAuth.setLoginParam("CertAuth.Certs.PassWord", password);

            mAuthActivity.showProgressDialog(Values.strings.PROGRESS_TITLE,
                                             Values.strings.PROGRESS_LOGINING_TEXT);

            mAuth.vpnLogin(0);
        }
    }

    /**
     * 强制拷贝证书
     */
    private void forceCopyCert() {
        //拷贝证书
        String pathname = Common.getCertListPath();
        // The copy keeps the source file name; FileOutputStream truncates the existing file, so
        // the confirmed copy overwrites it.
        pathname += "/";
        pathname += new File(mSelectPathname).getName();
        copyToDirectory(mSelectPathname, pathname);
        // On failure the browser stays visible and mShowing stays FILE_BROWSER.
        if (!mCopyOk) {
            return;
        }

        //切换更新列表
        mFileBrowser.setVisibility(View.GONE);
        mCertList.setVisibility(View.VISIBLE);

        mShowing = CERT_MANAGER;
        // Passing the destination path selects the copied certificate in the rebuilt list.
        updateCertList(pathname);
    }

    @Override
    public void onSelectItem(File file) {
        // Null means nothing to copy; the call is only logged.
        if (file == null) {
            Log.error("CertManageDialog", "Copy file is Empty!");
            return;
        }

        //拷贝证书
        String pathname = Common.getCertListPath();
        pathname += "/";
        pathname += file.getName();
        // Example: /sdcard/Download/user.p12 maps to <certdir>/user.p12. If that already exists,
        // the source path is kept and the user must confirm; otherwise it is copied at once.
        if (new File(pathname).exists()) {
            mSelectPathname = file.getAbsolutePath();
            createCertExistDialog().show();
        } else {
            copyToDirectory(file.getAbsolutePath(), pathname);
            if (!mCopyOk) {
                return;
            }

            //切换更新列表
            mFileBrowser.setVisibility(View.GONE);
            mCertList.setVisibility(View.VISIBLE);

            mShowing = CERT_MANAGER;
            updateCertList(pathname);
        }
    }

    /**
     * 更新证书列表
     */
    private void updateCertList(String selectedItemPath) {
        String pathname = Common.getCertListPath();
        if (pathname != null) {
            File certFile = new File(pathname);
            File[] certList = certFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String filename = file.getName();

                    //只接收p12和pfx模式
                    return file.isFile() && (filename.endsWith(".p12") || filename.endsWith(".pfx"));
                }
            });
            // listFiles returns null for a missing or unreadable directory; the empty array still
            // clears and redraws the list.
            if (certList == null)
                certList = new File[0];

            mCertList.clearCertList();
            for (int i=0; i<certList.length; i++) {
                String filename = certList[i].getName();

                mCertList.addItem(filename, certList[i]);
                // Row index and array index are the same, so a match at index i selects row i.
                if (certList[i].getAbsolutePath().equals(selectedItemPath)) {
                    mCertList.setSelectedItem(i);
                }
            }

            mCertList.updateItems();
        }
    }

    /**
     * 拷贝到指定目录
     */
    private void copyToDirectory(String srcPathname, String dstPathname) {
        InputStream in = null;
        OutputStream out = null;
        // Reset first, so a success from an earlier copy cannot pass for this one.
        mCopyOk = false;
        try {
            in = new FileInputStream(srcPathname);
            out = new FileOutputStream(dstPathname);

            int len;
            byte[] buffer = new byte[2048];
            // read returns -1 at end of file, which ends the loop; each write uses only the bytes
            // just read.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0 ,len);
            }

            in.close();
            out.close();
            // Set only after both streams have closed without an exception.
            mCopyOk = true;
        } catch(Exception e) {
            // Copy errors are shown to the user. Callers then keep the browser showing.
            e.printStackTrace();
            Toast.makeText(mAuthActivity, e.toString(), Toast.LENGTH_SHORT).show();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In list mode back closes the dialog; in browser mode it only switches back to the list.
        if (mShowing == CERT_MANAGER)
            onBack();
        else {
            mFileBrowser.setVisibility(View.GONE);
            mCertList.setVisibility(View.VISIBLE);

            mShowing = CERT_MANAGER;
        }

        super.onBackPressed();
    }

    /**
     * 创建已经存在对话框
     */
    private Dialog createCertExistDialog() {
        AlertDialog dialog = new AlertDialog.Builder(mAuthActivity).
                setTitle(Values.strings.CERT_SELECT_TEXT).
                setIcon(android.R.drawable.ic_dialog_info).
                setMessage(Values.strings.CERT_EXSIT_WAENING).
                setCancelable(false).
                setPositiveButton(Values.strings.CERT_DLG_OK_TEXT, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        forceCopyCert();
                    }
                }).
                setNegativeButton(Values.strings.CERT_DLG_CANCEL_TEXT, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        return dialog;
    }

    @Override
    public void vpnCertPasswordkCheck(String password) {
        // Null becomes the empty string, so the password check always gets a non-null value.
        if (password == null) {
            password = "";
        }

        if (Common.checkCertPassword(mCertPathname, password)) {
            onSelectSuccess(mCertPathname, password);
        } else {
            // A wrong password shows a message and reopens the password dialog on the same
            // certificate.
            Toast.makeText(mAuthActivity, Values.strings.CERT_PASSWORD_ERROR_TEXT,
                    Toast.LENGTH_SHORT).show();
            (new CertCodeDialog(mAuthActivity, this)).show();
        }
    }

    /**
     * 登陆结果监听
     */
    private final AuthManager.AuthResultListener AUTH_RESULT_LISTENER =
            new AuthManager.AuthResultListenerAdapter() {
                @Override
                public boolean onAuthCancel(AuthManager am) {
                    mAuthActivity.hideProgressDialog();
                    // Cancel and logout clear the stored login details and close through onBack,
                    // which also removes this listener.
                    mAuth.clearLoginInfo();
                    onBack();

                    return true;
                }

                @Override
                public boolean onAuthLogout(AuthManager am) {
                    mAuthActivity.hideProgressDialog();
                    mAuth.clearLoginInfo();
                    onBack();

                    return true;
                }

                @Override
                public boolean onAuthSuccess(int type, String notes, AuthManager am) {
                    // Success only closes the dialog through onBack. There is no onAuthFailed
                    // override, so failures get the adapter's inherited behaviour.
                    onBack();
                    return false;
                }
            };

    //文件浏览器返回
    @Override
    public void onFileBrowserBack() {
        // Back from inside the browser takes the same path as the back key, returning to the list.
        onBackPressed();
    }

    //证书管理事件接口
    public interface CertManageEventListener {
        //证书选择完成
        void onCertSelected(String pathname, String password);
    }
}
