/*
 * Checks two plugin groups reached through the bridge. SendMessage starts the system compose
 * screen for SMS and MMS. The pay plugin starts PayActivity for a result and passes its answer to
 * the page. Robolectric's package manager and activity shadows let the tests install a messaging
 * package and hand back activity results by hand.
 */
package cn.fensadex.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import cn.fensadex.common.AppConfig;

import com.unionpay.uppay.PayActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PluginsTest extends AppTestBase {

	@Test
	public void messagesOpenTheComposeScreenOrAnswerFalseWithoutIt() throws Exception {
		// checkActivities(true) makes starting an unresolved activity fail, so sendSms answers
		// false until a package with the compose activity is installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals("false", bridge("SendMessage", "sendSms", "hello"));
		PackageInfo messaging = new PackageInfo();
		messaging.packageName = "com.android.mms";
		messaging.applicationInfo = new ApplicationInfo();
		messaging.applicationInfo.packageName = messaging.packageName;
		ActivityInfo compose = new ActivityInfo();
		compose.packageName = messaging.packageName;
		compose.name = "com.android.mms.ui.ComposeMessageActivity";
		compose.exported = true;
		compose.applicationInfo = messaging.applicationInfo;
		messaging.activities = new ActivityInfo[] {compose};
		shadowOf(activity.getPackageManager()).installPackage(messaging);
		assertEquals("true", bridge("SendMessage", "sendSms", "hello"));
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertEquals("hello", sms.getStringExtra("sms_body"));
		assertEquals("true", bridge("SendMessage", "sendMmsWithImage", "Pictures/cow.jpg", "see"));
		Intent mms = shadowOf(activity).getNextStartedActivity();
		assertEquals("see", mms.getStringExtra("sms_body"));
		// The image path is relative to AppConfig.farmDir and goes as a file Uri in EXTRA_STREAM.
		assertEquals(Uri.fromFile(new File(AppConfig.farmDir, "Pictures/cow.jpg")), mms.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("false", bridge("SendMessage", "shareLink", SERVER, "t", "c", ""));
	}

	@Test
	public void aPaymentOpensTheStandInAndThePageGetsTheUnpaidAnswer() throws Exception {
		bridge("app", "setPreference", "UnionPay.merchant", "898000000000001");
		assertEquals("false", payThroughTheStandIn(7));
		PayActivity.answer("success");
		try {
			assertEquals("true", payThroughTheStandIn(6));
		} finally {
			// The finally block calls answer("fail") even when the assertion throws.
			PayActivity.answer("fail");
		}
	}

	private String payThroughTheStandIn(int code) throws Exception {
		assertEquals("void", bridge("UnionPay", "pay", "" + code, "{\"tn\":\"201612160001\"}"));
		// The pay command starts an activity for a result, carrying the tn from the JSON as the
		// paydata extra.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("201612160001", started.intent.getStringExtra("paydata"));
		// PayActivity is only created; its result code and intent are then passed back to
		// BrowserActivity through receiveResult, as a return from it would.
		Activity pay = Robolectric.buildActivity(PayActivity.class, started.intent).create().get();
		shadowOf(activity).receiveResult(started.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		return awaitResult(code);
	}

	@Test
	public void aShortTnOrNoMerchantAnswersFalseAtOnce() throws Exception {
		bridge("app", "setPreference", "UnionPay.merchant", "898000000000001");
		// A five-character tn, or an empty merchant setting, answers false without starting any
		// activity.
		bridge("UnionPay", "pay", "8", "{\"tn\":\"12345\"}");
		assertEquals("false", awaitResult(8));
		bridge("app", "setPreference", "UnionPay.merchant", "");
		bridge("UnionPay", "pay", "9", "{\"tn\":\"201612160001\"}");
		assertEquals("false", awaitResult(9));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
