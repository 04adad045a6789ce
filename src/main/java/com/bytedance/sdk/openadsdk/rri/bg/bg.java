/*
 * Holds a fixed width, height and alpha, and a static helper copies them into a new JSONObject
 * under matching keys.
 */
package com.bytedance.sdk.openadsdk.rri.bg;

import org.json.JSONObject;

public class bg {

    private final int width;
    private final int height;
    private final float alpha;

    public bg(int width, int height, float alpha) {
        this.width = width;
        this.height = height;
        this.alpha = alpha;
    }

    public static JSONObject bg(bg size) throws Throwable {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("width", size.width);
        jsonObject.put("height", size.height);
        // The float alpha is widened to double; a NaN or infinite alpha makes put throw
        // JSONException.
        jsonObject.put("alpha", size.alpha);
        return jsonObject;
    }
}
