/*
 * Tests the lists reached from MainActivity: the messages, notifications, guests and search tabs
 * and the people lists of the left drawer. Each test logs in, waits for a list to hold the
 * expected number of rows and compares the row texts, which AppTestBase joins with "|". Most tests
 * then click a row and check which activity it starts and which user id that activity carries. The
 * expected names, counts and ids are the test backend's data.
 */
package com.dorbelio.amoresparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ListsTest extends AppTestBase {

	/** The first text (the name) of each row. */
	static List<String> names(List<String> rows) {
		List<String> names = new ArrayList<String>();
		for (String row : rows) {
			// A row's texts are joined with "|", so the part before the first "|" is the name.
			names.add(row.split("\\|")[0]);
		}
		return names;
	}

	static ListView list(View view) {
		return (ListView) view.findViewById(R.id.listView1);
	}

	/**
	 * Clicks the row and checks that the profile it opens belongs to the expected user id.
	 */
	static ProfileActivity openProfile(ListView list, int row, int userid) throws Exception {
		clickRow(list, row);
		ProfileActivity profile = follow(ProfileActivity.class);
		assertEquals(userid, profile.user_id);
		return profile;
	}

	@Test
	public void messagesListNewestFirstAndOpensTheConversation() throws Exception {
		MainActivity main = logIn();
		ListView list = list(content(main));
		List<String> rows = rows(list, 2);
		// The newest conversation comes first.
		assertEquals("Luca|01/02/2024 09:00|When do you visit Rome?", rows.get(0));
		assertEquals("Mihai|31/01/2024 22:30|Great. Coffee on Saturday?", rows.get(1));

		clickRow(list, 1);
		TextMessageUser conversation = follow(TextMessageUser.class);
		assertEquals(10002, conversation.user_id);
		assertEquals("Mihai", conversation.titleView.getText().toString());
	}

	@Test
	public void leavingTheMessagesBeforeTheirAnswerIsSafe() throws Exception {
		// a remembered session that the site no longer knows, so the list is refused
		preferences().edit().putBoolean("remmember_me", true).putString("id", "10001").putString("uid", "expired").commit();
		launch();
		// With a remembered session, launch starts MainActivity directly; its intent is taken here
		// without waiting.
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// MainActivity is built and destroyed in one block that holds the backend's lock, so its
		// whole lifecycle runs before settle lets the main looper handle what the refused request
		// posts; the test passes if nothing throws.
		synchronized (backend) {
			Robolectric.buildActivity(MainActivity.class, main).setup().pause().stop().destroy();
		}
		settle();
	}

	@Test
	public void notificationsShowTheirCountsAndOpenTheirDetails() throws Exception {
		MainActivity main = logIn();
		// Moves the looper clock five seconds ahead, then waits for the badge to show 6, the sum
		// of the counts 1 + 2 + 2 + 1 in the rows below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> "6".equals(((APApplication) main.getApplication()).notificationsBadge.getText().toString()));
		main.tabHost.getTabWidget().getChildAt(1).performClick();
		ListView list = list(content(main));
		// The fifth row has no count.
		assertEquals(Arrays.asList(string(R.string.travelers) + "|1", string(R.string.dating) + "|2", string(R.string.friendship) + "|2",
				string(R.string.comments) + "|1", string(R.string.notifications)), rows(list, 5));

		clickRow(list, 0);
		NotificationsDetailActivity details = follow(NotificationsDetailActivity.class);
		assertEquals(string(R.string.travelers), details.titleView.getText().toString());
		List<String> rows = rows(list(details.getWindow().getDecorView()), 3);
		assertEquals("Jonas", names(rows).get(0));
		// startsWith, because these rows hold more texts after the ones checked.
		assertTrue(rows.get(1).startsWith("Luca|Cooking pasta tonight|25/01/2024 14:00|" + string(R.string.travelers_search)));
		// a notice without a time, from a user without photos
		assertTrue(rows.get(2).startsWith("Elena|No photos yet|" + string(R.string.travelers_search)));
		// Row 1 of the details list opens the profile of user 10003.
		openProfile(list(details.getWindow().getDecorView()), 1, 10003);
	}

	@Test
	public void acceptingAFriendshipInvitationMakesAFriend() throws Exception {
		MainActivity main = logIn();
		main.tabHost.getTabWidget().getChildAt(1).performClick();
		// Row 2 of the notifications tab holds the friendship invitations.
		clickRow(list(content(main)), 2);
		NotificationsDetailActivity details = follow(NotificationsDetailActivity.class);
		ListView invitations = list(details.getWindow().getDecorView());
		assertEquals(Arrays.asList("Marco", "Andrei"), names(rows(invitations, 2)));

		View andrei = invitations.getAdapter().getView(1, null, invitations);
		assertEquals(View.VISIBLE, andrei.findViewById(R.id.accept).getVisibility());
		// The accept button of the second invitation must be visible before it is clicked.
		andrei.findViewById(R.id.accept).performClick();
		assertEquals(string(R.string.friendship_request), message(waitForDialog()));

		// Row 0 of the left drawer is the friends list, which must now contain the accepted user;
		// waitFor allows for the list to be reloaded.
		pickDrawerRow(main, R.id.n_candidates_button, R.id.listview_drawer_left, 0);
		waitFor(() -> names(rows(list(content(main)))).contains("Andrei"));
	}

	@Test
	public void guestsNewestVisitFirstOpenTheirProfiles() throws Exception {
		MainActivity main = logIn();
		main.tabHost.getTabWidget().getChildAt(2).performClick();
		ListView list = list(content(main));
		List<String> rows = rows(list, 4);
		// Guests are ordered by their latest visit, newest first.
		assertEquals(Arrays.asList("Andrei", "Mihai", "Marco", "Elena"), names(rows));
		assertEquals("Andrei|01/02/2024 00:20|Mountains every weekend", rows.get(0));
		openProfile(list, 1, 10002);
	}

	@Test
	public void searchByCountryAndCityListsTheMatches() throws Exception {
		MainActivity main = logIn();
		main.tabHost.getTabWidget().getChildAt(3).performClick();
		assertEquals(string(R.string.search), main.titleView.getText().toString());
		View form = content(main);
		Spinner country = (Spinner) form.findViewById(R.id.country);
		Spinner city = (Spinner) form.findViewById(R.id.city);
		// Three countries come from the backend; selecting the second fires onItemSelected, which
		// fills two cities and selects the first.
		waitFor(() -> country.getCount() == 3);
		country.setSelection(1);
		waitFor(() -> city.getCount() == 2 && "Rome".equals(city.getSelectedItem()));
		assertEquals("Italy", country.getSelectedItem());

		form.findViewById(R.id.search_button).performClick();
		SearchResultsActivity results = follow(SearchResultsActivity.class);
		// The search URL carries the login id and its hash, country id 2 and the first city's id
		// 21.
		assertTrue(results.getIntent().getStringExtra("search").contains("Search.php?id=10001&hash=" + backend.hash("10001") + "&country=2&city=21"));
		ListView list = list(results.getWindow().getDecorView());
		assertEquals(Arrays.asList("Luca", "Marco", "Elena"), names(rows(list, 3)));
		openProfile(list, 1, 10005);
	}

	@Test
	public void peopleListsOfTheLeftDrawer() throws Exception {
		MainActivity main = logIn();
		// Expected names for each drawer row, in the order of the titles array below.
		List<List<String>> expected = Arrays.asList(Arrays.asList("Mihai", "Luca"), Arrays.asList("Mihai", "Andrei", "Elena"),
				Arrays.asList("Luca", "Marco", "Elena"), Arrays.asList("Jonas", "Luca", "Elena"), Arrays.asList("Elena", "Luca", "Mihai"),
				Arrays.asList("Andrei", "Marco", "Jonas", "Elena"));
		int[] titles = {R.string.friends, R.string.favorits, R.string.fans, R.string.recent, R.string.interlocutors, R.string.candidates};
		for (int row = 0; row < 6; row++) {
			// Each pass reopens the drawer, picks row i, and checks the title and the names it
			// shows.
			pickDrawerRow(main, R.id.n_candidates_button, R.id.listview_drawer_left, row);
			assertEquals(string(titles[row]), main.titleView.getText().toString());
			ListView list = list(content(main));
			assertEquals(expected.get(row), names(rows(list, expected.get(row).size())));
		}
		// After the loop the last list, the candidates, is shown; its third row opens user 10006.
		openProfile(list(content(main)), 2, 10006);
	}
}
