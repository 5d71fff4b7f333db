/*
 * Shows the users behind one notification category, chosen by comparing the "name" extra with the
 * localized category titles. The category maps to a notice value that is sent in one network
 * request. Each entry of the JSON answer becomes a NotificationRow appended to the list that the
 * inner NotificationsAdapter reads from. The adapter shows an accept button only for the
 * friendship category and sends a friend request when it is pressed, reusing the activity's
 * progress dialog. Tapping a row opens ProfileActivity for that user.
 */
package com.dorbelio.amoresparaiso;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sogeti.droidnetworking.NetworkEngine;
import com.sogeti.droidnetworking.NetworkOperation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsDetailActivity extends SherlockActivity {
	
	/**
	 * One non-cancelable dialog is shared by the initial load and by every accept request.
	 */
	ProgressDialog loadingDialog;
	TextView titleView;
	
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.notificationsdetailactivity);
	    
	    loadingDialog = new ProgressDialog(this);
	    loadingDialog.setMessage(getResources().getString(R.string.loading));
	    loadingDialog.setCancelable(false);
	    
	    ActionBar bar = getSupportActionBar();
	    bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	    
	    // The custom action bar view replaces the standard title; its back button just finishes
	    // the activity.
	    View customActionBar = getLayoutInflater().inflate(R.layout.custom_actionbar_back, new LinearLayout(this), false);
	    bar.setCustomView(customActionBar);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		titleView = (TextView)customActionBar.findViewById(R.id.n_title);
		
		  Button b = (Button)customActionBar.findViewById(R.id.n_back_button);
		    b.setOnClickListener(new View.OnClickListener() {

				@Override
			
				public void onClick(View v) {
					finish();
				}
				
			});
	    
	    // This must run after titleView is looked up, since this setTitle writes into that view.
	    setTitle(getIntent().getStringExtra("name"));
	    
	    // This list is the adapter's backing store; the network callback appends to it and then
	    // notifies the adapter.
	    final ArrayList<NotificationRow> notifications = new ArrayList<NotificationRow>();
	    ListView listView = (ListView) findViewById(R.id.listView1);
	    final NotificationsAdapter adapter = new NotificationsAdapter(this, R.layout.notifications_detail_row, notifications);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long arg3) {
				view.setSelected(true);
				NotificationRow row = adapter.getItem(position);
				Intent myIntent = new Intent(getBaseContext(),ProfileActivity.class);
				myIntent.putExtra("name", row.name);
				myIntent.putExtra("userid", row.user_id);
				startActivity(myIntent);
			}
		});
	    
	    // Matching is case-insensitive against the localized titles. A name that matches none of
	    // them leaves s null, so no request is made and the list stays empty.
	    String s = null;
	    if(getIntent().getStringExtra("name").equalsIgnoreCase(getResources().getString(R.string.travelers))){
	    	s = "companion";
	    }else
	    if(getIntent().getStringExtra("name").equalsIgnoreCase(getResources().getString(R.string.dating))){
	    	s = "appointment";
	    }else
	    if(getIntent().getStringExtra("name").equalsIgnoreCase(getResources().getString(R.string.friendship))){
	    	s = "InvToFriends";
	    }else
	    if(getIntent().getStringExtra("name").equalsIgnoreCase(getResources().getString(R.string.comments))){
	    	s = "comments";
	    }

	    // Both callbacks of the request dismiss the dialog shown here.
	    if(s!=null){
	    	
	    	loadingDialog.show();
	    	
	    	
	    	String url = "http://datingsite."+APApplication.getInstance().language+"export/application/GetNotice.php?id="+APApplication.getInstance().identifier+"&hash="+APApplication.getInstance().uid+"&notice="+s;
	    	NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString(url);
	    	operation.setListener(new NetworkOperation.OperationListener() {
	    	@Override
	    	public void onCompletion(NetworkOperation op) {
	    		int status = op.getHttpStatusCode();
	    		if(status==200){
	    			try {
	    				String response = op.getResponseString();
	    				 JSONObject jObject = new JSONObject(response);
	    				 
	    				 // Each key of the answer is a user id whose object holds user_info (the
	    				 // real flag and status) and info (nickname, photo and
	    				 // changeInform.time_last_update).
	    				 for (@SuppressWarnings("unchecked")
	    				Iterator<String> iter = jObject.keys(); iter.hasNext();) {
	    					 String key = iter.next();
	    					 JSONObject object = jObject.optJSONObject(key);
	    					 JSONObject user_info = object.optJSONObject("user_info");
	    					 JSONObject info = object.optJSONObject("info");
	    					 String name = info.optString("nickname");
	    					 String photo = APApplication.firstPhoto(info.optJSONObject("photo"));
	    					 String time = info.optJSONObject("changeInform").optString("time_last_update");
	    					 boolean real = Boolean.parseBoolean(user_info.optString("real"));
	    					 int userid = Integer.parseInt(key);
	    					 String status_ =user_info.optString("status");
	    					 
	    					 // A time that fails to parse leaves date null, and the row then shows
	    					 // an empty date instead of failing.
	    					 Date date = null;
							try {
								date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).parse(time);
							} catch (ParseException e) {
								e.printStackTrace();
							}
		    				 DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.US);
		    				 String newdate = date != null ? formatter.format(date) : "";
	    					 
	    					 NotificationRow t = new NotificationRow();
	    					 t.date = newdate;
	    					 t.name = name;
	    					 // The age field carries the user's status text from user_info.
	    					 t.age = status_;
	    					 
	    					 // The same category matching as above picks the row's description
	    					 // text.
	    					 if(getIntent().getStringExtra("name").equalsIgnoreCase(getResources().getString(R.string.travelers))){
	    						 t.description = getResources().getString(R.string.travelers_search);
	    					 }else
	    					 if(getIntent().getStringExtra("name").equalsIgnoreCase(getResources().getString(R.string.dating))){
	    						 t.description = getResources().getString(R.string.dating_search);
	    					 }else
	    					 if(getIntent().getStringExtra("name").equalsIgnoreCase(getResources().getString(R.string.friendship))){
	    						 t.description = getResources().getString(R.string.friendship_request);
	    					 }else
	    					 if(getIntent().getStringExtra("name").equalsIgnoreCase(getResources().getString(R.string.comments))){
	    						 t.description = getResources().getString(R.string.comments_search);
	    					 }
	    					 t.accept = getResources().getString(R.string.accept);
	    					 t.user_id = userid;
	    					 t.real = real;
	    					 t.photo = "http://datingsite.example/upload/users/"+userid+"/photo/132_137/"+photo;
	    					 
	    					 notifications.add(t);
	    				  }
	    				 // Rows are appended straight to the backing list, so the adapter must be
	    				 // told to redraw.
	    				 adapter.notifyDataSetChanged();               
	    			} catch (JSONException e2) {}	
	    		}
    			loadingDialog.dismiss();
	    	}

	    	@Override
	    	public void onError(NetworkOperation op) {
	    		loadingDialog.dismiss();
	    	}
	    	});
	    	NetworkEngine.getInstance().enqueueOperation(operation);
	    	
	    	
	    	
	    }
	}
	
	/**
	 * Because this takes a String, a call with a String picks it over
	 * Activity.setTitle(CharSequence), and it sets the custom bar's text instead of the window
	 * title.
	 */
	void setTitle(String title_){
		titleView.setText(title_);
	}
	
	
/**
 * This is an inner, non-static class, so getView can read the activity's intent, resources and
 * progress dialog. It keeps its own reference to the same list passed to the super constructor and
 * reads rows from it by position.
 */
public class NotificationsAdapter extends ArrayAdapter<NotificationRow> {
     
	
    Context context; 
    ArrayList<NotificationRow> data = null;
   
    public NotificationsAdapter(Context context, int layoutResourceId, ArrayList<NotificationRow> notifications) {
       super(context, layoutResourceId, notifications);
       
       StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
       StrictMode.setThreadPolicy(policy);
       
       this.context = context;
       this.data = notifications;   
    }

    /**
     * Every row reports type 1, so the theType==1 branches below always run.
     */
    public int getViewTypeCount() {
        return 1;
    }
    
    public int getItemViewType(int position) 
    {
    	return 1;
    }
    
    	@SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
    		View row = convertView;
            NotificationHolder holder = null;
            int theType;
            theType=getItemViewType(position);
            if(row == null)
            {
            	if(theType==1){
            		 // The context is cast to Activity to get its inflater; the adapter is built
            		 // with the activity itself at creation.
            		 LayoutInflater inflater =((Activity) context).getLayoutInflater();
                     row = inflater.inflate(R.layout.notifications_detail_row, parent, false);
                     holder = new NotificationHolder();
                     holder.date = (TextView)row.findViewById(R.id.date);
                     holder.name = (TextView)row.findViewById(R.id.name);
                     holder.age = (TextView)row.findViewById(R.id.age);
                     holder.description = (TextView)row.findViewById(R.id.description);
                     holder.photo = (ImageView)row.findViewById(R.id.photo);
                     holder.real = (ImageView)row.findViewById(R.id.real);
                     holder.accept = (Button)row.findViewById(R.id.accept);
                     holder.decline = (Button)row.findViewById(R.id.decline);
            		 row.setTag(holder);
            	}
            }
            else
            {
                holder = (NotificationHolder)row.getTag();
            }
            // A recycled row reuses the holder from its tag and has its fields, visibilities and
            // listeners rebound below.
            final NotificationRow notification = data.get(position);
            if(theType==1){
	            holder.date.setText(notification.date);
	            holder.age.setText(notification.age);
	            holder.name.setText(notification.name);
	            holder.description.setText(notification.description);
	            holder.real.setVisibility(notification.real ? View.VISIBLE : View.GONE);
	            
	            ImageLoader.getInstance().displayImage(notification.photo, holder.photo);
	            
	            // Both buttons are hidden first, and accept is shown again only for the friendship
	            // category, so a recycled row does not keep a stale visible button.
	            holder.accept.setVisibility(View.GONE);
	            holder.decline.setVisibility(View.GONE);
	            
	            if(getIntent().getStringExtra("name").equalsIgnoreCase(getResources().getString(R.string.friendship))){
	            	holder.accept.setVisibility(View.VISIBLE);
	            }
	            
	            // The listener is replaced on each bind and captures this row's notification, so
	            // the friend request goes to the user shown in the row.
	            holder.accept.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						loadingDialog.show();
						
						// The request sends the current user's identifier and uid, with the row's
						// user id as linkid.
						String url = "http://datingsite."+APApplication.getInstance().language+"export/application/AddFriend.php?id="+APApplication.getInstance().identifier+"&hash="+APApplication.getInstance().uid+"&linkid="+notification.user_id;
				    	NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString(url);
				    	operation.setListener(new NetworkOperation.OperationListener() {
				    	@Override
				    	public void onCompletion(NetworkOperation op) {
				    		int status = op.getHttpStatusCode();
				    		if(status==200){
				    			try {
				    				 String response = op.getResponseString();
				    				 JSONObject jObject = new JSONObject(response);
				    				 // A positive status in the answer shows a confirmation. A
				    				 // missing or non-positive status, a non-200 code or
				    				 // unparseable JSON just closes the dialog.
				    				 if(jObject.optInt("status", 0)>0){
				    					 new AlertDialog.Builder(NotificationsDetailActivity.this)
				    				    .setMessage(R.string.friendship_request)
				    				    .setNegativeButton(R.string.ok, null)
				    				    .show();
				    				 }
				    			} catch (JSONException e2) {}
				    		}
			    			loadingDialog.dismiss();
				    	}

				    	@Override
				    	public void onError(NetworkOperation op) {
				    		loadingDialog.dismiss();
				    	}
				    	});
				    	NetworkEngine.getInstance().enqueueOperation(operation);
					}
				});
	            
	            holder.decline.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Declining only prints the row's id to standard output; no request is
						// sent.
						System.out.println("declined notification: "+notification.id);
					}
				});
            }
            return row;
       }
       
       /**
        * Caches one row's child views and is stored as the row's tag.
        */
       class NotificationHolder
    {
    	TextView date, name, age, description;
    	ImageView photo, real;
    	Button accept, decline;
    }
    }
	
	
	  /**
	   * Plain data for one row: age holds the status text, photo holds the full image address and
	   * accept holds the button label.
	   */
	  public class NotificationRow{
		  boolean real;
		  int user_id;
		  String date,name,photo,age,description, accept, decline;
		  int id;
	  }
}
