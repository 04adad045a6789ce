package com.bytedance.sdk.openadsdk.rri.bg;

import org.json.JSONObject;

public class bg {

    private final int bg;
    private final int IL;
    private final float bX;

    public bg(int width, int height, float alpha) {
        this.bg = width;
        this.IL = height;
        this.bX = alpha;
    }

    public static JSONObject bg(bg size) throws Throwable {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("width", size.bg);
        jsonObject.put("height", size.IL);
        // A NaN or infinite alpha makes put throw JSONException, so callers must handle the thrown
        // error.
        jsonObject.put("alpha", (double) size.bX);
        return jsonObject;
    }
}
