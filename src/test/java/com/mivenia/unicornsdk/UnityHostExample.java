/*
 * Runs as one JUnit test so that Robolectric supplies Android. findMethod matches each call by
 * name and argument count only, convert turns each text argument into its parameter's type, and
 * the result is invoked on the controller. After every step the main looper is idled for the full
 * wait, then any newly shown dialog is printed once with its title, message and visible buttons.
 */
package com.mivenia.unicornsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.mivenia.unicornsdk.Interaction.InteractionType;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does Unity's part and no more: creates the game's Activity, starts the plug-in with the
 * settings given in -Dsettings (default {}), then makes each call of -Dcalls by method name, as
 * Unity's AndroidJavaObject.Call does, and prints what it returns. Calls are separated by ";",
 * a call's method name and arguments by "|", e.g. -Dcalls='testBridge|hi;getAppVersion'.
 * After the start and after each call it idles the main looper for -Dwait milliseconds (default
 * 1000), so that asynchronous answers arrive. What Unity receives is printed by UnityPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * A missing or non-numeric wait property falls back to 1000.
     */
    private static final long WAIT_MILLIS = Long.getLong("wait", 1000);
    /**
     * The last dialog printed, so that a dialog still showing after later calls is not printed
     * again.
     */
    private AlertDialog printedDialog;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnicornController controller =
                UnicornController.initializePlugin(
                        activity,
                        System.getProperty("settings", "{}"),
                        event -> System.out.println("BackgroundCallback.onEvent: " + event));
        idle();
        for (String call : System.getProperty("calls", "").split(";")) {
            // Empty entries are skipped, so a trailing ";" or an empty -Dcalls does no harm.
            if (call.isBlank()) {
                continue;
            }
            // The -1 keeps trailing empty strings, so "showAlert|T|M||true" passes an empty third
            // argument; "getAppVersion" alone gives zero arguments.
            String[] parts = call.trim().split("\\|", -1);
            Method method = findMethod(parts[0], parts.length - 1);
            Object[] args = new Object[parts.length - 1];
            for (int i = 0; i < args.length; i++) {
                args[i] = convert(parts[i + 1], method.getParameterTypes()[i]);
            }
            Object result = method.invoke(controller, args);
            // Void methods print only their name.
            System.out.println(parts[0] + (method.getReturnType() == void.class ? "" : " -> " + result));
            idle();
            printShownDialog();
        }
    }

    private static Method findMethod(String name, int argCount) throws NoSuchMethodException {
        for (Method method : UnicornController.class.getMethods()) {
            // The first match wins; getMethods gives no fixed order, so two overloads with the
            // same argument count may resolve either way.
            if (method.getName().equals(name) && method.getParameterCount() == argCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(name + " with " + argCount + " arguments");
    }

    private static Object convert(String value, Class<?> type) {
        if (type == int.class) {
            // Throws NumberFormatException on non-numeric text, which ends the run.
            return Integer.parseInt(value);
        } else if (type == boolean.class) {
            // Any text other than "true", in any case, becomes false.
            return Boolean.parseBoolean(value);
        } else if (type == InteractionType.class) {
            // The constant's exact name is required; valueOf throws IllegalArgumentException
            // otherwise.
            return InteractionType.valueOf(value);
        }
        // Every other parameter type receives the raw text.
        return value;
    }

    private static void idle() throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        // Always waits the full time, unlike idleUntil, which has no condition to stop early.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void printShownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // isShowing leaves out a dialog already dismissed by an earlier call.
        if (dialog != null && dialog != printedDialog && dialog.isShowing()) {
            printedDialog = dialog;
            System.out.println("Dialog shown: " + shadowOf(dialog).getTitle() + " / "
                    + shadowOf(dialog).getMessage() + " / buttons:"
                    + buttonText(dialog, DialogInterface.BUTTON_NEGATIVE)
                    + buttonText(dialog, DialogInterface.BUTTON_POSITIVE));
        }
    }

    private static String buttonText(AlertDialog dialog, int which) {
        // Hidden buttons print nothing; the negative button is listed first.
        return dialog.getButton(which).getVisibility() == View.VISIBLE
                ? " [" + dialog.getButton(which).getText() + "]" : "";
    }
}
