/*
 * Button kinds whose names reach Unity unchanged as user consent actions.
 */
package com.mivenia.unicornsdk.Interaction;

public enum InteractionType {
    TOS_ACCEPT,
    RETRY_CONNECTION
}
