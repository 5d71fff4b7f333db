/*
 * Tests the conversation screen against the test backend. Each test logs in through AppTestBase,
 * opens the second row of the messages tab, and checks what TextMessageUser loads, sends and
 * opens. follow waits for the activity that the last click started and builds it, so each step
 * acts only once its screen exists.
 */
package com.dorbelio.amoresparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConversationTest extends AppTestBase {

	/**
	 * Row 1 of the messages list is the conversation with user 10002.
	 */
	static TextMessageUser openConversationWithMihai(MainActivity main) throws Exception {
		clickRow((ListView) content(main).findViewById(R.id.listView1), 1);
		return follow(TextMessageUser.class);
	}

	static void send(TextMessageUser conversation, String text) {
		((EditText) conversation.findViewById(R.id.editText1)).setText(text);
		// The click goes through the trimming check in TextMessageUser before anything is sent.
		conversation.findViewById(R.id.send_button).performClick();
	}

	@Test
	public void conversationShowsTheMessagesAndSendsANewOne() throws Exception {
		MainActivity main = logIn();
		// Waits for both conversation rows, since clickRow needs row 1 to exist.
		rows((ListView) content(main).findViewById(R.id.listView1), 2);
		TextMessageUser conversation = openConversationWithMihai(main);
		ListView messages = (ListView) conversation.findViewById(R.id.listView1);
		assertEquals(Arrays.asList("30/01/2024 20:00|Hi Anna, how are you?", "30/01/2024 20:05|Fine, thanks! And you?",
				"31/01/2024 22:30|Great. Coffee on Saturday?"), rows(messages, 3));
		// The oldest message was written by the partner, so its owner is the partner's id, 10002.
		assertEquals(10002, ((Message) messages.getAdapter().getItem(0)).owner);

		send(conversation, "See you on Saturday");
		// The fourth row appears only after the backend confirms the send.
		waitFor(() -> messages.getAdapter().getCount() == 4);
		Message sent = (Message) messages.getAdapter().getItem(3);
		assertTrue(sent.isMine);
		assertEquals("See you on Saturday", sent.text);
		// The field is cleared when send is clicked.
		assertEquals("", ((EditText) conversation.findViewById(R.id.editText1)).getText().toString());

		// the messages list that follows shows it as the newest
		main.tabHost.getTabWidget().getChildAt(1).performClick();
		// Runs the switch to the second tab before switching back, so the messages tab's fragment
		// is built anew and asks the backend again.
		shadowOf(Looper.getMainLooper()).idle();
		main.tabHost.getTabWidget().getChildAt(0).performClick();
		ListView list = (ListView) content(main).findViewById(R.id.listView1);
		// Still three rows: the new message becomes the newest text of an existing conversation
		// rather than adding a row.
		waitFor(() -> list.getAdapter().getCount() == 3 && rows(list).get(0).endsWith("|See you on Saturday"));
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		TextMessageUser conversation = openConversationWithMihai(logIn());
		ListView messages = (ListView) conversation.findViewById(R.id.listView1);
		rows(messages, 3);
		send(conversation, "   ");
		// Spaces trim to nothing, so no request goes out; settle waits long enough that a sent
		// message would have been added.
		settle();
		assertEquals(3, messages.getAdapter().getCount());
	}

	@Test
	public void theOtherUsersPhotoOpensTheirProfile() throws Exception {
		TextMessageUser conversation = openConversationWithMihai(logIn());
		ListView messages = (ListView) conversation.findViewById(R.id.listView1);
		rows(messages, 3);
		// Idles so that the list lays out its child rows, which getChildAt reads.
		shadowOf(Looper.getMainLooper()).idle();
		// only the other user's messages (rows 0 and 2) show a photo and online dot
		assertTrue(messages.getChildAt(0).findViewById(R.id.imageButton1).isShown());
		assertFalse(messages.getChildAt(1).findViewById(R.id.imageButton1).isShown());
		assertFalse(messages.getChildAt(1).findViewById(R.id.online).isShown());
		// The photo button of the partner's message opens the partner's profile.
		messages.getAdapter().getView(0, null, messages).findViewById(R.id.imageButton1).performClick();
		ProfileActivity profile = follow(ProfileActivity.class);
		assertEquals(10002, profile.user_id);
		// The profile's name comes from the backend after the activity starts, so the test waits
		// for it.
		waitFor(() -> "Mihai".equals(((android.widget.TextView) profile.findViewById(R.id.name)).getText().toString()));
	}

	@Test
	public void videoMessagesAreReachedFromTheConversation() throws Exception {
		TextMessageUser conversation = openConversationWithMihai(logIn());
		conversation.findViewById(R.id.video_button).performClick();
		VideoMessageUser video = follow(VideoMessageUser.class);
		assertEquals(string(R.string.video_messages), video.titleView.getText().toString());
		// The back button in the custom action bar finishes the video screen.
		video.getSupportActionBar().getCustomView().findViewById(R.id.n_back_button).performClick();
		assertTrue(video.isFinishing());
	}
}
