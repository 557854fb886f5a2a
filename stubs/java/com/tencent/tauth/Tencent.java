// Stand-in for the QQ sign-in SDK, which no registry serves.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Signs in without a QQ app: login answers the listener on the main looper with a JSONObject
 * holding a fresh "access_token" and "openid", as the QQ app would after the user agreed.
 */
public class Tencent {
    private static final String TAG = "Tencent";
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Log.d(TAG, "login appId " + appId + " scope " + scope);
        final JSONObject result = new JSONObject();
        try {
            result.put("access_token", "qq-" + UUID.randomUUID());
            result.put("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(result));
    }

    /**
     * The stand-in starts no QQ activity, so no activity result is one of its own: it reports
     * the result as not handled.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        Log.d(TAG, "onActivityResultData " + requestCode + " " + resultCode);
        return false;
    }
}
