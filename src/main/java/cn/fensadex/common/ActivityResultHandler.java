/*
 * Callback contract for passing on an activity's result, request code and returned Intent.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.content.Intent;

public interface ActivityResultHandler {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
