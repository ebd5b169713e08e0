package cn.fensadex.plugins;

import android.app.Activity;

/**
 * A plugin that sends messages or shares pages; each answers whether it could.
 */
public interface ShareHandler {
    boolean sendSms(Activity activity, String content);

    boolean sendMmsWithImage(Activity activity, String imgUrl, String content);

    boolean shareWeb(Activity activity, String url, String title, String content, String imgUrl);

    boolean shareLink(Activity activity, String url, String title, String content, String imgUrl);
}
