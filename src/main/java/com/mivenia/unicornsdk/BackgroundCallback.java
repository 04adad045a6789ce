/*
 * Single-method interface, so callers may implement it with a lambda.
 */
package com.mivenia.unicornsdk;

/** Implemented by the Unity side; receives events flagged as background, as JSON. */
public interface BackgroundCallback {
    void onEvent(String event);
}
