/*
 * Checks the main screen after log-in: the application's language start-up, the tab bar and
 * drawers, the back-key exit dialog, badge counts from polling with a beep on change, and push
 * registration. Most tests start with logIn() and read views of the MainActivity it returns.
 * Polling tests advance the main looper's clock by five seconds per poll and then wait for the
 * answer to show. messageAnnaAsMihai and get call the backend over plain URLs, changing its data
 * between polls.
 */
package com.dorbelio.amoresparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

public class MainScreenTest extends AppTestBase {

	@Test
	public void startTakesTheLanguageFromThePreferences() {
		APApplication app = (APApplication) RuntimeEnvironment.getApplication();
		// Before any language is stored, the application uses the com/ prefix.
		assertEquals("com/", app.language);
		assertTrue(ImageLoader.getInstance().isInited());

		// Storing language 3 and calling onCreate again makes the application re-read the
		// preference, giving the fr/ prefix, a French locale and French strings.
		preferences().edit().putInt("language", 3).commit();
		app.onCreate();
		assertEquals("fr/", app.language);
		assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
		assertEquals("Messages", app.getString(R.string.messages));
		assertEquals("Paramètres", app.getString(R.string.settings));
	}

	/**
	 * Finds the view with the given id, such as the title or badge, inside the tab indicator at
	 * index.
	 */
	static TextView tab(MainActivity main, int index, int id) {
		return (TextView) main.tabHost.getTabWidget().getChildAt(index).findViewById(id);
	}

	@Test
	public void tabsSwitchTitleAndHighlighting() throws Exception {
		MainActivity main = logIn();
		TabWidget tabs = main.tabHost.getTabWidget();
		// Five indicators exist but the fifth is hidden; drawer rows switch to that tab, as
		// checked further down.
		assertEquals(5, tabs.getChildCount());
		assertEquals(View.GONE, tabs.getChildAt(4).getVisibility());
		int pink = main.getResources().getColor(R.color.pink);
		int white = main.getResources().getColor(R.color.white);
		// Only the current tab's title is pink; the others are white.
		assertEquals(pink, tab(main, 0, R.id.tabTitle).getCurrentTextColor());
		String bar = texts(main.getSupportActionBar().getCustomView());
		assertTrue(bar.startsWith(string(R.string.candidates)) && bar.endsWith(string(R.string.settings)));

		tabs.getChildAt(1).performClick();
		assertEquals(string(R.string.notifications), main.titleView.getText().toString());
		assertEquals(pink, tab(main, 1, R.id.tabTitle).getCurrentTextColor());
		assertEquals(white, tab(main, 0, R.id.tabTitle).getCurrentTextColor());
		assertTrue(content(main).findViewById(R.id.listView1) != null);

		tabs.getChildAt(2).performClick();
		assertEquals(string(R.string.guests), main.titleView.getText().toString());
		assertEquals(white, tab(main, 1, R.id.tabTitle).getCurrentTextColor());

		// a drawer row clears the highlighting of every tab
		pickDrawerRow(main, R.id.n_candidates_button, R.id.listview_drawer_left, 0);
		// Row 0 of the left drawer shows friends on the hidden tab 4.
		assertEquals(string(R.string.friends), main.titleView.getText().toString());
		assertEquals(4, main.tabHost.getCurrentTab());
		for (int i = 0; i < 3; i++) {
			assertEquals(white, tab(main, i, R.id.tabTitle).getCurrentTextColor());
		}
		// The left drawer has six rows and the right one four.
		assertEquals(6, ((android.widget.ListView) main.findViewById(R.id.listview_drawer_left)).getCount());
		assertEquals(4, ((android.widget.ListView) main.findViewById(R.id.listview_drawer_right)).getCount());
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		MainActivity main = logIn();
		// The back key is sent as a down and up pair; the dialog that follows asks before leaving.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.exit_application), message(exit));
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs any work the button posted before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		// Calling onKeyDown directly opens the dialog too, and its positive button finishes the
		// activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	/**
	 * Advances the main looper's clock by five seconds so that a delayed poll posted on it runs;
	 * its answer can arrive later, so callers wait or settle afterwards.
	 */
	static void poll() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/** Logs another user in and sends Anna a message, straight through the backend. */
	void messageAnnaAsMihai() throws Exception {
		// Logging Mihai in makes the backend hand out his hash, which SendMessage.php needs along
		// with id 10002; without a matching hash it answers 403.
		String answer = get("http://datingsite.com/export/application/login.php?mail=mihai%40example.com&pass=mihai123");
		assertTrue(answer.contains("10002"));
		get("http://datingsite.com/export/application/SendMessage.php?id=10002&hash=" + backend.hash("10002") + "&linkid=10001&message=Hello");
	}

	/**
	 * Reads the whole answer as UTF-8; the made-up host reaches the backend through the http proxy
	 * properties it set at start.
	 */
	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void pollingShowsTheCountsOnTheBadgesAndBeepsOnChange() throws Exception {
		MainActivity main = logIn();
		TextView messages = tab(main, 0, R.id.badge);
		assertEquals(View.GONE, messages.getVisibility());
		ShadowSoundPool sound = shadowOf((android.media.SoundPool) ReflectionHelpers.getStaticField(APApplication.class, "soundPool"));

		// The first poll puts 2 on tab 0, 2 on tab 2 and 6 on tab 1, and the change plays the
		// beep.
		poll();
		waitFor(() -> messages.getText().toString().equals("2"));
		assertEquals(View.VISIBLE, messages.getVisibility());
		assertEquals("2", tab(main, 2, R.id.badge).getText().toString());
		assertEquals("6", tab(main, 1, R.id.badge).getText().toString());
		assertTrue(sound.wasResourcePlayed(R.raw.beep));

		// After the record is cleared, a poll with unchanged counts plays no beep.
		sound.clearPlayed();
		poll();
		settle();
		assertFalse(sound.wasResourcePlayed(R.raw.beep));

		// Mihai's new message raises the unread count to 3 and beeps again.
		messageAnnaAsMihai();
		poll();
		waitFor(() -> messages.getText().toString().equals("3"));
		assertTrue(sound.wasResourcePlayed(R.raw.beep));

		// a reply without the notice counts changes nothing
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every path with an empty JSON object of two bytes.
		site.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		site.start();
		// Pointing the proxy port at this server sends the next poll's request to it instead of
		// the backend.
		System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
		poll();
		settle();
		site.stop(0);
		// The badge keeps its earlier count of 3.
		assertEquals("3", messages.getText().toString());
	}

	@Test
	public void pushRegistrationIsStoredOnceWherePlayServicesExist() throws Exception {
		// Installing a package named com.google.android.gms makes Play services present for this
		// test.
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
		SharedPreferences gcm = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

		logIn();
		// Registration finishes in the background, so the test waits until the MainActivity
		// preferences hold the id; appVersion 1 is stored with it.
		waitFor(() -> gcm.contains(MainActivity.PROPERTY_REG_ID));
		String id = gcm.getString(MainActivity.PROPERTY_REG_ID, "");
		assertEquals(1, gcm.getInt("appVersion", 0));

		// A second log-in leaves the stored id unchanged.
		logIn();
		settle();
		assertEquals(id, gcm.getString(MainActivity.PROPERTY_REG_ID, ""));
	}

	@Test
	public void withoutPlayServicesNoRegistrationIsMade() throws Exception {
		logIn();
		// Without that package a dialog is shown and no registration id is stored.
		assertNotEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).contains(MainActivity.PROPERTY_REG_ID));
	}
}
