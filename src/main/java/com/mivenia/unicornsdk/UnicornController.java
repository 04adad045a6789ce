/*
 * Bridges a Unity game to Android platform services: initializePlugin builds the controller from a
 * JSON settings string, and the constructor starts the install-referrer connection, preloads and
 * refreshes the App Set ID, optionally runs the consent flow through CmpService, and then reports
 * PLUGIN_INITIALIZED. Results go back to Unity through UnityPlayer.UnitySendMessage on
 * Constants.UNICORN_GAME_OBJECT, with the message name choosing the handler (FORWARD_EVENT,
 * INSTALL_REFERRER, FAILED_REQUEST, POPUP_RESULT, USER_CONSENT_ACTION). The only exception is that
 * forwardEvent can route to backgroundCallback instead. Instances share parsed sdkSettings, a
 * Volley queue, the cached App Set ID and lazily created encrypted preferences. The remaining
 * public methods are getters for device and app info, HTTP calls, dialogs and consent queries that
 * Unity calls directly.
 */
package com.mivenia.unicornsdk;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;
import com.mivenia.unicornsdk.Interaction.InteractionInterface;
import com.mivenia.unicornsdk.Interaction.InteractionType;
import com.mivenia.unicornsdk.Services.CmpService;
import com.mivenia.unicornsdk.Utils.Constants;

import java.io.IOException;
import java.nio.channels.CompletionHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements InteractionInterface so that button presses on the consent screens arrive in
 * onButtonClick and are relayed to Unity.
 */
public class UnicornController implements InteractionInterface {
    /**
     * Nullable. When it is set, events forwarded with onBackground true go here instead of to
     * Unity. Every call in this class passes false, so the callback is reached only if other code
     * calls forwardEvent with true.
     */
    public BackgroundCallback backgroundCallback;
    private final Context ctx;
    private InstallReferrerClient referrerClient;
    private final RequestQueue queue;
    /**
     * Stops PLUGIN_INITIALIZED from being sent twice. Each constructor branch forwards the event
     * before setting this flag, so the first send passes the check in forwardEvent and any later
     * one is logged and dropped.
     */
    private boolean isPluginInitialized;
    private final CmpService cmpService;
    /**
     * Starts as an empty object so showCmp can still query it if the settings string fails to
     * parse. A missing key then makes getBoolean throw JSONException, which showCmp catches.
     */
    private JSONObject sdkSettings = new JSONObject();

    /**
     * The queue and cmpService are created before parsing, so they exist even when settings is
     * invalid JSON. In that case the referrer and App Set setup are skipped, but Unity still
     * receives the initialized event.
     */
    private UnicornController(Context context, String settings,
            BackgroundCallback backgroundCallback) {
        this.backgroundCallback = backgroundCallback;
        ctx = context;
        queue = Volley.newRequestQueue(ctx);
        cmpService = new CmpService(ctx);
        try {
            sdkSettings = new JSONObject(settings);
            initReferrerClient();
            initAppSetId();
            // The has() check avoids a JSONException when the key is absent, which means no
            // consent flow. isCmpDebug, by contrast, is required whenever the flow is active.
            if (sdkSettings.has("isConsentFlowActive")
                    && sdkSettings.getBoolean("isConsentFlowActive")) {
                // Initialization is reported only when the CMP finishes. Success and failure send
                // the same event, so Unity learns that setup ended whatever the consent outcome
                // was.
                cmpService.initCmp(
                        sdkSettings.getBoolean("isCmpDebug"),
                        new CompletionHandler<Boolean, String>() {
                            @Override
                            public void completed(Boolean result, String attachment) {
                                forwardEvent(Constants.PLUGIN_INITIALIZED, false);
                                isPluginInitialized = true;
                            }

                            @Override
                            public void failed(Throwable exc, String attachment) {
                                forwardEvent(Constants.PLUGIN_INITIALIZED, false);
                                isPluginInitialized = true;
                            }
                        });
            } else {
                forwardEvent(Constants.PLUGIN_INITIALIZED, false);
                isPluginInitialized = true;
            }
        } catch (JSONException e) {
            // Reached for unparseable settings, or when isConsentFlowActive is true but isCmpDebug
            // is missing. In the second case the referrer and App Set work has already been
            // started.
            Log.d(Constants.SDK_TAG, e.toString());
            forwardEvent(Constants.PLUGIN_INITIALIZED, false);
            isPluginInitialized = true;
        }
    }

    /**
     * Each call builds a fresh instance with its own request queue, referrer connection and App
     * Set fetch. Nothing here keeps a single shared instance.
     */
    public static UnicornController initializePlugin(Context context,
            String settings, BackgroundCallback backgroundCallback) {
        return new UnicornController(context, settings, backgroundCallback);
    }

    /**
     * The connection is opened from a new thread. On OK, yet another thread runs
     * forwardReferralData, because getInstallReferrer is a remote service call that can throw
     * RemoteException.
     */
    private void initReferrerClient() {
        referrerClient = InstallReferrerClient.newBuilder(ctx).build();
        new Thread(
                        () -> {
                            referrerClient.startConnection(
                                    new InstallReferrerStateListener() {
                                        @Override
                                        public void onInstallReferrerSetupFinished(
                                                int responseCode) {
                                            // Only OK leads to data being sent. The other codes,
                                            // including any not listed, end here without notifying
                                            // Unity, and the empty disconnect callback never
                                            // reconnects.
                                            switch (responseCode) {
                                                case InstallReferrerClient.InstallReferrerResponse
                                                            .OK:
                                                    new Thread(() -> forwardReferralData()).start();
                                                    break;
                                                case InstallReferrerClient.InstallReferrerResponse
                                                            .FEATURE_NOT_SUPPORTED:
                                                    // API not available on the current Play Store
                                                    // app.
                                                    break;
                                                case InstallReferrerClient.InstallReferrerResponse
                                                            .SERVICE_UNAVAILABLE:
                                                    // Connection could not be established.
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onInstallReferrerServiceDisconnected() {
                                        }
                                    });
                        })
                .start();
    }

    /**
     * Wraps the name as {"name": name} and delegates. For example, forwardEvent("X", false) sends
     * {"name":"X"} to FORWARD_EVENT.
     */
    private void forwardEvent(String name, boolean onBackground) {
        if (name.equals(Constants.PLUGIN_INITIALIZED) && isPluginInitialized) {
            Log.d(Constants.SDK_TAG, "Plugin is already initialized");
        } else {
            forwardEvent(
                    new JSONObject(
                            new HashMap<String, Object>() {
                                {
                                    put("name", name);
                                }
                            }),
                    onBackground);
        }
    }

    /**
     * Routes to backgroundCallback only when onBackground is true and a callback is set;
     * everything else goes to Unity. Exceptions from either target, such as Unity not being
     * loaded, are logged and swallowed.
     */
    private void forwardEvent(JSONObject event, boolean onBackground) {
        try {
            if (onBackground && backgroundCallback != null) {
                backgroundCallback.onEvent(event.toString());
            } else {
                UnityPlayer.UnitySendMessage(
                        Constants.UNICORN_GAME_OBJECT, Constants.FORWARD_EVENT, event.toString());
            }

        } catch (Exception e) {
            Log.e(Constants.SDK_TAG, "forwardEvent: ", e);
        }
    }

    /**
     * Runs on a worker thread. A null response, which is what follows a RemoteException, closes
     * the connection and sends nothing. Otherwise five keys go to INSTALL_REFERRER, with the
     * timestamps in seconds. endConnection runs on every exit path, so the referrer is read at
     * most once per instance.
     */
    private void forwardReferralData() {
        ReferrerDetails response = null;
        try {
            response = referrerClient.getInstallReferrer();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (response == null) {
            referrerClient.endConnection();
            return;
        }
        String referrerUrl = response.getInstallReferrer();
        long referrerClickTime = response.getReferrerClickTimestampSeconds();
        long appInstallTime = response.getInstallBeginTimestampSeconds();
        boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
        JSONObject installParams = new JSONObject();
        try {
            // accumulate on a fresh object stores each key once as a plain value. It would only
            // become an array if the same key were added again.
            installParams.accumulate("referrerUrl", referrerUrl);
            installParams.accumulate("appInstallTime", appInstallTime);
            installParams.accumulate("referrerClickTime", referrerClickTime);
            installParams.accumulate("instantExperienceLaunched", instantExperienceLaunched);
            installParams.accumulate("installVersion", response.getInstallVersion());
            UnityPlayer.UnitySendMessage(
                    Constants.UNICORN_GAME_OBJECT,
                    Constants.INSTALL_REFERRER,
                    installParams.toString());
            referrerClient.endConnection();
        } catch (JSONException e) {
            e.printStackTrace();
            referrerClient.endConnection();
        }
    }

    /**
     * Echo used to check the Unity-to-Java call path. It logs the input and returns a fixed
     * greeting prefixed with the SDK tag.
     */
    public String testBridge(String data) {
        Log.d(Constants.SDK_TAG, "testBridge: " + data);
        return Constants.SDK_TAG + " hello from android native sdk.";
    }

    /**
     * Returns null if the package cannot be found. The version getters below turn that into an
     * empty string.
     */
    private PackageInfo getPackageInfo() {
        try {
            return ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAppVersion() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.versionName;
    }

    /**
     * getLongVersionCode packs versionCodeMajor into the high 32 bits and versionCode into the low
     * bits. An app with versionCode 42 and no major part returns "42".
     */
    public String getAppBuildNumber() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) {
            return "";
        }
        final long versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
        return String.valueOf(versionCode);
    }

    public String getLocale() {
        // Returns a BCP 47 tag such as "en-US", taken from the JVM default locale.
        return Locale.getDefault().toLanguageTag();
    }

    public void requestPermissionForAppTracking() {
    }

    /**
     * Only TOS_ACCEPT and RETRY_CONNECTION map to an action string for USER_CONSENT_ACTION. Any
     * other InteractionType leaves action null, and nothing is sent.
     */
    @Override
    public void onButtonClick(InteractionType type) {
        String action = null;
        switch (type) {
            case TOS_ACCEPT:
                action = "TOS_ACCEPT";
                break;
            case RETRY_CONNECTION:
                action = "RETRY_CONNECTION";
                break;
        }
        if (action != null) {
            UnityPlayer.UnitySendMessage(
                    Constants.UNICORN_GAME_OBJECT, Constants.USER_CONSENT_ACTION, action);
        }
    }

    /**
     * Name of the encrypted preferences file, and the key under which the App Set ID is persisted
     * in it.
     */
    private static final String SECURE_PREFS_FILE = "unicorn_secure_prefs";
    private static final String KEY_APP_SET_ID = "unicorn_app_set_id";

    /**
     * Written from the App Set success listener and read by getAppSetId on whatever thread Unity
     * calls from. volatile makes the latest write visible to that reader. It stays null until
     * either the preload or a fetch supplies a value.
     */
    private volatile String cachedAppSetId = null;

    /**
     * Created lazily by getSecurePrefs. It stays null when creation fails, so the next access
     * tries again.
     */
    private SharedPreferences securePrefs;

    /**
     * getAdvertisingIdInfo is a blocking Play services call that must not run on the main thread.
     * A null id and the three listed Play services errors yield "", while other exceptions
     * propagate to the caller.
     */
    public String getGaId() {
        try {
            AdvertisingIdClient.Info idInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(ctx);
            String advertId = "";
            if (idInfo.getId() != null) {
                advertId = idInfo.getId();
            }
            return advertId;
        } catch (IOException
                | GooglePlayServicesNotAvailableException
                | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Null from the settings provider and any exception both become "", so callers cannot tell a
     * failure from an unset id.
     */
    public String getAndroidId() {
        try {
            String androidId = Settings.Secure.getString(
                    ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            return androidId != null ? androidId : "";
        } catch (Exception e) {
            Log.e(Constants.SDK_TAG, "getAndroidId failed", e);
            return "";
        }
    }

    /**
     * Works in two phases. First, a synchronous preload from encrypted prefs, so getAppSetId can
     * answer at once with the last stored value. Second, an asynchronous fetch that overwrites the
     * cache and persists the new value.
     */
    private void initAppSetId() {
        try {
            String persisted = securePrefsGetString(KEY_APP_SET_ID);
            // securePrefsGetString returns "" for a missing key or unavailable prefs, so the
            // isEmpty check is what actually detects "nothing persisted".
            if (persisted != null && !persisted.isEmpty()) {
                cachedAppSetId = persisted;
                Log.i(Constants.SDK_TAG, "appSetId preloaded from secure prefs: " + persisted);
            } else {
                Log.i(Constants.SDK_TAG, "appSetId not yet persisted — awaiting first fetch.");
            }
        } catch (Throwable t) {
            Log.w(Constants.SDK_TAG, "appSetId preload from secure prefs failed", t);
        }

        try {
            Log.i(Constants.SDK_TAG, "appSetId: requesting App Set ID from Google Play services...");
            AppSet.getClient(ctx).getAppSetIdInfo()
                    .addOnSuccessListener(info -> {
                        // The scope is only logged. The ID is cached the same way for either
                        // scope.
                        String scope = (info.getScope() == AppSetIdInfo.SCOPE_APP) ? "SCOPE_APP" : "SCOPE_DEVELOPER";
                        Log.i(Constants.SDK_TAG, "appSetId resolved scope: " + scope);
                        String appSetId = info.getId();
                        cachedAppSetId = appSetId;
                        try {
                            securePrefsSetString(KEY_APP_SET_ID, appSetId);
                        } catch (Throwable t) {
                            Log.w(Constants.SDK_TAG, "appSetId persist to secure prefs failed", t);
                        }
                    })
                    .addOnFailureListener(e -> {
                        // On failure the cache keeps the preloaded value, or null on a first run,
                        // so getAppSetId reflects that.
                        Log.w(Constants.SDK_TAG,
                                "getAppSetIdInfo failed — using persisted appSetId if any", e);
                    });
        } catch (Throwable t) {
            Log.w(Constants.SDK_TAG, "initAppSetId failed — using persisted appSetId if any", t);
        }
    }

    /**
     * Returns null before the first successful fetch when nothing was persisted. Otherwise it
     * returns the newest ID known to this instance.
     */
    public String getAppSetId() {
        return cachedAppSetId;
    }

    /**
     * synchronized so that concurrent first calls, from the constructor and the App Set listener,
     * build only one instance. The Keystore master key uses AES256_GCM. Pref keys use AES256_SIV,
     * which is deterministic so lookups by name still work, and values use AES256_GCM. A failure
     * is logged and not cached.
     */
    private synchronized SharedPreferences getSecurePrefs() {
        if (securePrefs != null) {
            return securePrefs;
        }

        try {
            MasterKey masterKey = new MasterKey.Builder(ctx,
                    MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            securePrefs = EncryptedSharedPreferences.create(
                    ctx,
                    SECURE_PREFS_FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            return securePrefs;
        } catch (Exception e) {
            Log.e(Constants.SDK_TAG, "EncryptedSharedPreferences init failed", e);
            return null;
        }
    }

    public boolean securePrefsHasKey(String key) {
        SharedPreferences prefs = getSecurePrefs();
        // Returns false both when the key is absent and when the encrypted store could not be
        // opened.
        return prefs != null && prefs.contains(key);
    }

    /**
     * Returns "" for a missing key, unavailable prefs or a read error, so an absent value cannot
     * be told apart from a stored empty string.
     */
    public String securePrefsGetString(String key) {
        SharedPreferences prefs = getSecurePrefs();
        if (prefs == null) {
            return "";
        }
        try {
            String value = prefs.getString(key, null);
            return (value == null) ? "" : value;
        } catch (Exception e) {
            Log.e(Constants.SDK_TAG, "securePrefsGetString failed", e);
            return "";
        }
    }

    public void securePrefsSetString(String key, String value) {
        SharedPreferences prefs = getSecurePrefs();
        if (prefs == null) {
            return;
        }
        try {
            // apply() writes to disk asynchronously, so a disk failure after this point is not
            // reported. When prefs are unavailable, the method returns early and stores nothing.
            prefs.edit().putString(key, value).apply();
        } catch (Exception e) {
            Log.e(Constants.SDK_TAG, "securePrefsSetString failed", e);
        }
    }

    /**
     * Uses the same blocking call as getGaId. It reports the opt-out flag only when an id is
     * present; a missing id and the caught Play services errors both return false.
     */
    public boolean isLimitAdTrackingEnabled() {
        try {
            AdvertisingIdClient.Info idInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(ctx); 
            if (idInfo.getId() != null) {
                return idInfo.isLimitAdTrackingEnabled();
            }else{
                return false;
            }
        } catch (IOException
                | GooglePlayServicesNotAvailableException
                | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
     * without registering anything. The result is a fraction, not a percentage: a level of 45 on a
     * scale of 100 gives 0.45.
     */
    public float getBatteryLevel() {
        Intent batteryStatus =
                ctx.registerReceiver(
                        null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return (float) level / scale;
    }

    public void requestPermissionForNotification() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only above S_V2. On older versions the
            // call is skipped. ctx must be an Activity, otherwise the cast throws and the
            // exception is printed.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                // 112 is the request code that Android passes back to the Activity's permission
                // result callback.
                ActivityCompat.requestPermissions(
                        (Activity) ctx,
                        new String[] {Manifest.permission.POST_NOTIFICATIONS},
                        112);
            }
        } catch (Exception e) {
            // ignore
            e.printStackTrace();
        }
    }

    /**
     * Method names match case-sensitively, so "get" or any unknown method is sent as POST. The
     * success body is only logged, so Unity hears back only on failure. The body is the raw data
     * string encoded as UTF-8, whatever the method.
     */
    public void nativeRequest(
            String method, String path, String data, String appId, String token, int tryCount) {
        try {
            // Unknown methods are sent as POST
            int reqMethod = Request.Method.POST;
            switch (method) {
                case "GET":
                    reqMethod = Request.Method.GET;
                    break;
                case "PUT":
                    reqMethod = Request.Method.PUT;
                    break;
                case "DELETE":
                    reqMethod = Request.Method.DELETE;
                    break;
                case "PATCH":
                    reqMethod = Request.Method.PATCH;
                    break;
            }
            // The incremented count is echoed in the failure payload so Unity can decide whether
            // to retry. A first call with tryCount 0 reports tryCount 1.
            int finalTryCount = tryCount + 1;
            StringRequest request =
                    new StringRequest(
                            reqMethod,
                            path,
                            response -> {
                                Log.d(Constants.SDK_TAG, "onResponse: " + response);
                            },
                            error -> {
                                try {
                                    // NoConnectionError marks offline. statusCode is -1 when no
                                    // HTTP response arrived, for example on timeouts. A 404 reply
                                    // gives isOffline false and statusCode 404.
                                    boolean isOffline = error instanceof NoConnectionError;
                                    int statusCode =
                                            (error.networkResponse == null)
                                                    ? -1
                                                    : error.networkResponse.statusCode;
                                    JSONObject errorObj = new JSONObject();
                                    errorObj.accumulate("url", path);
                                    errorObj.accumulate("method", method);
                                    errorObj.accumulate("isOffline", isOffline);
                                    errorObj.accumulate("statusCode", statusCode);
                                    errorObj.accumulate("data", data);
                                    errorObj.accumulate("tryCount", finalTryCount);
                                    UnityPlayer.UnitySendMessage(
                                            Constants.UNICORN_GAME_OBJECT,
                                            Constants.FAILED_REQUEST,
                                            errorObj.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.e(Constants.SDK_TAG, "error: " + error);
                            }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Content-Type", "application/json; charset=utf-8");
                            // The token is sent as given, with no scheme prefix added.
                            headers.put("Authorization", token);
                            headers.put("App-Id", appId);
                            return headers;
                        }

                        @Override
                        public byte[] getBody() {
                            return data.getBytes(StandardCharsets.UTF_8);
                        }
                    };
            // add() returns immediately. Volley delivers the response and error listeners on the
            // main thread by default.
            queue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A blank or null button title becomes "OK". isClickable controls both back-button cancel and
     * outside-touch dismissal. Only the button sends "ok" to POPUP_RESULT; dismissing any other
     * way sends nothing.
     */
    public void showAlert(
            String title, String desc, String okButtonTitle, boolean isClickable) {
        if (okButtonTitle == null || okButtonTitle.trim().isEmpty()) {
            okButtonTitle = "OK";
        }
        AlertDialog dialog =
                new AlertDialog.Builder(ctx)
                        .setTitle(title)
                        .setMessage(desc)
                        .setCancelable(isClickable)
                        .setPositiveButton(
                                okButtonTitle,
                                (di, i) -> {
                                    UnityPlayer.UnitySendMessage(
                                            Constants.UNICORN_GAME_OBJECT, Constants.POPUP_RESULT, "ok");
                                })
                        .create();

        dialog.setCanceledOnTouchOutside(isClickable);
        dialog.show();
    }

    /**
     * Shows two buttons only when cancelButtonTitle is non-blank. The OK label sits on the
     * negative button and the cancel label on the positive one, so Android places them by those
     * roles, but the results still send "ok" and "cancel" by label. The dialog cannot be dismissed
     * except through a button. Unlike showAlert, this method does not fill in a default for a
     * blank OK title.
     */
    public void showPopup(String title, String desc, String okButtonTitle, String cancelButtonTitle) {
        if (cancelButtonTitle != null && !cancelButtonTitle.trim().isEmpty()) {
            AlertDialog dialog =
                    new AlertDialog.Builder(ctx)
                            .setTitle(title)
                            .setMessage(desc)
                            .setCancelable(false)
                            .setNegativeButton(okButtonTitle, (di, i) -> {UnityPlayer.UnitySendMessage(Constants.UNICORN_GAME_OBJECT, Constants.POPUP_RESULT, "ok");})
                            .setPositiveButton(
                                    cancelButtonTitle,
                                    (di, i) -> {UnityPlayer.UnitySendMessage(Constants.UNICORN_GAME_OBJECT, Constants.POPUP_RESULT, "cancel");})
                            .create();

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return;
        }
        AlertDialog dialog =
                new AlertDialog.Builder(ctx)
                        .setTitle(title)
                        .setMessage(desc)
                        .setCancelable(false)
                        .setPositiveButton(
                                okButtonTitle,
                                (di, i) -> {
                                    UnityPlayer.UnitySendMessage(
                                            Constants.UNICORN_GAME_OBJECT, Constants.POPUP_RESULT, "ok");
                                })
                        .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * getRunningAppProcesses on current Android lists only the caller's own processes. getTotalPss
     * is in kilobytes and is divided by 1000, so 153600 kB becomes 153.6 and is returned as 153.
     * An empty list or no positive PSS gives 0, and an exception gives -1.
     */
    public int getMemoryUsage() {
        try {
            ActivityManager activityManager =
                    (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfo =
                    activityManager.getRunningAppProcesses();
            double megabytesUsed = 0.0;

            if (procInfo.size() == 0) {
                return 0;
            }

            // Each pass overwrites megabytesUsed, so the result is the last process with a non-zero
            // PSS, not a sum.
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfo) {
                Debug.MemoryInfo[] memInfo =
                        activityManager.getProcessMemoryInfo(new int[] {processInfo.pid});

                if (memInfo[0] != null && memInfo[0].getTotalPss() > 0) {
                    megabytesUsed = memInfo[0].getTotalPss() / 1000.0;
                }
            }

            if (megabytesUsed <= 0.0) {
                return 0;
            }

            return (int) megabytesUsed;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * A -1 or 0 from getMemoryUsage returns 0 here. The rest is integer arithmetic: 153 MB used of
     * a 4 GiB totalMem, which is 4096 MB, gives 15300 / 4096 = 3.
     */
    public int getMemoryUsagePercentage() {
        try {
            double megabytesUsed = getMemoryUsage();

            if (megabytesUsed <= 0.0) {
                return 0;
            }

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

            ActivityManager activityManager =
                    (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

            activityManager.getMemoryInfo(memoryInfo);

            final long totalMemory = memoryInfo.totalMem;

            if (totalMemory <= 0) {
                return 0;
            }

            // Convert to MB
            double totalMemoryInMegabytes = totalMemory / (1024.0 * 1024.0);

            return ((int) megabytesUsed * 100) / (int) totalMemoryInMegabytes;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Requires isCmpDebug in the settings. If it is missing, the JSONException is printed and
     * nothing is shown or forwarded. On either outcome, the attachment JSON from CmpService is
     * forwarded to Unity as the event itself.
     */
    public void showCmp() {
        if (cmpService != null) {
            try {
                cmpService.showCmp(
                        sdkSettings.getBoolean("isCmpDebug"),
                        new CompletionHandler<Boolean, JSONObject>() {
                            @Override
                            public void completed(Boolean result, JSONObject attachment) {
                                forwardEvent(attachment, false);
                            }

                            @Override
                            public void failed(Throwable exc, JSONObject attachment) {
                                forwardEvent(attachment, false);
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These consent queries delegate straight to CmpService and return whatever state it holds at
     * the moment of the call, without waiting for initCmp to finish.
     */
    public boolean hasSupportedCmp() {
        return cmpService.hasSupportedCmp();
    }

    public boolean isGDPR() {
        return cmpService.isGDPR();
    }

    public boolean canShowAds() {
        return cmpService.canShowAds();
    }

    public boolean canShowPersonalizedAds() {
         return cmpService.canShowPersonalizedAds();
    }

    public boolean canTrackAnalytics() {
        return cmpService.canTrackAnalytics();
    }

    /**
     * firstInstallTime is in milliseconds since the epoch, read directly from getPackageInfo.
     * Unlike the version getters, this method has no null fallback.
     */
    public long getFirstInstallTime(){
        return getPackageInfo().firstInstallTime;
    }
}
