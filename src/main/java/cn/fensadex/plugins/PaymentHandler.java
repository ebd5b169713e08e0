package cn.fensadex.plugins;

import android.app.Activity;

import cn.fensadex.common.ErrorListener;

import org.json.JSONObject;

/**
 * A payment plugin: it starts a payment from the activity and reports the outcome to the callback.
 */
public interface PaymentHandler {
    void pay(Activity activity, JSONObject options, ErrorListener callback);
}
