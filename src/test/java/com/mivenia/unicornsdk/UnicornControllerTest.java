package com.mivenia.unicornsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.mivenia.unicornsdk.Interaction.InteractionType;
import com.mivenia.unicornsdk.Utils.Constants;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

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
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private UnicornController start(String settings) {
        UnicornController controller = UnicornController.initializePlugin(activity, settings, null);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The messages Unity received on the plug-in's game object through the given method. */
    static List<String> received(String method) {
        List<String> result = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            assertEquals(Constants.UNICORN_GAME_OBJECT, message[0]);
            if (message[1].equals(method)) {
                result.add(message[2]);
            }
        }
        return result;
    }

    @Test
    public void startSendsPluginInitializedOnce() {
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
            assertEquals(setting, List.of("{\"name\":\"PLUGIN_INITIALIZED\"}"),
                    received(Constants.FORWARD_EVENT));
        }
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

    private static void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogButtonsSendTheirResult() {
        UnicornController controller = start("{}");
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
        assertEquals(List.of("ok", "ok", "cancel", "ok"), received(Constants.POPUP_RESULT));
    }

    @Test
    public void showCmpForwardsTheConsentPlatformsAnswer() {
        UnicornController controller = start("{\"isConsentFlowActive\":false,\"isCmpDebug\":false}");
        controller.showCmp();
        assertEquals("{\"name\":\"CMP_COMPLETED\"}", received(Constants.FORWARD_EVENT).get(1));
    }

    @Test
    public void buttonClicksReachUnityAsConsentActions() {
        UnicornController controller = start("{}");
        controller.onButtonClick(InteractionType.TOS_ACCEPT);
        controller.onButtonClick(InteractionType.RETRY_CONNECTION);
        assertEquals(List.of("TOS_ACCEPT", "RETRY_CONNECTION"),
                received(Constants.USER_CONSENT_ACTION));
    }
}
