/*
 * Drives the app's script views from the page side: each test creates a native view through the
 * "app" key's createView, then addresses it by the key "view" plus its id, checking both the
 * Android view and what the bridge answers. A click with its click event turned on is expected to
 * load "<key>.onclick()" into the page, and the date and time pickers answer their request code
 * through awaitResult. A call with the wrong arguments leaves a usage line that the view's
 * lastError returns.
 */
package cn.fensadex.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScriptViewsTest extends AppTestBase {

	/** Creates the view from the page and finds it over the page. */
	private <T extends View> T create(String type, String args) throws Exception {
		// createView answers the new view's key, such as "view42"; substring(4) drops the "view"
		// prefix, leaving the id 42 to look up on the page.
		String key = bridge("app", "createView", type, args);
		// idle() runs before the lookup, so a view added on a later main-thread step is already in
		// place.
		idle();
		T view = page.findViewById(Integer.parseInt(key.substring(4)));
		// Every created view must be a direct child of the page itself.
		assertEquals(page, view.getParent());
		return view;
	}

	/**
	 * The reverse of the parsing in create: id 42 gives "view42".
	 */
	private static String key(View view) {
		return "view" + view.getId();
	}

	/**
	 * The page method must answer "void"; after idling, the newest alert dialog is returned, and
	 * the same code is later read back by awaitResult.
	 */
	private AlertDialog picker(String method, int code) throws Exception {
		assertEquals("void", bridge("app", method, "" + code));
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aButtonShowsItsTextAndReportsAClick() throws Exception {
		Button button = create("Button", "text=Hi");
		String key = key(button);
		assertEquals("Hi", button.getText().toString());
		assertEquals("void", bridge(key, "setText", "Bye"));
		assertEquals("Bye", bridge(key, "getText"));
		assertEquals("void", bridge(key, "setPadding", "1", "2", "3"));
		// Three values follow the CSS shorthand order: 1 is the top, 2 is both left and right, and
		// 3 is the bottom, so reading back left, top, right, bottom gives 2,1,2,3.
		assertEquals("2,1,2,3", button.getPaddingLeft() + "," + button.getPaddingTop() + "," + button.getPaddingRight() + "," + button.getPaddingBottom());
		assertEquals("true", bridge(key, "setEvent", "click", "true"));
		button.performClick();
		assertEquals(key + ".onclick()", awaitScript(key));
		// setText called without its argument fails, and the failure is read through lastError
		// rather than through this call's answer.
		bridge(key, "setText");
		assertEquals("Usage: Button.setText(string)", bridge(key, "lastError"));
	}

	@Test
	public void aCheckBoxShowsItsStateAndReportsAClick() throws Exception {
		CheckBox box = create("CheckBox", "checked=1");
		String key = key(box);
		assertTrue(box.isChecked());
		assertEquals("true", bridge(key, "isChecked"));
		bridge(key, "setEvent", "click", "1");
		box.performClick();
		assertEquals(key + ".onclick()", awaitScript(key));
		// The click toggled the box from checked, so isChecked reads the live state rather than
		// the value given at creation.
		assertEquals("false", bridge(key, "isChecked"));
		bridge(key, "setChecked");
		assertEquals("Usage: CheckBox.setChecked(boolean)", bridge(key, "lastError"));
	}

	@Test
	public void viewsShareFrameVisibilityAndRemoval() throws Exception {
		// visible=0 gives GONE rather than INVISIBLE, and x, y, width and height become
		// AbsoluteLayout parameters.
		Button button = create("Button", "x=10&y=20&width=100&height=40&visible=0");
		String key = key(button);
		AbsoluteLayout.LayoutParams frame = (AbsoluteLayout.LayoutParams) button.getLayoutParams();
		assertEquals(10, frame.x);
		assertEquals(40, frame.height);
		assertEquals(View.GONE, button.getVisibility());
		bridge(key, "setFrame", "1", "2", "3", "4");
		assertEquals("1,2,3,4", bridge(key, "getFrame"));
		// "yes" is taken as true.
		bridge(key, "setVisible", "yes");
		assertEquals("true", bridge(key, "isVisible"));
		bridge(key, "setAlign", "right");
		assertEquals("right", bridge(key, "getAlign"));
		// Two of the four frame values are rejected with a usage line.
		bridge(key, "setFrame", "1", "2");
		assertEquals("Usage: Button.setFrame(x, y, width, height)", bridge(key, "lastError"));
		bridge(key, "remove");
		assertNull(button.getParent());
	}

	@Test
	public void aClickEventTurnedOffRunsNothing() throws Exception {
		Button button = create("Button", "text=Off");
		bridge(key(button), "setEvent", "click", "true");
		bridge(key(button), "setEvent", "click", "false");
		button.performClick();
		idle();
		// No onclick script is loaded, so the later setEvent with "false" replaces the earlier
		// "true".
		assertFalse(shadowOf(page).getLastLoadedUrl().contains("onclick"));
	}

	@Test
	public void anUnknownTypeOrBadArgsMakeNoView() throws Exception {
		int before = page.getChildCount();
		// Both an unknown type and a non-numeric x answer "false", and the child count stays as it
		// was.
		assertEquals("false", bridge("app", "createView", "Nothing", "text=a"));
		assertEquals("false", bridge("app", "createView", "Button", "x=left"));
		idle();
		assertEquals(before, page.getChildCount());
	}

	@Test
	public void aPickedDateReachesThePage() throws Exception {
		AlertDialog dialog = picker("datePicker", 7);
		((DatePicker) shadowOf(dialog).getView()).updateDate(2024, 1, 29);
		// updateDate counts months from 0, so the 1 above is February, and the page gets the
		// zero-padded "2024-02-29".
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("2024-02-29", awaitResult(7));
	}

	@Test
	public void aPickedTimeReachesThePage() throws Exception {
		AlertDialog dialog = picker("timePicker", 8);
		TimePicker time = (TimePicker) shadowOf(dialog).getView();
		time.setHour(9);
		time.setMinute(5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Unlike the date, the time is not padded: 9 and 5 become "9:5".
		assertEquals("9:5", awaitResult(8));
	}

	@Test
	public void aCancelledPickerAnswersNothing() throws Exception {
		picker("datePicker", 9).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A cancel sends nothing, so there is no answer to wait on; the test waits a fixed 200 ms,
		// then checks that no onresult script was loaded.
		Thread.sleep(200);
		idle();
		assertFalse(shadowOf(page).getLastLoadedUrl().contains("onresult"));
	}
}
