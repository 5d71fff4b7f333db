/*
 * Checks the rows of the right drawer: the language picker, the about list and log-out. Each test
 * logs in, picks a drawer row and works on the content it shows. The language and log-out tests
 * end by checking that MainActivity finishes, then follow the activity it starts.
 */
package com.dorbelio.amoresparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RightDrawerTest extends AppTestBase {

	@Test
	public void changingTheLanguageRestartsTheMainScreenInIt() throws Exception {
		MainActivity main = logIn();
		pickDrawerRow(main, R.id.n_settings_button, R.id.listview_drawer_right, 1);
		ListView languages = (ListView) content(main).findViewById(R.id.listView1);
		// Seven languages are offered and the first is checked by default; checking index 1 and
		// saving stores 1, which the application maps to the ro/ prefix.
		assertEquals(7, languages.getCount());
		assertEquals(0, languages.getCheckedItemPosition());
		languages.setItemChecked(1, true);
		content(main).findViewById(R.id.save_button).performClick();

		APApplication app = (APApplication) main.getApplication();
		assertEquals(1, preferences().getInt("language", 0));
		assertEquals("ro/", app.language);
		// Saving finishes the screen and starts a new MainActivity in the Romanian locale, whose
		// title is no longer the English Messages.
		assertTrue(main.isFinishing());
		MainActivity restarted = follow(MainActivity.class);
		assertEquals("ro", restarted.getResources().getConfiguration().locale.getLanguage());
		assertNotEquals("Messages", restarted.titleView.getText().toString());
		assertEquals(3, rows((ListView) content(restarted).findViewById(R.id.listView1), 3).size());
	}

	@Test
	public void settingsShowTheAppAndOpenTheDeveloper() throws Exception {
		MainActivity main = logIn();
		pickDrawerRow(main, R.id.n_settings_button, R.id.listview_drawer_right, 2);
		ListView list = (ListView) content(main).findViewById(R.id.listView1);
		// The updated date varies, so row 2 is matched by pattern.
		List<String> rows = rows(list, 7);
		assertEquals(string(R.string.name) + "|Amores Paraiso", rows.get(0));
		assertEquals(string(R.string.version) + "|1.0 (1)", rows.get(1));
		assertTrue(rows.get(2).matches(string(R.string.updated) + "\\|\\d\\d/\\d\\d/\\d{4}"));
		assertEquals(string(R.string.developer) + "|Acme Apps", rows.get(3));
		assertEquals(string(R.string.sound), rows.get(5));
		// Row 6 holds the sound switch, which is on by default.
		assertTrue(((android.widget.Switch) list.getAdapter().getView(6, null, list).findViewById(R.id.switch1)).isChecked());

		clickRow(list, 4);
		clickRow(list, 3);
		// Clicking the developer row opens its page with ACTION_VIEW.
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://developer.example/", browser.getDataString());
	}

	@Test
	public void logOutClearsTheAccountAndReturnsToTheLogIn() throws Exception {
		MainActivity main = logIn();
		pickDrawerRow(main, R.id.n_settings_button, R.id.listview_drawer_right, 3);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.exit_cabinet_message), message(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the confirm button.
		shadowOf(Looper.getMainLooper()).idle();

		// Log-out clears every stored preference and restarts the log-in screen with
		// FLAG_ACTIVITY_CLEAR_TASK.
		assertTrue(preferences().getAll().isEmpty());
		assertTrue(main.isFinishing());
		LogginingActivity login = follow(LogginingActivity.class);
		assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}
}
