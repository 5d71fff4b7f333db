/*
 * Loads a guest list from the GuestList endpoint, sorted newest first, into a UsersAdapter and
 * opens ProfileActivity when a row is tapped. onCreateView builds the list and queues one HTTP
 * request. The completion callback parses every entry except the signed-in user's own into a local
 * list, sorts it by the displayed guest time and hands it to the adapter in one call. Unlike the
 * other list screens, rows are gathered before display so they can be ordered.
 */
package com.dorbelio.amoresparaiso;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sogeti.droidnetworking.NetworkEngine;
import com.sogeti.droidnetworking.NetworkOperation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestsFragment extends SherlockFragment {

	private ProgressDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.guestsactivity, container, false);
		
		loadingDialog = new ProgressDialog(this.getActivity());
	    loadingDialog.setMessage(getResources().getString(R.string.loading));
	    loadingDialog.setCancelable(false);
		
		final ListView lv = (ListView) view.findViewById(R.id.listView1);

		// The adapter starts empty; rows arrive only through the network callback.
		final UsersAdapter adapter = new UsersAdapter(this.getActivity().getBaseContext(), R.layout.user_row);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				User c = adapter.getItem(position);
				Intent myIntent = new Intent(GuestsFragment.this.getActivity().getBaseContext(), ProfileActivity.class);
				myIntent.putExtra("name", c.author);
				myIntent.putExtra("userid", c.id);

				GuestsFragment.this.getActivity().startActivity(myIntent);
			}
		});
		
		// The language value follows the host prefix with no separator added; identifier and uid
		// go in unencoded as id and hash.
		final String url = "http://datingsite." + APApplication.getInstance().language + "export/application/GuestList.php?id="
	              + APApplication.getInstance().identifier + "&hash=" + APApplication.getInstance().uid;
		
		NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString(url);
	    operation.setListener(new NetworkOperation.OperationListener() {

	      @Override
	      public void onCompletion(NetworkOperation operation) {

	        int status = operation.getHttpStatusCode();
	        
	        try {
	        	// Any non-200 status falls through with no rows and no message.
	        	if (status == 200) {

		            final String response = operation.getResponseString();

		            JSONObject jObject = new JSONObject(response);
		            // Collected here instead of going straight into the adapter, so the whole set
		            // can be sorted before it is shown.
		            final ArrayList<User> users = new ArrayList<User>();
		            
		            Iterator<?> iter = jObject.keys();
		            while (iter.hasNext()) {
		              String key = (String) iter.next();
		              
		              // Skips the entry keyed by the signed-in identifier, compared ignoring case,
		              // so the user is never listed as their own guest.
		              if (!key.equalsIgnoreCase(APApplication.getInstance().identifier)) {
		            	  
			              JSONObject object = jObject.optJSONObject(key);
			              JSONObject user_info = object.optJSONObject("user_info");
		
			              JSONObject info = object.optJSONObject("info");
		
			              String name = info.optString("nickname");
			              String photo = APApplication.firstPhoto(info.optJSONObject("photo"));
			              // The shown time comes from GuestTme in user_info, not from the profile
			              // update time the friend and interlocutor lists use.
			              String time = user_info.optString("GuestTme");
			              boolean online = Boolean.parseBoolean(user_info.optString("online"));
			              boolean real = Boolean.parseBoolean(user_info.optString("real"));
			              boolean friend = Boolean.parseBoolean(user_info.optString("friend"));
			              boolean favorit = Boolean.parseBoolean(user_info.optString("favorite"));
	
			              // Keys must be decimal integers; the id also builds the photo URL.
			              int userid = Integer.parseInt(key);
	
			              String status_ = user_info.optString("status");
	
			              Date date = null;
	
			              try {
			                  date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time);
			              } catch (ParseException e) {
			                e.printStackTrace();
			              }
	
			              // A failed parse leaves date null; any exception from formatting it is
			              // caught, leaving an empty date string, which the sort below then cannot
			              // parse.
			              String newdate = "";
			              try {
			                newdate = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(date);
			              } catch (Exception exc) {
			              }
	
			              User user = new User(name, newdate, status_, "http://datingsite.example/upload/users/" + userid
			                  + "/photo/132_137/" + photo, real, userid,online,friend,favorit);
			              
			              users.add(user);

		              }

		              
		            }
		            
		            // The sort parses the displayed strings back with the pattern they were
		            // formatted in, so the order is exact only to the minute.
		            final SimpleDateFormat shown = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
		            Collections.sort(users,new Comparator<User>() {

					@Override
					public int compare(User o1, User o2) {
						try {
							// Comparing o2 to o1 gives descending order, latest visit first. A
							// string that fails to parse, such as an empty date, makes the pair
							// compare as equal.
							return shown.parse(o2.date).compareTo(shown.parse(o1.date));
						} catch (ParseException e) {
							return 0;
						}
					}
				});
		            
		            // If a JSONException is thrown part way through the loop, this call is skipped
		            // and no rows are shown at all.
		            adapter.addAll(users);
		            
		            adapter.notifyDataSetChanged();
		            
	        	}
	            
	          } catch (JSONException e) {
	        	  
	          }

	      }

	      // A network error leaves the list empty and shows no message.
	      @Override
	      public void onError(NetworkOperation operation) {
	    	  
	      }

	    });
	    
	    NetworkEngine.getInstance().enqueueOperation(operation);
		
		return view;
	}
}
