/*
 * The two values at 202 and 204 are equal but serve different ends, one as the log tag and one as
 * the target object of every message.
 */
package com.mivenia.unicornsdk.Utils;

/**
 * Names shared with the Unity side: the log tag, the game object that receives messages, its
 * methods, and the events sent to it.
 */
public final class Constants {
    private Constants() {}

    public static final String SDK_TAG = "UnicornSDK";

    public static final String UNICORN_GAME_OBJECT = "UnicornSDK";

    // Methods of UNICORN_GAME_OBJECT called through UnitySendMessage.
    public static final String FORWARD_EVENT = "ForwardEvent";
    public static final String INSTALL_REFERRER = "InstallReferrer";
    public static final String USER_CONSENT_ACTION = "UserConsentAction";
    public static final String FAILED_REQUEST = "FailedRequest";
    public static final String POPUP_RESULT = "PopupResult";

    // Event names sent through FORWARD_EVENT.
    public static final String PLUGIN_INITIALIZED = "PLUGIN_INITIALIZED";
}
