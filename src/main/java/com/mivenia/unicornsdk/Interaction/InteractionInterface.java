/*
 * Receives a button press identified by its InteractionType value.
 */
package com.mivenia.unicornsdk.Interaction;

public interface InteractionInterface {
    void onButtonClick(InteractionType type);
}
