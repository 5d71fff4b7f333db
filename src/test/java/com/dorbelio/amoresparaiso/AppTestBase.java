package com.dorbelio.amoresparaiso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppStart;
import standin.Backend;

/** Starts the stand-in backend for each test and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String MAIL = "anna@example.com";
	static final String PASSWORD = "anna123";

	Backend backend;

	@Before
	public void startBackend() {
		backend = new Backend();
		backend.start();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Runs the main looper, leaving the backend time to answer, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Leaves a request that should not change anything time to answer, and runs what it posted. */
	static void settle() throws Exception {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(APApplication.preferences, Context.MODE_PRIVATE);
	}

	static LogginingActivity launch() {
		return Robolectric.buildActivity(LogginingActivity.class).setup().get();
	}

	static void typeAndLogIn(LogginingActivity login, String mail, String password) {
		((EditText) login.findViewById(R.id.editText1)).setText(mail);
		((EditText) login.findViewById(R.id.editText2)).setText(password);
		login.findViewById(R.id.button3).performClick();
	}

	static MainActivity logIn() throws Exception {
		typeAndLogIn(launch(), MAIL, PASSWORD);
		return follow(MainActivity.class);
	}

	/** Builds the activity that the app started last, as Android would. */
	static <T extends Activity> T follow(Class<T> type) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, next[0]).setup().get();
	}

	static String texts(View root) {
		return String.join("|", AppStart.visibleTexts(root));
	}

	/** The texts of each row the list's adapter shows. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** Waits until the list shows at least count rows, and returns them. */
	static List<String> rows(final ListView list, final int count) throws Exception {
		waitFor(() -> list.getAdapter().getCount() >= count);
		return rows(list);
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/** Waits for a new dialog other than a progress dialog. */
	static AlertDialog waitForDialog() throws Exception {
		final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The view of the fragment MainActivity shows in its tab content. */
	static View content(MainActivity main) throws Exception {
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) != null
				&& main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent).getView() != null);
		return main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent).getView();
	}

	/** Opens a drawer with its action-bar button, as a user would, and picks one of its rows. */
	static void pickDrawerRow(MainActivity main, int button, int drawer, int row) throws Exception {
		main.getSupportActionBar().getCustomView().findViewById(button).performClick();
		final ListView list = (ListView) main.findViewById(drawer);
		final android.support.v4.widget.DrawerLayout layout = (android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout);
		for (int i = 0; i < 200 && !layout.isDrawerOpen(list); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			layout.computeScroll();
		}
		clickRow(list, row);
	}
}
