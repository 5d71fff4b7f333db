/*
 * Shows the users listed by the server's fans endpoint for the current user. A non-cancelable
 * loading dialog blocks the screen until the request ends. The listener parses entries keyed by
 * user id into User rows of a UsersAdapter, and tapping a row opens ProfileActivity with that
 * user's name and id.
 */
package com.dorbelio.amoresparaiso;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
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

public class FansFragment extends SherlockFragment {
	private ProgressDialog loadingDialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        	
		// main view
    	View view = inflater.inflate(R.layout.fansactivity, container, false);
    	// Created per view; both the error and completion callbacks dismiss it, so it closes
    	// whatever the outcome.
    	loadingDialog = new ProgressDialog(getActivity());
    	loadingDialog.setMessage(getResources().getString(R.string.loading));
    	loadingDialog.setCancelable(false);
        loadingDialog.show();
		// Get ListView object from xml
	    final ListView lv = (ListView) view.findViewById(R.id.listView1);
	    final UsersAdapter adapter = new UsersAdapter(getActivity().getBaseContext(), R.layout.user_row);
	    // The adapter and click listener are attached before the request, so rows appear when
	    // notifyDataSetChanged runs in the callback.
	    lv.setAdapter(adapter);
	    lv.setOnItemClickListener(new OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            User c = adapter.getItem(position);
	            Intent myIntent = new Intent(getActivity().getBaseContext(), ProfileActivity.class);
	    	    myIntent.putExtra("name", c.author);
	    	    myIntent.putExtra("userid", c.id);
	    	    getActivity().startActivity(myIntent);
	        }
	    });
	    // Needs language, identifier and uid in APApplication to be set.
	    String url = "http://datingsite.example/"+APApplication.getInstance().language+"export/application/FansList.php?id="+APApplication.getInstance().identifier+"&hash=" + APApplication.getInstance().uid;
		final NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString(url);
		operation.setListener(new OperationListener() {
			public void onError(NetworkOperation operation) {
            
				loadingDialog.dismiss();
			}
			public void onCompletion(NetworkOperation operation) {
				int status = operation.getHttpStatusCode();
				// A status other than 200 adds no rows but still reaches the dismiss below.
				if(status == 200){
					try{
						String response = operation.getResponseString();
						JSONObject jObject = new JSONObject(response);
						
						Iterator<?> iter = jObject.keys();
						while(iter.hasNext()){
							
							String key = (String)iter.next(); 
							
					    	JSONObject object = jObject.optJSONObject(key);
					    	
					    	JSONObject user_info = object.optJSONObject("user_info");
					    	JSONObject info = object.optJSONObject("info");
					    	
					    	
					    	String name = info.optString("nickname");
					    	String photo = APApplication.firstPhoto(info.optJSONObject("photo"));
					    	// Each entry is expected to carry a changeInform object holding
					    	// time_last_update.
					    	String time = info.optJSONObject("changeInform").optString("time_last_update");
					    
					    	// Flags arrive as strings; only true, in any case, maps to true.
					    	boolean online = Boolean.parseBoolean(user_info.optString("online"));
					    	boolean real = Boolean.parseBoolean(user_info.optString("real"));
					    	boolean friend = Boolean.parseBoolean(user_info.optString("friend"));
					    	boolean favorit = Boolean.parseBoolean(user_info.optString("favorite"));
					    	// The top-level key itself is the user id.
					    	int userid = Integer.parseInt(key);
					    	String status_ = user_info.optString("status");
					    	Date date = null;
					    	
					    	// If parsing fails, date stays null, the format below throws, and the
					    	// row shows an empty date.
					    	try {
								 date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time);
							} catch (ParseException e) {
								e.printStackTrace();
							}
					    	
							String newdate = "";
							try{
								newdate =  new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(date);
							}catch(Exception e){
									
							}
					    	
					    	
							// The photo URL is the user's upload folder plus the first photo's
							// src, or just the folder when the user has none.
							User c = new User(name,newdate,status_,"http://datingsite.example/upload/users/"+userid+"/photo/132_137/"+photo, real, userid, online, friend, favorit);
							adapter.add(c);
						}
					}catch(JSONException e){
						
					}
					
					// Also reached after a JSONException, keeping the rows added before it.
					adapter.notifyDataSetChanged();
				}
				// Dismisses on every completion, not only on status 200.
				loadingDialog.dismiss();
				
			}
		});
		
		NetworkEngine.getInstance().enqueueOperation(operation);
	

		return view;
    }
}
