/*
 * A file browser rooted at external storage that copies the picked file into the certificate
 * directory under the same name, asking first if that name already exists. After a copy it
 * finishes with a "pathname" extra holding the destination: RESULT_OK when the copy worked,
 * RESULT_CANCELED when it failed. Backing out of the browser finishes without setting a result,
 * which Android reports to the caller as RESULT_CANCELED.
 */
package com.garsadex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

import com.garsadex.activity.view.FileBrowserView;
import com.garsadex.activity.view.UIHelper;
import com.garsadex.ssl.vpn.common.Common;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 证书导入
 */
public class ImportCertActivity extends BaseAuthActivity implements
        FileBrowserView.OnBrowserListener {
    private static final String TAG = "ImportCert";

    FileBrowserView mBrowserView;
    /**
     * Source path waiting for overwrite confirmation; onSelectItem sets it and forceCopyCert reads
     * it.
     */
    private String mSlectPathname = null;
    private File mRootPath;
    /**
     * Cleared at the start of each copy and set by its catch block, so it describes only the
     * latest copy.
     */
    private boolean mCopyFailed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置屏幕方向
        UIHelper.setActivityOrientation(this);
        // requestFeature has to come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mRootPath = Environment.getExternalStorageDirectory();
        mBrowserView = new FileBrowserView(this, mRootPath);
        mBrowserView.setOnBrowserListener(this);
        setContentView(mBrowserView);
    }

    /**
     * 拷贝到指定目录
     */
    private void copyToDirectory(String srcPathname, String dstPathname) {
        InputStream in = null;
        OutputStream out = null;
        // Reset here so an earlier failure does not mark this copy as failed.
        mCopyFailed = false;
        try {
            in = new FileInputStream(srcPathname);
            out = new FileOutputStream(dstPathname);

            //简单的拷贝处理
            int len;
            byte[] buffer = new byte[2048];
            // Copies 2048-byte chunks until read returns -1 at end of file; each write uses only
            // the count just read.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0 ,len);
            }
        } catch(Exception e) {
            // Copy errors are printed and flagged, so the caller returns RESULT_CANCELED.
            mCopyFailed = true;
            e.printStackTrace();
        } finally {
            //释放资源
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
    public void onSelectItem(File file) {
        // Null input is logged, and the activity stays open.
        if (file == null) {
            Log.error(TAG, "Copy file is Empty!");
            return;
        }

        //拷贝到证书存放目录
        String pathname = Common.getCertListPath();
        pathname += "/";
        pathname += file.getName();
        // Example: /sdcard/Download/user.p12 becomes <certdir>/user.p12. If that already exists
        // the user must confirm; otherwise the copy runs and the activity finishes.
        if (new File(pathname).exists()) {
            mSlectPathname = file.getAbsolutePath();
            createCertExistDialog().show();
        } else {
            copyToDirectory(file.getAbsolutePath(), pathname);

            Intent intent = new Intent();
            // The pathname extra is sent even when the copy failed, with the cancelled result
            // code.
            intent.putExtra("pathname", pathname);
            setResult(mCopyFailed ? Activity.RESULT_CANCELED : Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 强制拷贝证书
     */
    private void forceCopyCert() {
        //拷贝到证书存放目录
        File file = new File(mSlectPathname);
        String pathname = Common.getCertListPath();
        pathname += "/";
        pathname += file.getName();
        // FileOutputStream truncates the existing file, so the confirmed copy replaces it.
        copyToDirectory(file.getAbsolutePath(), pathname);

        //设置返回
        Intent intent = new Intent();
        intent.putExtra("pathname", pathname);
        setResult(mCopyFailed ? Activity.RESULT_CANCELED : Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 创建已经存在对话框
     */
    private Dialog createCertExistDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).
                setTitle(Values.strings.CERT_SELECT_TEXT).
                setIcon(android.R.drawable.ic_dialog_info).
                setMessage(Values.strings.CERT_EXSIT_WAENING).
                setCancelable(false).
                setPositiveButton(Values.strings.CERT_DLG_OK_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        forceCopyCert();
                    }
                }).
                setNegativeButton(Values.strings.CERT_DLG_CANCEL_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        return dialog;
    }

    @Override
    public void onFileBrowserBack() {
        // Finishes without setResult, so the caller receives RESULT_CANCELED and no data.
        finish();
    }
}
