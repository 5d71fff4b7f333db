/*
 * Drives the log-in screen against the local backend: typed credentials, a remembered account,
 * server and network errors, the registration link and the password-reset dialog. Each test
 * launches LogginingActivity and acts on its views. It then checks one of three results: the
 * stored preferences, the next started activity, or the message of the dialog that appears.
 * resetPassword starts from a fresh launch on every call, so one test can check all three reset
 * outcomes in a row.
 */
package com.dorbelio.amoresparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogInTest extends AppTestBase {

	@Test
	public void logInSavesTheAccountAndOpensTheMainScreen() throws Exception {
		MainActivity main = logIn();
		// A successful log-in stores the id from login.php, and under uid the hash the backend
		// handed out for that id; with the box unchecked, remmember_me stays false.
		assertEquals("10001", preferences().getString("id", ""));
		assertEquals(backend.hash("10001"), preferences().getString("uid", ""));
		assertFalse(preferences().getBoolean("remmember_me", false));
		assertEquals(string(R.string.messages), main.titleView.getText().toString());
	}

	@Test
	public void rememberedLogInGoesStraightToTheMainScreen() throws Exception {
		LogginingActivity login = launch();
		((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(true);
		typeAndLogIn(login, MAIL, PASSWORD);
		follow(MainActivity.class);
		assertTrue(preferences().getBoolean("remmember_me", false));

		// With remmember_me stored, a second launch finishes itself at once and forwards to the
		// main screen, whose list then shows three rows.
		LogginingActivity again = launch();
		assertTrue(again.isFinishing());
		MainActivity main = follow(MainActivity.class);
		assertEquals(3, rows((ListView) content(main).findViewById(R.id.listView1), 3).size());
	}

	@Test
	public void wrongPasswordShowsTheServerError() throws Exception {
		LogginingActivity login = launch();
		typeAndLogIn(login, MAIL, "wrong");
		assertEquals(string(R.string.login_error_server_description), message(waitForDialog()));
		// A rejected log-in starts no activity and stores no id.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", preferences().getString("id", ""));
	}

	@Test
	public void unreachableBackendShowsTheNetworkError() throws Exception {
		// With the server stopped, the request fails at the connection, which the screen reports
		// with the network description instead of the server one.
		backend.stop();
		typeAndLogIn(launch(), MAIL, PASSWORD);
		assertEquals(string(R.string.login_error_network_description), message(waitForDialog()));
	}

	@Test
	public void registerOpensTheRegistrationPage() {
		LogginingActivity login = launch();
		login.findViewById(R.id.button2).performClick();
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/mobile/registration.php"));
	}

	/**
	 * Opens the reset dialog from a fresh log-in screen, types the address into its EditText,
	 * confirms, and returns the message of the dialog that follows.
	 */
	static String resetPassword(String mail) throws Exception {
		launch().findViewById(R.id.button1).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(mail);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return message(waitForDialog());
	}

	@Test
	public void resetPasswordSendsTheAddressAndShowsTheAnswer() throws Exception {
		assertEquals(string(R.string.reset_password_sent), resetPassword(MAIL));
		// An address no user has gets an error answer, shown with the same server description as a
		// wrong password.
		assertEquals(string(R.string.login_error_server_description), resetPassword("nobody@example.com"));
		backend.stop();
		assertEquals(string(R.string.login_error_network_description), resetPassword(MAIL));
	}
}
