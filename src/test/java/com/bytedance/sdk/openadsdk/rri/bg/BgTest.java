/*
 * Asserts the exact JSON text bg.bg returns for 320, 50 and 0.5, and that a NaN alpha must raise
 * JSONException.
 */
package com.bytedance.sdk.openadsdk.rri.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.junit.Test;

public class BgTest {
    @Test
    public void sizeTurnsIntoJson() throws Throwable {
        assertEquals("{\"width\":320,\"height\":50,\"alpha\":0.5}",
                bg.bg(new bg(320, 50, 0.5f)).toString());
        assertThrows(JSONException.class, () -> bg.bg(new bg(320, 50, Float.NaN)));
    }
}
