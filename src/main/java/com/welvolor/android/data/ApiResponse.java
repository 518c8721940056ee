/*
 * Turns an API answer body into a code, a message and an untyped data value. parse throws
 * JSONException when the body is not a JSON object, and a body with no code gets -1, so it never
 * counts as a success.
 */
package com.welvolor.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API answer: {"code":0,"msg":"...","data":...}; code 0 is a success.
 */
public class ApiResponse {
    private int code;
    private String msg;
    private Object data;

    public static ApiResponse parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        ApiResponse response = new ApiResponse();
        response.code = json.optInt("code", -1);
        response.msg = json.optString("msg");
        // Whatever JSON value sits under data (object, array or primitive), or null when the key
        // is absent.
        response.data = json.opt("data");
        return response;
    }

    public boolean isSuccess() {
        // Only 0 succeeds; any other code, -1 included, is a failure.
        return code == 0;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
