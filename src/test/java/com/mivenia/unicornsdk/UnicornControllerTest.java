/*
 * Starts the plug-in as Unity would on a fresh Activity, runs the main looper so posted work
 * finishes, and checks what arrived in UnityPlayer.messages, filtered by method through received.
 * Asynchronous results such as the install referrer, ad identifiers and HTTP failures are awaited
 * with idleUntil, which polls a condition while idling the looper. A local HttpServer plays the
 * backend for nativeRequest, and Robolectric shadows supply dialogs, permissions, battery and
 * memory.
 */
package com.mivenia.unicornsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.mivenia.unicornsdk.Interaction.InteractionType;
import com.mivenia.unicornsdk.Utils.Constants;
import com.unity3d.player.UnityPlayer;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import device.PlayStore;
import device.ShadowAdvertisingIdClient;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UnicornControllerTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The message list is static, so clearing it keeps messages from earlier tests out of
        // received.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private UnicornController start(String settings) {
        // No background callback is passed; every result checked here goes through UnityPlayer.
        UnicornController controller = UnicornController.initializePlugin(activity, settings, null);
        // Runs whatever the start posted to the main thread before any test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The messages Unity received on the plug-in's game object through the given method. */
    static List<String> received(String method) {
        List<String> result = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            // Every message must target the plug-in's game object; one aimed elsewhere fails the
            // test outright.
            assertEquals(Constants.UNICORN_GAME_OBJECT, message[0]);
            if (message[1].equals(method)) {
                result.add(message[2]);
            }
        }
        return result;
    }

    @Test
    public void startSendsPluginInitializedOnce() {
        // Includes invalid JSON, which must still produce exactly one start event and no
        // exception.
        String[] settings = {
            "{}",
            "not json",
            "{\"isConsentFlowActive\":true,\"isCmpDebug\":true}",
            // The consent flow without isCmpDebug still reports the start.
            "{\"isConsentFlowActive\":true}",
        };
        for (String setting : settings) {
            UnityPlayer.messages.clear();
            start(setting);
            // The setting is the assertion message, so a failure names the case that broke.
            assertEquals(setting, List.of("{\"name\":\"PLUGIN_INITIALIZED\"}"),
                    received(Constants.FORWARD_EVENT));
        }
    }

    /** Idles the main looper until done, or for at most the given time. */
    static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // On timeout the loop just returns, leaving the caller's next assertion to report the
        // failure.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets background threads make progress between idles.
            Thread.sleep(20);
        }
    }

    @Test
    public void installReferrerReachesUnityWhenThePlayStoreHasOne() throws Exception {
        start("{}");
        // Waits the whole 300 ms on purpose, to show that nothing arrives while the store has no
        // referrer.
        idleUntil(() -> false, 300);
        assertEquals(List.of(), received(Constants.INSTALL_REFERRER));
        PlayStore.giveReferrer(activity.getApplication(), "utm_source=test");
        start("{}");
        idleUntil(() -> !received(Constants.INSTALL_REFERRER).isEmpty(), 5000);
        JSONObject referrer = new JSONObject(received(Constants.INSTALL_REFERRER).get(0));
        assertEquals("utm_source=test", referrer.getString("referrerUrl"));
        // The install time is sent in seconds: the controller's millisecond first install time
        // divided by 1000.
        assertEquals(start("{}").getFirstInstallTime() / 1000, referrer.getLong("appInstallTime"));
        assertTrue(referrer.getLong("referrerClickTime") > 0);
        assertFalse(referrer.getBoolean("instantExperienceLaunched"));
        // The same version name that getAppVersion reads from the manifest.
        assertEquals("4.3.0", referrer.getString("installVersion"));
    }

    @Test
    public void testBridgeGivesItsFixedReply() {
        assertEquals("UnicornSDK hello from android native sdk.", start("{}").testBridge("hi"));
    }

    @Test
    public void appInfoComesFromTheManifest() {
        UnicornController controller = start("{}");
        assertEquals("4.3.0", controller.getAppVersion());
        assertEquals("140", controller.getAppBuildNumber());
        long installed = controller.getFirstInstallTime();
        assertTrue(installed > 0 && installed <= System.currentTimeMillis());
    }

    @Test
    public void deviceInfoComesFromTheDevice() {
        UnicornController controller = start("{}");
        assertEquals(Locale.getDefault().toLanguageTag(), controller.getLocale());
        // Must be 16 lowercase hex digits and the same for a second controller on the same device.
        assertTrue(controller.getAndroidId().matches("[0-9a-f]{16}"));
        assertEquals(controller.getAndroidId(), start("{}").getAndroidId());
        // Before any battery broadcast the level reads as full.
        assertEquals(1.0f, controller.getBatteryLevel(), 0f);
        // A sticky broadcast of level 57 on scale 100 must give 0.57 on the next call, so the
        // level is read afresh each time.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(0.57f, controller.getBatteryLevel(), 1e-6f);
        int used = controller.getMemoryUsage();
        assertTrue(used > 0);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activity.getSystemService(ActivityManager.class).getMemoryInfo(memory);
        int totalMegabytes = (int) (memory.totalMem / (1024 * 1024));
        // Treats getMemoryUsage as megabytes: 512 used of 2048 total gives 25, with 1 point
        // allowed for rounding.
        assertEquals(used * 100 / totalMegabytes, controller.getMemoryUsagePercentage(), 1);
    }

    @Test
    public void adIdentifiersComeFromPlayServicesAndAreKept() throws Exception {
        UnicornController controller = start("{}");
        // The app set ID is fetched asynchronously; the GAID checks run once it has arrived.
        idleUntil(() -> controller.getAppSetId() != null, 5000);
        String gaId = controller.getGaId();
        // 36 characters, the length of a hyphenated UUID.
        assertEquals(36, gaId.length());
        assertEquals(gaId, controller.getGaId());
        assertFalse(controller.isLimitAdTrackingEnabled());
        ShadowAdvertisingIdClient.limitAdTracking = true;
        // The new flag shows on the next call, so it is read each time rather than kept.
        assertTrue(controller.isLimitAdTrackingEnabled());
        String appSetId = controller.getAppSetId();
        assertNotNull(appSetId);
        // A later start has the ID from secure prefs before its own fetch answers.
        assertEquals(appSetId,
                UnicornController.initializePlugin(activity, "{}", null).getAppSetId());
    }

    @Test
    public void securePrefsKeepValuesAcrossControllers() {
        // A value written through one controller must be readable through a later one.
        start("{}").securePrefsSetString("player", "42");
        UnicornController later = start("{}");
        assertEquals("42", later.securePrefsGetString("player"));
        assertTrue(later.securePrefsHasKey("player"));
        // A missing key reads as "", not null.
        assertEquals("", later.securePrefsGetString("never"));
        assertFalse(later.securePrefsHasKey("never"));
    }

    @Test
    public void notificationPermissionIsRequestedWithCode112() {
        start("{}").requestPermissionForNotification();
        ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);
    }

    @Test
    public void nativeRequestSendsTheRequestAndReportsFailures() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, read back at 519.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Headers headers = exchange.getRequestHeaders();
            // Records method, content type, Authorization, App-Id and body as one line, so a
            // single equality checks them all.
            seen.add(exchange.getRequestMethod() + " " + headers.getFirst("Content-Type") + " "
                    + headers.getFirst("Authorization") + " " + headers.getFirst("App-Id") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only /ok answers 200; any other path gets 503, and the declared length 2 matches the
            // "{}" body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 503, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        UnicornController controller = start("{}");
        try {
            controller.nativeRequest("PUT", base + "/ok", "{\"a\":1}", "game", "Bearer t", 0);
            idleUntil(() -> seen.size() == 1, 5000);
            // The Authorization value is sent exactly as given, and the controller sets the JSON
            // content type itself.
            assertEquals("PUT application/json; charset=utf-8 Bearer t game {\"a\":1}", seen.get(0));
            controller.nativeRequest("POST", base + "/busy", "{}", "game", "t", 2);
            idleUntil(() -> received(Constants.FAILED_REQUEST).size() == 1, 5000);
        } finally {
            // Stopping in finally frees the port even on failure; the GET at 530 then hits a
            // closed server.
            server.stop(0);
        }
        controller.nativeRequest("GET", base + "/ok", "", "game", "t", 0);
        idleUntil(() -> received(Constants.FAILED_REQUEST).size() == 2, 5000);
        List<String> failures = received(Constants.FAILED_REQUEST);
        assertEquals(2, failures.size());
        JSONObject failed = new JSONObject(failures.get(0));
        assertEquals(base + "/busy", failed.getString("url"));
        assertEquals("POST", failed.getString("method"));
        assertFalse(failed.getBoolean("isOffline"));
        assertEquals(503, failed.getInt("statusCode"));
        assertEquals("{}", failed.getString("data"));
        // The 503 request passed 2 and reports tryCount 3.
        assertEquals(3, failed.getInt("tryCount"));
        JSONObject offline = new JSONObject(failures.get(1));
        assertTrue(offline.getBoolean("isOffline"));
        // With no server the failure is marked offline and carries -1 in place of an HTTP status.
        assertEquals(-1, offline.getInt("statusCode"));
    }

    private static void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Idles so that the click's result reaches UnityPlayer before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogButtonsSendTheirResult() {
        UnicornController controller = start("{}");
        // An empty third argument gives the positive button the label OK, and pressing it reports
        // ok.
        controller.showAlert("Title", "Text", "", true);
        assertEquals("OK", ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The ok label stands on the negative button, the cancel label on the positive one.
        controller.showPopup("Title", "Text", "Yes", "No");
        press(DialogInterface.BUTTON_NEGATIVE);
        controller.showPopup("Title", "Text", "Yes", "No");
        press(DialogInterface.BUTTON_POSITIVE);
        controller.showPopup("Title", "Text", "Yes", null);
        press(DialogInterface.BUTTON_POSITIVE);
        // Traced: alert positive gives ok, popup negative gives ok, popup positive gives cancel,
        // and with a null cancel label the positive button gives ok.
        assertEquals(List.of("ok", "ok", "cancel", "ok"), received(Constants.POPUP_RESULT));
    }

    @Test
    public void showCmpForwardsTheConsentPlatformsAnswer() {
        UnicornController controller = start("{\"isConsentFlowActive\":false,\"isCmpDebug\":false}");
        controller.showCmp();
        // Index 1, because index 0 is the PLUGIN_INITIALIZED event from the start.
        assertEquals("{\"name\":\"CMP_COMPLETED\"}", received(Constants.FORWARD_EVENT).get(1));
        UnityPlayer.messages.clear();
        // Settings that are not JSON: showCmp sends nothing, and does not throw.
        start("not json").showCmp();
        // The list was cleared before this start, so its single entry is that start's
        // PLUGIN_INITIALIZED.
        assertEquals(1, received(Constants.FORWARD_EVENT).size());
    }

    @Test
    public void buttonClicksReachUnityAsConsentActions() {
        UnicornController controller = start("{}");
        // Each click is sent as the enum constant's name, in order.
        controller.onButtonClick(InteractionType.TOS_ACCEPT);
        controller.onButtonClick(InteractionType.RETRY_CONNECTION);
        assertEquals(List.of("TOS_ACCEPT", "RETRY_CONNECTION"),
                received(Constants.USER_CONSENT_ACTION));
    }
}
