package com.garsadex.ssl.easyapp;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.garsadex.ssl.vpn.common.DeviceIdentifier;
import com.garsadex.ssl.vpn.common.PublicKeyEntery;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class CryptoFilesManager
{
    private static String TAG = CryptoFilesManager.class.getSimpleName();
    private boolean mInit = false;

    protected CryptoFilesManager()
    {
    }

    /**
     * Common mount points for shared storage, added as include patterns whether or not storage is
     * reported mounted.
     */
    private final static String EXTERNAL_SDCARD0 = "/storage/sdcard0/*";
    private final static String EXTERNAL_SDCARD1 = "/storage/sdcard1/*";
    private final static String EXTERNAL_SDCARD = "/sdcard/*";
    private final static String EXTERNAL_MNT_SDCARD = "/mnt/sdcard/*";

    private static CryptoFilesManager _instance = null;

    /**
     * Lazily created singleton: the unlocked check returns an existing instance, and the locked
     * recheck stops two first callers from each creating one.
     */
    public static CryptoFilesManager getInstance()
    {
        if (_instance != null)
        {
            return _instance;
        }
        else
        {
            synchronized (CryptoFilesManager.class)
            {
                if (_instance == null)
                {
                    _instance = new CryptoFilesManager();
                }
            }
            return _instance;
        }
    }

    /**
     * 对应用数据目录以及外部存储：添加包含，并在黑名单中添加部分文件
     */
    public void addRulesForAll(Context context, String blackLists)
    {
        // The parent of the files directory is the app's own data directory, so the include covers
        // everything under it, not just files/.
        String dataDirString = context.getFilesDir().getParent();

        //只需添加目录即可
        this.addIncludeRules(dataDirString + "/*");

        //如果有外部存储，增加EXTERNAL文件夹的包含，
        try
        {
            // The primary external path is added only while storage is mounted; the four fixed
            // paths below are added either way, unless a NullPointerException ends the block
            // first.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED))
            {
                String tempDir = Environment
                        .getExternalStorageDirectory().getAbsolutePath();
                this.addIncludeRules(tempDir + "/*");
            }
            this.addIncludeRules(CryptoFilesManager.EXTERNAL_SDCARD0);
            this.addIncludeRules(CryptoFilesManager.EXTERNAL_SDCARD1);
            this.addIncludeRules(CryptoFilesManager.EXTERNAL_SDCARD);
            this.addIncludeRules(CryptoFilesManager.EXTERNAL_MNT_SDCARD);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        // 添加黑名单 格式为 file; file; ...
        if (null == blackLists || blackLists.equals("")){
            return;
        }

        // Example: a.txt;;b.txt splits into a.txt, an empty string and b.txt; the empty piece is
        // skipped, giving two exclude rules. A trailing separator yields no extra piece, because
        // split drops trailing empty strings.
        String[] _files = blackLists.split(";");
        for (int i = 0; i < _files.length; i++)
        {
            String _file = _files[i];
            if (null == _file || _file.equals(""))
            {
                continue;
            }
            this.addExcludeRules(_file);
        }

    }

    /**
     *  新增rules: 使用者自己设置rules
     */
    public void addRulesForDoc(String includes, String excludes)
    {
        // 格式为 file; file; ...
        String[] _files;
        // Includes and excludes are parsed independently with the same semicolon format, so an
        // empty includes string still lets excludes be applied.
        if (null != includes && !includes.equals(""))
        {
            _files = includes.split(";");
            for (int i = 0; i < _files.length; i++)
            {
                String _file = _files[i];
                if (null == _file || _file.equals(""))
                {
                    continue;
                }
                addIncludeRules(_file);
            }
        }

        // 排除规则
        if (null == excludes || excludes.equals(""))
        {
            return;
        }
        _files = excludes.split(";");
        for (int i = 0; i < _files.length; i++)
        {
            String _file = _files[i];
            if (null == _file || _file.equals(""))
            {
                continue;
            }
            addExcludeRules(_file);
        }

    }

    /**
     * 开启循环记录，输出到外部存储下以包名命名的目录
     */
    public void startLoopRecord(Context context)
    {
        try
        {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED))
            {
                String dirStr = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();
                // Output goes to a folder named after the package under external storage; nothing
                // starts if storage is not mounted.
                dirStr = dirStr + "/" + context.getPackageName();
                this.startLoopRecord(dirStr);
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 初始化文件hook。
     */
    public void initFilesHook(Context context)
    {
        synchronized (CryptoFilesManager.class)
        {
            // mInit is set only after initCryptoFiles ran, so a failed init is retried on the next call.
            if (mInit)
            {
                Log.w(TAG, "Crypto files Hook already init, Nothing to do.");
                return;
            }

            // Default exclusions are added before the key is set up, and are added again on each
            // call that reaches here after a failed init.
            this.addExRulesDefault(context);

            // 生成随机数key
            try
            {
                byte[] rands = this.generateRandom(context);
                this.printBytes(rands);
                this.initCryptoFiles(rands);
            }
            catch (Exception e)
            {
                e.printStackTrace();

                Log.e(TAG, "Init Crypto files failed, generat random failed.");
                return;
            }

            mInit = true;
            return;
        }
    }

    /**
     * 处理下载触发的文件下载
     *
     * @param pathname:文件名
     */
    public void doWithDownloads(String pathname)
    {

        if (null == pathname || pathname.equals(""))
        {
            Log.e(TAG, "Invalid arguments pathname");
            return;
        }

        Log.d(TAG, "Download file,  pathname is " + pathname);

        // A negative return from the native call marks failure; it is only logged and is not
        // reported to the caller.
        int ret = this.cryptoDownFiles(pathname);

        if (ret < 0)
        {
            Log.e(TAG, "encrypto files failed, pathname " + pathname);
        }
    }

    /**
     * 对关键文件，应用自身目录及APK进行调整
     */
    private void addExRulesDefault(Context context)
    {
        String dataDirString = context.getFilesDir().getParent();

        // Excludes shared library, jar, dex, odex and zip files in the data directory; external
        // storage also excludes apk files.
        this.addExcludeRules(dataDirString + "/*.so");
        this.addExcludeRules(dataDirString + "/*.jar");
        this.addExcludeRules(dataDirString + "/*.dex");
        this.addExcludeRules(dataDirString + "/*.odex");
        this.addExcludeRules(dataDirString + "/*.zip");

        //如果有外部存储，增加EXTERNAL文件夹的调整，
        try
        {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED))
            {
                String tempDir = Environment
                        .getExternalStorageDirectory().getAbsolutePath();
                this.addExcludeRules(tempDir + "/*.so");
                this.addExcludeRules(tempDir + "/*.jar");
                this.addExcludeRules(tempDir + "/*.dex");
                this.addExcludeRules(tempDir + "/*.odex");
                this.addExcludeRules(tempDir + "/*.zip");
                this.addExcludeRules(tempDir + "/*.apk");
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

    }

    private native void addIncludeRules(String includePath);

    private native void addExcludeRules(String excludePath);

    private native void startLoopRecord(String outputpath);

    private native void stopLoopRecord();

    private native void initCryptoFiles(byte[] randkey);

    private native int cryptoDownFiles(String filename);

    /**
     * Loads the native library when the class is initialized, before any native method here can be
     * called.
     */
    static
    {
        System.loadLibrary("auth_forward");
    }

    private byte[] generateRandom(Context context) throws Exception
    {

        try
        {
            String keyString = "";
            String deviceid = DeviceIdentifier.getDeviceId(context);
            String rsakey = PublicKeyEntery.getCryptKey(context);
            keyString += deviceid;
            keyString += rsakey;

            // MD5 yields a 16-byte digest, so the key length is fixed whatever the input lengths.
            MessageDigest MD5 = MessageDigest.getInstance("MD5");
            MD5.update((keyString).getBytes(Charset.defaultCharset()));
            return MD5.digest();
        }
        catch (Exception e)
        {

            // Any failure, including a missing algorithm or an identifier lookup error, is
            // rethrown with a generic message, which initFilesHook catches and logs.
            throw new Exception("generateRandom failed.");
        }

    }

    private void printBytes(byte[] rands)
    {
        // 密钥属于敏感信息，只记录长度
        Log.d(TAG, "Random Keys generated, length: " + rands.length);
    }

    /**
     * Public entry for adding a single exclude rule without parsing a semicolon list.
     */
    public void addExRule(String rule)
    {
        this.addExcludeRules(rule);
    }

}
