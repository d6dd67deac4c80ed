/*
 * Fetches the Play install referrer and keeps it in private shared preferences.
 * fetchInstallReferrer checks the cached Play Store version code and the stored referrer. Only
 * when the version is at least a fixed minimum and nothing is stored does it open an
 * InstallReferrerClient, whose InstallReferrerListener calls back into saveReferrerDetails and the
 * report methods. A referrer in an optional JSON debug file on external storage takes precedence
 * over the stored value, and so it also suppresses the query. Failures are reported as events and
 * logged rather than thrown.
 */
package com.talmetec.lifecycle;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import com.events.EventReporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InstallReferrerHelper {
    /**
     * Looked up once per process; it is -1 when the store package cannot be read, which fails the
     * version check.
     */
    private static Integer playStoreVersionCode;

    public static void fetchInstallReferrer(Context context) {
        // The client and listener keep this application context, not the caller's.
        Context applicationContext = context.getApplicationContext();
        if (playStoreVersionCode == null) {
            playStoreVersionCode = getVersionCode(applicationContext, "com.android.vending");
        }
        // Only query when the Play Store is recent enough and no referrer is stored yet
        if (playStoreVersionCode >= 80837300 && TextUtils.isEmpty(getStoredReferrer(applicationContext))) {
            try {
                InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(applicationContext).build();
                referrerClient.startConnection(new InstallReferrerListener(referrerClient, applicationContext));
            } catch (Exception e) {
                // Errors from building or connecting are reported with the exception message,
                // which may be null.
                reportReferrerFailure(applicationContext, e.getMessage());
                Log.w("InstallReferrer", e);
            }
        }
    }

    private static int getVersionCode(Context context, String packageName) {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    static void saveReferrerDetails(Context context, ReferrerDetails referrerDetails) {
        if (referrerDetails != null) {
            // Both timestamps are multiplied by 1000 before storing, so 5 seconds is stored as
            // 5000; apply writes in the background.
            getPrefs(context).edit().putString("install_referrer", referrerDetails.getInstallReferrer()).putLong("referrer_click_timestamp_seconds", referrerDetails.getReferrerClickTimestampSeconds() * 1000).putLong("install_begin_timestamp_seconds", referrerDetails.getInstallBeginTimestampSeconds() * 1000).apply();
        }
    }

    private static String readStream(InputStream inputStream, String encoding) throws Exception {
        if (inputStream != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            while (true) {
                // read returns -1 at the end of the stream, which ends the loop.
                int count = inputStream.read(buffer);
                if (count <= 0) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, count);
            }
            // Decoding only after all bytes are read keeps multi-byte characters that span chunk
            // boundaries intact.
            return new String(byteArrayOutputStream.toByteArray(), encoding);
        }
        return null;
    }

    private static String readFile(File file, String encoding) throws Exception {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return readStream(inputStream, encoding);
        } finally {
            // Closed on both the success and exception paths.
            inputStream.close();
        }
    }

    // Optional debug overrides read from a JSON file on external storage
    private static JSONObject loadDebugParams() {
        // Any failure, such as unreadable storage or malformed JSON, yields null, the same as a
        // missing file.
        try {
            File debugParamFile = new File(Environment.getExternalStorageDirectory(), "sdk_debug_param");
            if (debugParamFile.exists()) {
                return new JSONObject(readFile(debugParamFile, "utf-8"));
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getDebugValue(JSONObject params, String key) {
        // optString gives an empty string for a missing key, which getStoredReferrer treats as no
        // override.
        return params == null ? null : params.optString(key);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("install_referrer_state", Context.MODE_PRIVATE);
    }

    private static String getStoredReferrer(Context context) {
        try {
            String referrer = getDebugValue(loadDebugParams(), "install_referrer");
            if (TextUtils.isEmpty(referrer)) {
                referrer = getPrefs(context).getString("install_referrer", null);
            }
            return referrer;
        } catch (Throwable th) {
            // A failure reads as no stored referrer, so fetchInstallReferrer goes on to query.
            return null;
        }
    }

    static void reportReferrerSuccess(Context context, String referrer) {
        // Throwables from reporting are logged and swallowed, so callers, including the referrer
        // listener, keep running.
        try {
            Map<String, Object> params = new HashMap();
            params.put("install_referrer", referrer);
            EventReporter.trackEvent(context, "install_referrer_ok", params);
        } catch (Throwable e) {
            Log.w("InstallReferrer", e);
        }
    }

    static void reportReferrerFailure(Context context, String reason) {
        try {
            Map<String, Object> params = new HashMap();
            params.put("reason", reason);
            EventReporter.trackEvent(context, "install_referrer_fail", params);
        } catch (Throwable e) {
            Log.w("InstallReferrer", e);
        }
    }
}
