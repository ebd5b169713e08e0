/*
 * Starts the UnionPay payment activity for a transaction number and reports the outcome to an
 * ErrorListener as a code. register() loads the merchant and provider settings from the
 * PluginManager preferences and registers one instance. pay() validates its input, registers
 * itself with the BrowserActivity for PAY_REQUEST_CODE, stores the listener and starts PayActivity
 * for a result. onActivityResult then reads that result and calls the stored listener. The
 * merchant value is static and starts empty, so register() must run before pay() can pass
 * validation.
 */
package cn.fensadex.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.fensadex.common.ErrorListener;
import cn.fensadex.common.ActivityResultHandler;
import cn.fensadex.farm.BrowserActivity;

import com.unionpay.uppay.PayActivity;

import org.json.JSONObject;

public class UnionPayHandler implements ActivityResultHandler, PaymentHandler {
    public static final Integer PAY_REQUEST_CODE = 0x22c;
    private static String merchantId = "";
    private static String provider = "";
    private ErrorListener callback = null;

    private UnionPayHandler() {}

    public static void register() {
        PluginManager manager = PluginManager.getInstance();
        SharedPreferences sp = manager.getPreferences();
        merchantId = sp.getString("UnionPay.merchant", null);
        provider = sp.getString("UnionPay.provider", null);
        manager.registerPlugin("UnionPay", new UnionPayHandler());
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        boolean success = false;
        if(data != null) {
            Bundle result = data.getExtras();
            String msg = result.getString("pay_result");

            // Only a "pay_result" of "success", in any letter case, counts as paid. The listener
            // gets 0 for success, and -1 for any other result or for missing data.
            if(msg.equalsIgnoreCase("success")) success = true;
        }
        if (this.callback != null) {
            if (success) {
                this.callback.onError(0, null);
            } else {
                this.callback.onError(-1, null);
            }
        }
    }

    @Override
    public void pay(Activity activity, JSONObject options, ErrorListener callback) {
        String tn = options.optString("tn");
        // Returns -4 when no merchant is set, when tn is shorter than 10 characters, or when the
        // activity cannot route results back. optString gives "" for an absent tn, so that case
        // fails the length check.
        if(merchantId == null || merchantId.length() < 1 || tn.length() < 10 || (!(activity instanceof BrowserActivity))) {
            if(callback != null) {
                callback.onError(-4, "tn error");
            }
            return;
        }

        if(activity instanceof BrowserActivity) {
            ((BrowserActivity)activity).registerActivityCallback(PAY_REQUEST_CODE, this);
        }

        String mode = options.optString("mode");
        // default mode when none is given
        if(mode.length() < 1) mode = "01";

        Bundle bundle = new Bundle();
        bundle.putString("SpId",merchantId);
        bundle.putString("SysProvide",provider);
        bundle.putString("paydata",tn);
        bundle.putInt("reqOriginalId",2);
        bundle.putString("ex_mode",mode);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(activity, PayActivity.class);
        // The listener is stored before launch so that onActivityResult can reach it later.
        this.callback = callback;
        activity.startActivityForResult(intent,PAY_REQUEST_CODE);
    }
}
