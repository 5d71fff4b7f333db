/*
 * Covers profile screens: the user's own profile from the right drawer, and a candidate's profile
 * with friendship, favourite and messaging actions. It also covers a user without photos and the
 * photo gallery with likes. openCandidate logs Anna in, opens the candidates list from the left
 * drawer and waits until the chosen profile's name has loaded. Tests therefore start from a filled
 * ProfileActivity. Many checks wait for background loading before asserting, and views are read
 * through the text and imageOf helpers.
 */
package com.dorbelio.amoresparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.Period;
import java.util.List;

import org.junit.Test;

public class ProfileTest extends AppTestBase {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the ImageButton's drawable was created from, so icon states compare
	 * by resource.
	 */
	static int imageOf(View root, int id) {
		return shadowOf(((ImageButton) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void myProfileShowsMyDetailsAndPhotos() throws Exception {
		MainActivity main = logIn();
		pickDrawerRow(main, R.id.n_settings_button, R.id.listview_drawer_right, 0);
		assertEquals(string(R.string.my_profile), main.titleView.getText().toString());
		View profile = content(main);
		waitFor(() -> text(profile, R.id.name).equals("Anna"));
		// The age is computed from the birthday against today, so the expected text keeps up with
		// the years; a day in March 2025 gives 32.
		int age = Period.between(LocalDate.of(1992, 5, 14), LocalDate.now()).getYears();
		assertEquals(age + " years,Romania,Bucharest", text(profile, R.id.age_location));
		assertEquals("Looking for someone to travel with", text(profile, R.id.mood));
		assertEquals("2024-02-03 18:20:00", text(profile, R.id.last_seen));
		// Each row comes back as its texts joined with |, as the expected Looking for| prefix
		// shows.
		List<String> info = rows((ListView) profile.findViewById(R.id.listView1), 3);
		assertTrue(info.size() >= 3);
		assertTrue(info.get(0).startsWith("Looking for|"));
		assertEquals(2, ((GridView) profile.findViewById(R.id.gridView)).getAdapter().getCount());
		// On one's own profile the friendship button is invisible.
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.friendship).getVisibility());
	}

	/** Logs Anna in and opens the profile of one of her candidates, once it has loaded. */
	static ProfileActivity openCandidate(int row, String name) throws Exception {
		MainActivity main = logIn();
		// Row 5 of the left drawer opens the candidate list, which is read for four rows before a
		// row is clicked.
		pickDrawerRow(main, R.id.n_candidates_button, R.id.listview_drawer_left, 5);
		ListView candidates = (ListView) content(main).findViewById(R.id.listView1);
		rows(candidates, 4);
		clickRow(candidates, row);
		ProfileActivity profile = follow(ProfileActivity.class);
		waitFor(() -> text(profile.getWindow().getDecorView(), R.id.name).equals(name));
		return profile;
	}

	@Test
	public void someonesProfileAddsFriendAndFavouriteAndWrites() throws Exception {
		ProfileActivity profile = openCandidate(2, "Jonas");
		// Before any action the favourite icon is the plain heart.
		assertEquals(R.drawable.heart_in_circle, imageOf(profile.getWindow().getDecorView(), R.id.favorits));

		// Each request ends with its own confirmation message.
		profile.findViewById(R.id.friendship).performClick();
		assertEquals(string(R.string.friendship_request), message(waitForDialog()));
		profile.findViewById(R.id.favorits).performClick();
		assertEquals(string(R.string.favorits_request), message(waitForDialog()));

		// Each of these clicks starts an activity whose online extra is false; reading the next
		// started activity drops each intent, so only the last click is followed.
		for (int i = 0; i < 8; i++) {
			profile.findViewById(R.id.messaging).performClick();
			assertFalse(shadowOf(profile).getNextStartedActivity().getBooleanExtra("online", true));
		}
		profile.findViewById(R.id.messaging).performClick();
		TextMessageUser conversation = follow(TextMessageUser.class);
		// The conversation opens with Jonas, id 10006.
		assertEquals(10006, conversation.user_id);
		assertEquals("Jonas", conversation.titleView.getText().toString());

		// Reopening Jonas's profile shows the active heart, because the backend kept the favourite
		// pair added above.
		ProfileActivity again = openCandidate(2, "Jonas");
		assertEquals(R.drawable.heart_in_circle_ac, imageOf(again.getWindow().getDecorView(), R.id.favorits));
	}

	@Test
	public void profilesOfAUserWithoutPhotos() throws Exception {
		ProfileActivity elena = openCandidate(3, "Elena");
		// Elena has no photos, so the grid is empty, and her messaging intent carries online true.
		assertEquals(0, ((GridView) elena.findViewById(R.id.gridView)).getAdapter().getCount());
		elena.findViewById(R.id.messaging).performClick();
		assertTrue(shadowOf(elena).getNextStartedActivity().getBooleanExtra("online", false));

		// Logging in as Elena and opening her own profile shows No photos yet in the mood field.
		typeAndLogIn(launch(), "elena@example.com", "elena123");
		MainActivity mine = follow(MainActivity.class);
		pickDrawerRow(mine, R.id.n_settings_button, R.id.listview_drawer_right, 0);
		View profile = content(mine);
		waitFor(() -> text(profile, R.id.name).equals("Elena"));
		assertEquals("No photos yet", text(profile, R.id.mood));
	}

	@Test
	public void photosTabOpensTheGalleryWhereLikesCount() throws Exception {
		ProfileActivity profile = openCandidate(2, "Jonas");
		GridView grid = (GridView) profile.findViewById(R.id.gridView);
		// The photos button swaps the info list for the grid.
		assertEquals(View.INVISIBLE, grid.getVisibility());
		profile.findViewById(R.id.button2).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.listView1).getVisibility());

		// Clicking the second photo opens the gallery at 2 / 2 with 1 like. Next stays on the last
		// photo, and prev moves to the first, which has 6 likes.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		GalleryActivity gallery = follow(GalleryActivity.class);
		assertEquals("2 / 2", gallery.titleView.getText().toString());
		assertEquals(string(R.string.like) + ": 1", text(gallery.getWindow().getDecorView(), R.id.likes));
		gallery.findViewById(R.id.next_button).performClick();
		assertEquals("2 / 2", gallery.titleView.getText().toString());
		gallery.findViewById(R.id.prev_button).performClick();
		assertEquals("1 / 2", gallery.titleView.getText().toString());
		assertEquals(string(R.string.like) + ": 6", text(gallery.getWindow().getDecorView(), R.id.likes));

		// The like goes to AddLike.php, which adds one, so the count reads 7 once the answer
		// arrives.
		gallery.findViewById(R.id.like_button).performClick();
		waitFor(() -> text(gallery.getWindow().getDecorView(), R.id.likes).equals(string(R.string.like) + ": 7"));
	}
}
