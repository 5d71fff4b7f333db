/*
 * Shows a member's profile, or the user's own: onCreate wires the action bar, the action buttons
 * and the two tabs, then enqueues one profile request. That request's completion callback fills
 * the header views, the info list adapter and the photo grid adapter. The friendship and favorite
 * buttons each send their own request and confirm success in a dialog. The shared loadingDialog is
 * shown before every request and dismissed in both the completion and error callbacks. The profile
 * callback also fills three parallel photo lists and the online and photoString fields, which grid
 * clicks and the messaging button hand to other activities.
 */
package com.dorbelio.amoresparaiso;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sogeti.droidnetworking.NetworkEngine;
import com.sogeti.droidnetworking.NetworkOperation;
import com.sogeti.droidnetworking.NetworkOperation.OperationListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends SherlockActivity {	
	TextView titleView;
	/**
	 * Id of the profile being shown; when it equals the logged-in identifier, the profile request
	 * leaves out linkid.
	 */
	protected int user_id;
	private ProgressDialog loadingDialog;
	PhotoGridItemAdapter photosAdapter;
	ProfileInfoAdapter listViewAdapter;
	/**
	 * photosArray, photosIds and photosLikes are parallel: the photo loop appends to all three and
	 * to the grid adapter together, so index i in each list matches grid position i.
	 */
	ArrayList<String> photosArray;
	ArrayList<String> photosIds;
	ArrayList<String> photosLikes;
	/**
	 * Set by the profile callback; until that reply arrives, the messaging button passes null here
	 * and false for online.
	 */
	String photoString;
	boolean online;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profileactivity);

		final ActionBar bar = getSupportActionBar();
		// A transparent icon hides the app icon, and DISPLAY_SHOW_CUSTOM on its own shows only the
		// inflated back-button bar.
		bar.setIcon(new ColorDrawable(getResources().getColor(
				android.R.color.transparent)));
		View customActionBar = getLayoutInflater().inflate(
				R.layout.custom_actionbar_back, new LinearLayout(this), false);
		bar.setCustomView(customActionBar);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// Must be assigned before the setTitle call below, which writes into this view.
		titleView = (TextView) customActionBar.findViewById(R.id.n_title);

		Button b = (Button) customActionBar.findViewById(R.id.n_back_button);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Resolves to the String overload declared in this class, so the name goes into the custom
		// action bar view.
		setTitle(getIntent().getStringExtra("name"));
		// Without a "userid" extra the user's own identifier is used, so the screen then shows the
		// user's own profile; parseInt throws if identifier is not numeric.
		user_id = getIntent().getIntExtra("userid", Integer.parseInt(APApplication.getInstance().identifier));
		
		loadingDialog = new ProgressDialog(ProfileActivity.this);
		loadingDialog.setMessage(getResources().getString(R.string.loading));
		// Not cancelable, so the dialog stays up until a callback dismisses it.
		loadingDialog.setCancelable(false);
	

		final ImageView pictire = (ImageView) findViewById(R.id.picture);
		final TextView name = (TextView) findViewById(R.id.name);
		final TextView last_seen = (TextView) findViewById(R.id.last_seen);
		final TextView age_location = (TextView) findViewById(R.id.age_location);
		final TextView mood = (TextView) findViewById(R.id.mood);
		
		final Button about = (Button) findViewById(R.id.button1);
		
		final Button photos = (Button) findViewById(R.id.button2);

		final ImageButton messages = (ImageButton) findViewById(R.id.messaging);
		
		final ImageButton friendship = (ImageButton) findViewById(R.id.friendship);
		final ImageButton favorits = (ImageButton) findViewById(R.id.favorits);

		
		friendship.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the user's identifier, uid as hash and the shown profile's id as linkid.
				String url = "http://lovesite."+APApplication.getInstance().language+"export/application/AddFriend.php?id="+APApplication.getInstance().identifier+"&hash="+APApplication.getInstance().uid+"&linkid="+user_id;	
				loadingDialog.show();
				NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString(url);
				operation.setListener(new OperationListener() {
					@Override
					public void onCompletion(NetworkOperation completedOperation) {
						// Only a 200 reply with a positive status shows the confirmation; other
						// codes, a status of 0 or missing, or unparsable JSON close the spinner
						// with no message.
						if(completedOperation.getHttpStatusCode() ==  200) {
							try {
								String response = completedOperation.getResponseString();
								JSONObject root = new JSONObject(response);
								int status = root.optInt("status", 0);
								if(status > 0) {
									AlertDialog.Builder dialog = new AlertDialog.Builder(ProfileActivity.this);
					        		dialog.setMessage(R.string.friendship_request).setNegativeButton(R.string.ok, null).show();
								}
							} catch (JSONException e) {
								
							}
						}
						// Sits after both branches so the spinner closes whatever the reply was.
						loadingDialog.dismiss();
					}
					
					@Override
					public void onError(NetworkOperation completedOperation) {
						loadingDialog.dismiss();
					}
				});
								
				NetworkEngine.getInstance().enqueueOperation(operation);
			}
		});
		
		favorits.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the friendship request, with its own endpoint and confirmation
				// text.
				String url = "http://lovesite."+APApplication.getInstance().language+"export/application/AddFavorit.php?id="+APApplication.getInstance().identifier+"&hash="+APApplication.getInstance().uid+"&linkid="+user_id;	
				loadingDialog.show();
				NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString(url);
				operation.setListener(new OperationListener() {
					@Override
					public void onCompletion(NetworkOperation completedOperation) {
						if(completedOperation.getHttpStatusCode() ==  200) {
							try {
								String response = completedOperation.getResponseString();
								JSONObject root = new JSONObject(response);
								int status = root.optInt("status", 0);
								if(status > 0) {
									AlertDialog.Builder dialog = new AlertDialog.Builder(ProfileActivity.this);
					        		dialog.setMessage(R.string.favorits_request).setNegativeButton(R.string.ok, null).show();
								}
							} catch (JSONException e) {
								
							}
						}
						loadingDialog.dismiss();
					}
					
					@Override
					public void onError(NetworkOperation completedOperation) {
						loadingDialog.dismiss();
					}
				});
								
				NetworkEngine.getInstance().enqueueOperation(operation);
			}
		});
	
		final GridView gridView = (GridView) findViewById(R.id.gridView);
		final ListView listView = (ListView) findViewById(R.id.listView1);
		
		messages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the name as the header currently shows it, along with the online flag and
				// photo URL the profile callback stored.
				Intent myIntent = new Intent(getBaseContext(),
		                TextMessageUser.class);
				myIntent.putExtra("name", name.getText().toString());
				myIntent.putExtra("online", online);
				myIntent.putExtra("photo", photoString);
				myIntent.putExtra("user_id", user_id);
		        startActivity(myIntent);
			}
		});
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				about.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.profile_tab_a));
				photos.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.profile_tab_i));
				
				// INVISIBLE keeps the hidden view's layout space, so switching tabs does not
				// reflow the screen.
				listView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.INVISIBLE);
			}
		});

		// Mirror of the about tab: swaps the active and inactive tab drawables and shows the grid
		// instead of the list.
		photos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				about.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.profile_tab_i));
				photos.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.profile_tab_a));
				
				listView.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.VISIBLE);		
			}
		});
	
		photosAdapter = new PhotoGridItemAdapter(this, R.layout.photo_grid_item, new ArrayList<PhotoGridImage>());
		gridView.setAdapter(photosAdapter);
		
		listViewAdapter = new ProfileInfoAdapter(this, R.layout.profile_info_row, new ArrayList<ProfileRow>());
		listView.setAdapter(listViewAdapter);
		
		photosArray = new ArrayList<String>();
		photosIds = new ArrayList<String>();
		photosLikes = new ArrayList<String>();
		
		// Copies the parallel lists to arrays and passes the clicked position as start; this
		// relies on the grid adapter and the three lists sharing indexes.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	Intent myIntent = new Intent(getBaseContext(),
	                    GalleryActivity.class);

	        	String[] pa = new String[photosArray.size()];
				pa = photosArray.toArray(pa);
				
				String[] ids = new String[photosIds.size()];
				ids = photosIds.toArray(ids);
				
				String[] likes = new String[photosLikes.size()];
				likes = photosLikes.toArray(likes);
	        
				myIntent.putExtra("object", pa);
				myIntent.putExtra("ids", ids);
				myIntent.putExtra("likes", likes);
	        	myIntent.putExtra("start", position);
	        	startActivity(myIntent);
	            
	        }
	    });
	
		String url = "";
		
		// For the user's own profile no linkid is sent; otherwise linkid selects the other member.
		if(Integer.parseInt(APApplication.getInstance().identifier) == user_id) {
			url = "http://lovesite."+APApplication.getInstance().language+"export/application/myprofile.php?id="+APApplication.getInstance().identifier+"&hash="+APApplication.getInstance().uid;		
		}else{
			url = "http://lovesite."+APApplication.getInstance().language+"export/application/myprofile.php?id="+APApplication.getInstance().identifier+"&hash="+APApplication.getInstance().uid+"&linkid="+user_id;		
		}
		
		// Shown before enqueueing; onCompletion or onError dismisses it.
		loadingDialog.show();
		NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString(url);
		operation.setListener(new OperationListener() {
			@Override
			public void onCompletion(NetworkOperation completedOperation) {
				int status = completedOperation.getHttpStatusCode();
				if (status == 200) {
					try {
						String response = completedOperation.getResponseString();
						JSONObject jObject = new JSONObject(response);
						JSONObject user_info = jObject.optJSONObject("user_info");
						JSONObject info = jObject.optJSONObject("info");

						// parseBoolean gives true only for the text "true", ignoring case; any
						// other value, including "1", gives false.
						online = Boolean.parseBoolean(user_info.optString("online"));
						String nickname = info.optString("nickname");
						name.setText(nickname);
						
						String birthday = user_info.optString("birthReg");
					    // A non-empty changeInform birthday overrides birthReg.
					    if(info.optJSONObject("changeInform").optString("birthday").length() > 0){
					    	birthday = info.optJSONObject("changeInform").optString("birthday");
					    }
					    // Expects year, month and day separated by hyphens, giving index 0 for the
					    // year, 1 for the month and 2 for the day.
					    String date[] = birthday.split("-");
					    // the birthday month is 1-based, Calendar months are 0-based
					    String age_result = getAge(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]))+" "+getResources().getString(R.string.years);
					    // Builds "<age> <years>,<country>,<city>", where a non-empty changed
					    // country name replaces countryREG.
					    if(info.optJSONObject("changeInform").optString("countryChangeName").length() > 0){
					    	age_result = age_result + ","+info.optJSONObject("changeInform").optString("countryChangeName");
					    }else{
					    	age_result = age_result + ","+info.optString("countryREG");
					    }
					    age_result = age_result + ","+info.optString("cityREG");
					    age_location.setText(age_result);

					    // An empty status shows "..." so the mood line is never blank.
					    if(user_info.optString("status").length() > 0){
					    	mood.setText(user_info.optString("status"));
						}else{
							mood.setText("...");
						}
						
						last_seen.setText(info.optJSONObject("changeInform").optString("time_last_update"));
					
						// The same 300_315 URL is shown in the header and kept in photoString for
						// the messaging screen.
						String photo = APApplication.firstPhoto(info.optJSONObject("mainphoto"));
					    ImageLoader.getInstance().displayImage("http://lovesite.example/upload/users/"+user_id+"/photo/300_315/"+photo, pictire);
					    photoString = "http://lovesite.example/upload/users/"+user_id+"/photo/300_315/"+photo;
					    
					    // A friend flag of "1" selects the active icon; any other value, including
					    // a missing key, selects the inactive one. The favorit flag below follows
					    // the same rule.
					    if(user_info.optString("friend").equalsIgnoreCase("1")) {
								friendship.setImageResource(R.drawable.handshake_in_circle_ac);
						}else{
								friendship.setImageResource(R.drawable.handshake_in_circle);
						}
					   
					    if(user_info.optString("favorit").equalsIgnoreCase("1")) {
							favorits.setImageResource(R.drawable.heart_in_circle_ac);
					    }else{
							favorits.setImageResource(R.drawable.heart_in_circle);
					    }
					    
					    JSONObject formInf = info.optJSONObject("formInf");
					    
					    // The fpartner, sign and ledge rows are added first, in that fixed order.
					    // The loop below adds the remaining entries in key order and skips these
					    // three names, compared ignoring case, so none appears twice.
					    JSONObject fpartner = formInf.optJSONObject("fpartner");
					    if(fpartner != null) {
						     ProfileRow row = new ProfileRow();
						     row.left = fpartner.optString("nameB"); row.right = fpartner.optString("infB");
						     listViewAdapter.add(row);
				    	}
				    	
				    	JSONObject sign = formInf.optJSONObject("sign");
				    	if(sign != null) {
				     		ProfileRow row = new ProfileRow();
				     		row.left = sign.optString("nameB"); row.right = sign.optString("infB");
				     		listViewAdapter.add(row);
				    	}
				    	
				    	JSONObject ledge = formInf.optJSONObject("ledge");
				    	if(ledge != null) {
				     		ProfileRow row = new ProfileRow();
				     		row.left = ledge.optString("nameB"); row.right = ledge.optString("infB");
				     		listViewAdapter.add(row);
				    	}
				    	 
				    	Iterator<?> keys = formInf.keys();
					    while( keys.hasNext() ) {
					    	String key = (String)keys.next();
					    	if(key.equalsIgnoreCase("ledge")) {} else if(key.equalsIgnoreCase("sign")) {} else if(key.equalsIgnoreCase("fpartner")) {
					    		
					    	}else{
					    		// getJSONObject throws JSONException if an entry is not an object;
					    		// that jumps to the catch below and skips the rest of the parse,
					    		// including all photos.
					    		JSONObject value = formInf.getJSONObject(key);
					    		ProfileRow row = new ProfileRow();
				     			row.left = value.optString("nameB"); row.right = value.optString("infB");
				     			listViewAdapter.add(row);
					    	}
					    }
					    
					    listViewAdapter.notifyDataSetChanged();	    
					   
					    
				        // A missing photo object becomes an empty one, so the loop runs zero
				        // times; whenever a key exists, the repeated optJSONObject lookup inside
				        // the loop is non-null.
				        Iterator<?> photos = (info.optJSONObject("photo") != null ? info.optJSONObject("photo") : new JSONObject()).keys();
					    while( photos.hasNext() ) {
					    	String key = (String)photos.next();
					    	JSONObject value = info.optJSONObject("photo").getJSONObject(key);
					    	String src = value.optString("src");
					    	// The text after the last dot is taken as the extension, and photos
					    	// whose extension has 5 or more characters are skipped; e.g. "a.jpg"
					    	// gives "jpg" (3 characters) and is kept. A src with no dot is its own
					    	// extension, so it is kept only if it is shorter than 5 characters.
					    	String[] filenameArray = src.split("\\.");
					    	String extension = filenameArray[filenameArray.length - 1];
					    	if(extension != null) {
					    		if(extension.length() < 5) {
					   
					    		} else {
					    			continue;
					    		}
					    	} else {
					    		continue;
					    	}
					    	String likes = value.optString("Likes");
					    	String comments = value.optString("Comments");

					    	// The grid gets the 132_137 size with the raw likes text, while the
					    	// gallery lists get the original size and "0" in place of empty likes.
					    	photosAdapter.add(new PhotoGridImage(likes, comments, "http://lovesite.example/upload/users/"+user_id+"/photo/132_137/"+src, key));
					    
			        		photosArray.add("http://lovesite.example/upload/users/"+user_id+"/photo/original/"+src);
							photosLikes.add(likes.length() > 0 ? likes : "0");
							photosIds.add(key);
							
			        	}
					    photosAdapter.notifyDataSetChanged();
					    
					} catch (JSONException e) {
					}

				}
				// Closes the spinner after success, a non-200 code or a JSON parse error.
				loadingDialog.dismiss();
			}
			
			@Override
			public void onError(NetworkOperation completedOperation) {
				loadingDialog.dismiss();
			}
		});
		
		NetworkEngine.getInstance().enqueueOperation(operation);
		
		// The about tab is visible at start, matching its tab being the first shown.
		listView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.INVISIBLE);
	}
	
        /**
         * Returns the completed years between the given date and today, with month 0-based as in
         * Calendar. It reads today's year, month and day first, then reuses the same calendar for
         * the birth date. It subtracts the years and takes one off when today's month and day fall
         * before the birth month and day; e.g. birth month 5, day 20 with today at month 5, day 10
         * gives the year difference minus one. The lenient calendar rolls out-of-range values
         * over, and a future birth date throws IllegalArgumentException.
         */
        public int getAge (int year, int month, int day) {
        GregorianCalendar cal = new GregorianCalendar();
        int y, m, d, a;

        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(year, month, day);
        a = y - cal.get(Calendar.YEAR);
        if ((m < cal.get(Calendar.MONTH)) || ((m == cal.get(Calendar.MONTH)) && (d < cal.get(Calendar.DAY_OF_MONTH)))) {
            --a;
        }
        if(a < 0)
            throw new IllegalArgumentException("Age < 0");
        return a;
    }
	
	/**
	 * Writes to the custom action bar title; onCreate assigns titleView before the first call.
	 */
	void setTitle(String title) {
		titleView.setText(title);
	}
	
	/**
	 * One label and value pair for the info list: left comes from nameB, right from infB.
	 */
	public class ProfileRow {
		String left;
		String right;
	}
	
	/**
	 * Renders ProfileRow items into profile_info_row views, reusing recycled rows.
	 */
	public class ProfileInfoAdapter extends ArrayAdapter<ProfileRow> {

	    private Context context; 

	    public ProfileInfoAdapter(Context context, int textViewResourceId) {
	        super(context, textViewResourceId);
	        this.context = context;
	    }
	    
	    public ProfileInfoAdapter(Context context, int resource, List<ProfileRow> items) {
	        super(context, resource, items);
	        this.context = context;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {            
	    	ViewHolder holder;
	    	View v = convertView;                
	         // A row is inflated only when no recycled view is given; its two TextViews are looked
	         // up once and stored as the tag, so recycled rows skip findViewById.
	         if (v == null) {
	        	 LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	 // Inflating with a null parent drops the row root's layout parameters.
	        	 v = vi.inflate(R.layout.profile_info_row, null);
	        	 holder = new ViewHolder();
		            
	        	 holder.left = (TextView) v.findViewById(R.id.textView1);
	             holder.right = (TextView) v.findViewById(R.id.textView2);
		       
	             v.setTag(holder);
	         }else{
	             holder = (ViewHolder) v.getTag();
	         }

	         ProfileRow p = getItem(position);
	         // A null item leaves a recycled row showing its previous text.
	         if(p != null) {
		        holder.left.setText(p.left);
		        holder.right.setText(p.right);
	         }
	         return v;
	    }
	    
	    public class ViewHolder {
	        TextView left, right;
	    }
	}
}
