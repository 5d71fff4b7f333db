/*
 * Shows the users returned by a search request whose URL arrives in the "search" intent extra.
 * onCreate sets up a custom action bar with a back button and binds an empty UsersAdapter to the
 * list. It then enqueues a network operation whose completion callback turns each JSON entry into
 * a User, adds it to the adapter and dismisses the loading dialog. Tapping a row opens
 * ProfileActivity for that user.
 */
package com.dorbelio.amoresparaiso;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.sogeti.droidnetworking.NetworkEngine;
import com.sogeti.droidnetworking.NetworkOperation;
import com.sogeti.droidnetworking.NetworkOperation.OperationListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends SherlockActivity {

	TextView titleView;
	
	ProgressDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notificationsdetailactivity);

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getResources().getString(R.string.loading));
		// Because the dialog cannot be cancelled, only the dismiss calls in onCompletion and
		// onError close it, so every path through the listener has to reach one of them.
		loadingDialog.setCancelable(false);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		LayoutInflater inflater = getLayoutInflater();
		// A throwaway LinearLayout root with attachToRoot false lets the inflater apply the custom
		// view's layout params without attaching it anywhere.
		View customView = inflater.inflate(R.layout.custom_actionbar_back, new LinearLayout(this), false);
		actionBar.setCustomView(customView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		titleView = (TextView) customView.findViewById(R.id.n_title);
		Button backButton = (Button) customView.findViewById(R.id.n_back_button);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// This is the local setTitle, which writes to titleView, so it must run after titleView is
		// assigned above.
		setTitle(getResources().getString(R.string.search));
		
		final ListView listview = (ListView) findViewById(R.id.listView1);
	    final UsersAdapter adapter = new UsersAdapter(getBaseContext(), R.layout.user_row);
	    listview.setAdapter(adapter);
	    
	    
	    listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				// ProfileActivity receives the display name as "name" and the numeric id as
				// "userid".
				User u = adapter.getItem(i);
				Intent myIntent = new Intent(getBaseContext(), ProfileActivity.class);
				myIntent.putExtra("name", u.author);
				myIntent.putExtra("userid", u.id);
				startActivity(myIntent);
			}
		});

		String url = getIntent().getStringExtra("search");
		
		System.out.println(url);

		loadingDialog.show();
		NetworkOperation op = NetworkEngine.getInstance().createOperationWithURLString(url);
		op.setListener(new OperationListener() {

			@Override
			public void onCompletion(NetworkOperation operation) {
				int code = operation.getHttpStatusCode();
				// Non-200 responses skip parsing entirely and only dismiss the dialog.
				if (code == 200) {
					try {
						String response = operation.getResponseString();
						
						JSONObject jObject = new JSONObject(response);
				        // The response is one object keyed by user id, and each key is later
				        // parsed as that integer id.
				        Iterator<?> iter = jObject.keys();
				        
				        while (iter.hasNext()) {
				        	
				        	String key = (String)iter.next();
				        	JSONObject item = jObject.optJSONObject(key);
				        	
				        	JSONObject user_info = item.optJSONObject("user_info");
				        	JSONObject info = item.optJSONObject("info");
				        	
				        	String name = info.optString("nickname");
				        	
				        	// the photo entry is stored under its first key
				        	String photoString = APApplication.firstPhoto(info.optJSONObject("photo"));
				        	
				        	JSONObject changeInform = info.optJSONObject("changeInform");
				        	String time_last_update = changeInform.optString("time_last_update");
				        	
				        	boolean online = Boolean.parseBoolean(user_info.optString("online"));
				        	boolean real = Boolean.parseBoolean(user_info.optString("real"));
				        	boolean friend = Boolean.parseBoolean(user_info.optString("friend"));
				        	boolean favorit = Boolean.parseBoolean(user_info.optString("favorite"));
				        	
				        	int userid = Integer.parseInt(key);
				        	
				        	String status = user_info.optString("status");
				        	
				        	// Converts the server pattern yyyy-MM-dd HH:mm:ss into day-first
				        	// dd/MM/yyyy HH:mm, which drops the seconds.
				        	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
							Date date = null;
							try {
								date = format.parse(time_last_update);
							} catch (ParseException e) {
								e.printStackTrace();
							}
				        	
				     		// If parsing failed, date stays null, formatting throws, the empty
				     		// catch swallows it and the row shows an empty date.
				     		String newdate = "";
							try {
								newdate = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(date); 
							} catch(Exception e) { }
				        	
				        	// The photo URL combines the user id with the first photo key under a
				        	// fixed 132_137 size folder.
				        	User u = new User(name, newdate, status, "http://datingsite.example/upload/users/"+userid+"/photo/132_137/"+photoString, real, userid, online, friend, favorit);
				        	adapter.add(u);
				        }
					} catch (JSONException e) { }
					adapter.notifyDataSetChanged();
				}
				loadingDialog.dismiss();
			}

			@Override
			public void onError(NetworkOperation operation) {
				loadingDialog.dismiss();
			}
		});
		NetworkEngine.getInstance().enqueueOperation(op);
	}
	
	/**
	 * Overloads Activity.setTitle(CharSequence), so calls with a String argument land here and
	 * change the custom action bar text instead.
	 */
	void setTitle(String t) {
		titleView.setText(t);
	}
	
}
