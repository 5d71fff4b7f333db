/*
 * Shows one conversation: the messages exchanged with the user named in the intent, in a list
 * backed by MessagesAdapter, with a field for sending a new message and a button that opens
 * VideoMessageUser. Both backend calls go through request, which adds the user's id and hash to an
 * endpoint and hands the parsed JSON answer to an Answer callback, then notifies the adapter. The
 * list is loaded once in onCreate, and a sent message is appended only when the backend reports
 * success. A non-200 status, a network error or an exception while handling the answer all show
 * the same error dialog.
 */
package com.dorbelio.amoresparaiso;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.sogeti.droidnetworking.NetworkEngine;
import com.sogeti.droidnetworking.NetworkOperation;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The conversation with one user: the messages exchanged with them, oldest first, and a field to
 * write a new one.
 */
public class TextMessageUser extends SherlockActivity {

	TextView titleView;
	MessagesAdapter adapter;
	/**
	 * user_id, photo and online come from the intent and go into every message row; user_id also
	 * decides which messages are the partner's.
	 */
	int user_id;
	String photo;
	boolean online;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textmessageuser);

		ActionBar bar = getSupportActionBar();
		bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		View customActionBar = getLayoutInflater().inflate(R.layout.custom_actionbar_back, new LinearLayout(this), false);
		bar.setCustomView(customActionBar);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		titleView = (TextView) customActionBar.findViewById(R.id.n_title);

		Button b = (Button) customActionBar.findViewById(R.id.n_back_button);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setTitle(getIntent().getStringExtra("name"));
		// A missing user_id extra gives 0.
		user_id = getIntent().getIntExtra("user_id", 0);
		photo = getIntent().getStringExtra("photo");
		online = getIntent().getBooleanExtra("online", false);

		ListView listView = (ListView) findViewById(R.id.listView1);
		adapter = new MessagesAdapter(this, R.layout.message_row);
		listView.setAdapter(adapter);

		final EditText text = (EditText) findViewById(R.id.editText1);
		Button send = (Button) findViewById(R.id.send_button);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so text of only spaces is never sent; the field is cleared when the
				// request starts, not when its answer arrives.
				String message = text.getText().toString().trim();
				if (message.length() > 0) {
					text.setText("");
					sendMessage(message);
				}
			}
		});

		Button video = (Button) findViewById(R.id.video_button);
		video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TextMessageUser.this, VideoMessageUser.class));
			}
		});

		// The endpoint already carries a "?" parameter, because request appends its own parameters
		// with "&".
		request("GetMessages.php?linkid=" + user_id, new Answer() {
			void onAnswer(JSONObject jObject) throws Exception {
				// The answer maps message id to an object with fromUser, datetime and message;
				// rows are added in the iterator's key order.
				for (Iterator<?> iter = jObject.keys(); iter.hasNext();) {
					String key = (String) iter.next();
					JSONObject value = jObject.getJSONObject(key);
					int owner = Integer.parseInt(value.optString("fromUser"));
					// A message is the logged-in user's own when its sender is not the partner. A
					// non-numeric fromUser or key, or a datetime in another format, throws into
					// request, which shows the error dialog.
					adapter.add(new Message(photo, shownDate(value.optString("datetime")), value.optString("message"), owner != user_id, online, user_id, owner, Integer.parseInt(key)));
				}
			}
		});
	}

	void sendMessage(final String message) {
		// Uri.encode percent-escapes the text, so spaces and "&" in it do not split the query.
		request("SendMessage.php?linkid=" + user_id + "&message=" + Uri.encode(message), new Answer() {
			void onAnswer(JSONObject jObject) throws Exception {
				// On a positive status the text is added with the server's datetime and id, and
				// the sender is the logged-in user's identifier; a status of 0 or a missing status
				// adds nothing and shows no dialog.
				if (jObject.optInt("status", 0) > 0) {
					int me = Integer.parseInt(APApplication.getInstance().identifier);
					adapter.add(new Message(photo, shownDate(jObject.optString("datetime")), message, true, online, user_id, me, jObject.optInt("id")));
				}
			}
		});
	}

	/** Asks the backend with this user's id and hash, and shows the network error when that fails. */
	void request(String endpoint, final Answer answer) {
		// For "GetMessages.php?linkid=7" this gives
		// ".../export/application/GetMessages.php?linkid=7&id=<identifier>&hash=<uid>".
		String url = "http://datingsite." + APApplication.getInstance().language + "export/application/" + endpoint + "&id=" + APApplication.getInstance().identifier + "&hash=" + APApplication.getInstance().uid;
		NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString(url);
		operation.setListener(new NetworkOperation.OperationListener() {
			@Override
			public void onCompletion(NetworkOperation op) {
				// Any exception from parsing or from the Answer falls through to onError, as does
				// any status other than 200.
				try {
					if (op.getHttpStatusCode() == 200) {
						answer.onAnswer(new JSONObject(op.getResponseString()));
						// Runs after the callback has added all rows, so the list redraws once per
						// answer.
						adapter.notifyDataSetChanged();
						return;
					}
				} catch (Exception e) {
				}
				onError(op);
			}

			@Override
			public void onError(NetworkOperation op) {
				new AlertDialog.Builder(TextMessageUser.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.error)
				.setMessage(R.string.login_error_network_description)
				.setNegativeButton(R.string.ok, null)
				.show();
			}
		});
		NetworkEngine.getInstance().enqueueOperation(operation);
	}

	/**
	 * Callback for request; onAnswer may throw, and request turns any exception into the error
	 * dialog.
	 */
	abstract static class Answer {
		abstract void onAnswer(JSONObject jObject) throws Exception;
	}

	static String shownDate(String datetime) throws Exception {
		// Reformats "yyyy-MM-dd HH:mm:ss" into "dd/MM/yyyy HH:mm", dropping the seconds; text in
		// any other format throws a ParseException to the caller.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(datetime));
	}

	/** Opens the profile of the user who wrote the message (MessagesAdapter, on their photo). */
	void openActivity(Message message) {
		// The profile gets the conversation's "name" extra, and the message's user_id as "userid".
		Intent myIntent = new Intent(getBaseContext(), ProfileActivity.class);
		myIntent.putExtra("name", getIntent().getStringExtra("name"));
		myIntent.putExtra("userid", message.user_id);
		startActivity(myIntent);
	}

	/**
	 * Overloads Activity.setTitle so that a String title goes to the custom action-bar view.
	 */
	void setTitle(String title) {
		titleView.setText(title);
	}
}
