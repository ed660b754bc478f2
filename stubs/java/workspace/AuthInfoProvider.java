/*
 * Stand-in for the account provider of the companion workspace app (content://com.garsadex.vpn.client.authinfo),
 * which the SDK's WorkConfig asks in work mode; that app is outside this code. It holds what the
 * companion app would: the gateway address and the account signed in there with its TWFID (signIn),
 * and the work lock with its wrong-try count (lock), and answers WorkConfig's call() methods from it.
 * Register it under AUTHORITY with the host (in Robolectric: Robolectric.setupContentProvider).
 */
package workspace;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class AuthInfoProvider extends ContentProvider {
    public static final String AUTHORITY = "com.garsadex.vpn.client.authinfo";

    private String vpnUrl, user, password, twfId, lockPassword;
    private int maxWrongTimes = 5, wrongTimes;

    /** The account the companion app signed in with at the gateway, and its session. */
    public synchronized void signIn(String vpnUrl, String user, String password, String twfId) {
        this.vpnUrl = vpnUrl;
        this.user = user;
        this.password = password;
        this.twfId = twfId;
    }

    /** The work lock (a pattern of letters A-I, or null for none) and how many wrong tries it allows. */
    public synchronized void lock(String pattern, int maxWrongTimes) {
        this.lockPassword = pattern;
        this.maxWrongTimes = maxWrongTimes;
        this.wrongTimes = 0;
    }

    public synchronized int getWrongTimes() {
        return wrongTimes;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle reply = new Bundle();
        if (method.equals("get_vpn_url")) {
            reply.putString("key.string.vpn_url", vpnUrl);
        } else if (method.equals("get_vpn_account")) {
            reply.putString("key.string.vpn_user", user);
            reply.putString("key.string.vpn_password", password);
            reply.putString("key.string.vpn_cert", ""); // signed in with a password
        } else if (method.equals("get_twf_id")) {
            reply.putString("key.string.twf_id", twfId);
        } else if (method.equals("get_lock_info")) {
            reply.putString("key.string.lock_password", lockPassword);
            reply.putInt("key.int.max_unlock_wrong_times", maxWrongTimes);
            reply.putInt("key.int.unlock_wrong_times", wrongTimes);
        } else if (method.equals("inc_unlock_wrong_times") || method.equals("reset_unlock_wrong_times")) {
            wrongTimes = method.startsWith("inc") ? wrongTimes + 1 : 0;
            reply.putInt("key.int.result", 0);
        } else {
            reply.putInt("key.int.result", -1);
        }
        return reply;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    // WorkConfig only calls call(); the provider has no table.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
