/*
 * Shares text, and text with an image, by sending a prepared ACTION_SEND intent to the messaging
 * app's compose screen. register() puts one instance under "SendMessage" in the PluginManager
 * singleton. The two send methods build nearly the same intent from the recipients and subject
 * fields plus the caller's text. The MMS variant also attaches an image stream resolved through
 * the registry.
 */
package cn.fensadex.plugins;

import android.app.Activity;
import android.content.Intent;

public class SmsShareHandler implements ShareHandler {
    private String recipients = null;
    private String subject = null;
    private PluginManager registry;

    private SmsShareHandler() {
        registry = PluginManager.getInstance();
    }

    public static void register() {
        PluginManager manager = PluginManager.getInstance();
        manager.registerPlugin("SendMessage", new SmsShareHandler());
    }

    @Override
    public boolean sendSms(Activity activity, String content) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setClassName("com.android.mms","com.android.mms.ui.ComposeMessageActivity");
            // Only a list with a comma after its first character is split into an address array:
            // "123,456" becomes {"123","456"}. A single number or null adds no address.
            if(recipients != null && recipients.indexOf(",") > 0) {
                sendIntent.putExtra("address",recipients.split(","));
            }
            sendIntent.putExtra("sms_body", content);
            if(subject != null) sendIntent.putExtra("subject",subject);
            activity.startActivity(sendIntent);
            return true;
        }
        catch(Exception e) {}

        // Any exception from building or starting the intent ends up here and gives false instead
        // of propagating. One example is no activity matching the explicit class.
        return false;
    }

    @Override
    public boolean sendMmsWithImage(Activity activity, String imgUrl, String content) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setClassName("com.android.mms","com.android.mms.ui.ComposeMessageActivity");
            if(recipients != null && recipients.indexOf(",") > 0) {
                sendIntent.putExtra("address",recipients.split(","));
            }
            sendIntent.putExtra("sms_body", content);
            if(subject != null) sendIntent.putExtra("subject", subject);
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, registry.getStreamUri(imgUrl));
            activity.startActivity(sendIntent);
            return true;
        }
        catch(Exception e) {
        }

        return false;
    }

    @Override
    public boolean shareWeb(Activity activity, String url, String title, String content, String imgUrl) {
        // False tells the caller that this handler does not do web or link sharing.
        return false;
    }

    @Override
    public boolean shareLink(Activity activity, String url, String title, String content, String imgUrl) {
        return false;
    }
}
