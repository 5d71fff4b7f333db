/*
 * Builds the signed-in user's own profile screen: one request to myprofile.php fills the header
 * views, the "about" rows in listView and the thumbnails in gridView, all from a single listener.
 * The About and Photos buttons switch tabs by toggling the visibility of the two views, which
 * share the same space. Each photo kept adds one grid item and one entry to each of three parallel
 * lists, so a tapped grid position is also the matching index into all three lists for
 * GalleryActivity. getAge turns the birthday into completed years. Each request shows the
 * non-cancelable loadingDialog first, and the listener dismisses it on both completion and error.
 */
package com.dorbelio.amoresparaiso;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sogeti.droidnetworking.NetworkEngine;
import com.sogeti.droidnetworking.NetworkOperation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends SherlockFragment {
	/**
	 * Parsed from the app identifier, so it is the viewer's own id; it goes into the upload URLs,
	 * the linkid of both requests and the messaging intent.
	 */
	protected int user_id;
	/**
	 * Original-size photo URLs, kept in the same order as the grid items, photosIds and
	 * photosLikes.
	 */
	ArrayList<String> photosArray;
	PhotoGridItemAdapter photosAdapter;
	private ProgressDialog loadingDialog;
	ArrayList<String> photosIds;
	ArrayList<String> photosLikes;
	ProfileInfoAdapter listViewAdapter;
	/**
	 * Full 300_315 main-photo URL; it stays null until the profile response has been parsed.
	 */
	String photoString;
	/**
	 * False until the response sets it from user_info "online".
	 */
	boolean online;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profileactivity, container, false);
		
		// Integer.parseInt throws NumberFormatException if identifier is not a decimal integer.
		user_id = Integer.parseInt(APApplication.getInstance().identifier);

		loadingDialog=new ProgressDialog(getActivity());
		loadingDialog.setMessage(getResources().getString(R.string.loading));
		// Not cancelable, so only the dismiss calls in the listeners close it.
		loadingDialog.setCancelable(false);
		
		final ImageView pictire = (ImageView) view.findViewById(R.id.picture);
		final TextView name = (TextView) view.findViewById(R.id.name);
		final TextView last_seen = (TextView) view.findViewById(R.id.last_seen);
		final TextView age_location = (TextView) view.findViewById(R.id.age_location);
		final TextView mood = (TextView) view.findViewById(R.id.mood);
		
		final Button about = (Button) view.findViewById(R.id.button1);
		final Button photos = (Button) view.findViewById(R.id.button2);
		
		ImageButton messages = (ImageButton) view.findViewById(R.id.messaging);
		ImageButton friendship = (ImageButton) view.findViewById(R.id.friendship);
		ImageButton favorits = (ImageButton) view.findViewById(R.id.favorits);
		//hide not used buttons
		friendship.setVisibility(View.INVISIBLE);
		favorits.setVisibility(View.INVISIBLE);
		
		friendship.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url="http://lovesite."+APApplication.getInstance().language+"export/application/AddFriend.php?id="+APApplication.getInstance().identifier+"&hash="+APApplication.getInstance().uid+"&linkid="+user_id;
				loadingDialog.show();
				
				NetworkOperation operation=NetworkEngine.getInstance().createOperationWithURLString(url);
				operation.setListener(new NetworkOperation.OperationListener(){
					@Override
					public void onCompletion(NetworkOperation operation) {
						int status=operation.getHttpStatusCode();
						// Any status other than 200 skips parsing, but the dialog below is still
						// dismissed.
						if(status==200)
						{
							try {
								String response=operation.getResponseString();
								JSONObject jObject=new JSONObject(response);
								// optInt falls back to 0 when "status" is missing, so the
								// confirmation only appears for a positive code; JSON errors are
								// swallowed with no message.
								int code=jObject.optInt("status",0);
								
								if(code>0)
								{
									new AlertDialog.Builder(getActivity())
								    .setMessage(R.string.friendship_request)
								    .setNegativeButton(R.string.ok, null)
								    .show();
								}
							} catch (JSONException e) {
							}
						}
						// Reached on every completion path, including non-200 responses and parse
						// failures.
						loadingDialog.dismiss();
					}
					@Override
					public void onError(NetworkOperation operation) {
						loadingDialog.dismiss();
					}
				});
				NetworkEngine.getInstance().enqueueOperation(operation);
			}
		});
		
		// Same request-and-confirm flow as friendship, but it calls AddFavorit.php and shows
		// favorits_request.
		favorits.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url="http://lovesite."+APApplication.getInstance().language+"export/application/AddFavorit.php?id="+APApplication.getInstance().identifier+"&hash="+APApplication.getInstance().uid+"&linkid="+user_id;
				loadingDialog.show();
				
				NetworkOperation operation=NetworkEngine.getInstance().createOperationWithURLString(url);
				operation.setListener(new NetworkOperation.OperationListener(){
					@Override
					public void onCompletion(NetworkOperation operation) {
						int status=operation.getHttpStatusCode();
						if(status==200)
						{
							try {
								String response=operation.getResponseString();
								JSONObject jObject=new JSONObject(response);
								int code=jObject.optInt("status",0);
								
								if(code>0)
								{
									new AlertDialog.Builder(getActivity())
								    .setMessage(R.string.favorits_request)
								    .setNegativeButton(R.string.ok, null)
								    .show();
								}
							} catch (JSONException e) {
							}
						}
						loadingDialog.dismiss();
					}
					@Override
					public void onError(NetworkOperation operation) {
						loadingDialog.dismiss();
					}
				});
				NetworkEngine.getInstance().enqueueOperation(operation);
			}
		});
		
		final GridView gridView = (GridView) view.findViewById(R.id.gridView);
		final ListView listView = (ListView) view.findViewById(R.id.listView1);
		
		messages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The extras are read at tap time, so before the profile loads they carry the
				// layout's initial name text, online false and a null photo.
				Intent myIntent = new Intent(getActivity(), TextMessageUser.class);
				myIntent.putExtra("name", name.getText().toString());
				myIntent.putExtra("online", online);
				myIntent.putExtra("photo", photoString);
				myIntent.putExtra("user_id", user_id);
				startActivity(myIntent);
			}
		});
		messages.setVisibility(View.INVISIBLE);
		about.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The pressed tab gets the active drawable (profile_tab_a) and the other gets the
				// inactive one; only one of listView and gridView is visible at a time.
				about.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_tab_a));
				photos.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_tab_i));
				listView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.INVISIBLE);
			}
		});
		photos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				about.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_tab_i));
				photos.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_tab_a));
				listView.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.VISIBLE);
			}
		});
		
		// Both adapters start empty and are filled from the profile response.
		photosAdapter = new PhotoGridItemAdapter(
				getActivity(), R.layout.photo_grid_item,
				new ArrayList<PhotoGridImage>());
		gridView.setAdapter(photosAdapter);

		listViewAdapter = new ProfileInfoAdapter(getActivity(),
				R.layout.profile_info_row, new ArrayList<ProfileRow>());
		listView.setAdapter(listViewAdapter);

		photosArray = new ArrayList<String>();
		photosIds = new ArrayList<String>();
		photosLikes = new ArrayList<String>();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent myIntent = new Intent(getActivity(), GalleryActivity.class);
				// All three arrays and the start index use the same positions, which holds because
				// each photo is added to the grid and to the three lists together.
				myIntent.putExtra("object", photosArray.toArray(new String[photosArray.size()]));
				myIntent.putExtra("ids", photosIds.toArray(new String[photosIds.size()]));
				myIntent.putExtra("likes", photosLikes.toArray(new String[photosLikes.size()]));
				myIntent.putExtra("start", position);
				startActivity(myIntent);
			}
		});

		String url="http://lovesite."+APApplication.getInstance().language+"export/application/myprofile.php?id="+APApplication.getInstance().identifier+"&hash="+APApplication.getInstance().uid;
		loadingDialog.show();
		
		NetworkOperation operation=NetworkEngine.getInstance().createOperationWithURLString(url);
		operation.setListener(new NetworkOperation.OperationListener(){
			@Override
			public void onCompletion(NetworkOperation operation) {
				int status=operation.getHttpStatusCode();
				if(status==200)
				{
					try {
						String response=operation.getResponseString();
						JSONObject jObject=new JSONObject(response);
						
						JSONObject user_info=jObject.optJSONObject("user_info");
						JSONObject info=jObject.optJSONObject("info");
						// parseBoolean is true only for "true" in any case, so a missing field
						// gives false.
						online=Boolean.parseBoolean(user_info.optString("online"));
						String nickname=info.optString("nickname");
						name.setText(nickname);
						
						String birthday=user_info.optString("birthReg");
						// A non-empty changeInform birthday overrides birthReg.
						if(info.optJSONObject("changeInform").optString("birthday").length()>0)
							birthday=info.optJSONObject("changeInform").optString("birthday");
						
						// Expects year-month-day, e.g. "1990-07-15" splits into 1990, 7, 15, and
						// getAge receives month index 6.
						String date[]=birthday.split("-");
						// the calendar expects a zero-based month
						String age=getAge(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]))+" years";
						// Builds "N years,country,city", taking the country from changeInform when
						// it is set and otherwise from countryREG.
						if(info.optJSONObject("changeInform").optString("countryChangeName").length()>0)
							age+=","+info.optJSONObject("changeInform").optString("countryChangeName");
						else
							age+=","+info.optString("countryREG");
							
						age+=","+info.optString("cityREG");
							
						age_location.setText(age);
						
						
						// An empty status shows "..." instead.
						mood.setText(user_info.optString("status").length()>0?user_info.optString("status"):"...");
						last_seen.setText(info.optJSONObject("changeInform").optString("time_last_update"));
						
						String photo=APApplication.firstPhoto(info.optJSONObject("mainphoto"));
						ImageLoader.getInstance().displayImage("http://lovesite.example/upload/users/"+user_id+"/photo/300_315/"+photo, pictire);
						photoString = "http://lovesite.example/upload/users/"+user_id+"/photo/300_315/"+photo;
						JSONObject formInf=info.optJSONObject("formInf");
						
						// fpartner, sign and ledge are added first and in that fixed order; the
						// loop below adds the other keys in iterator order and skips those three
						// case-insensitively, so no row appears twice.
						JSONObject fpartner=formInf.optJSONObject("fpartner");
						if(fpartner!=null)
						{
							ProfileRow row=new ProfileRow();
							row.left=fpartner.optString("nameB");
							row.right=fpartner.optString("infB");
							listViewAdapter.add(row);
						}
						
						JSONObject sign=formInf.optJSONObject("sign");
						if(sign!=null)
						{
							ProfileRow row=new ProfileRow();
							row.left=sign.optString("nameB");
							row.right=sign.optString("infB");
							listViewAdapter.add(row);
						}
						
						JSONObject ledge=formInf.optJSONObject("ledge");
						if(ledge!=null)
						{
							ProfileRow row=new ProfileRow();
							row.left=ledge.optString("nameB");
							row.right=ledge.optString("infB");
							listViewAdapter.add(row);
						}
						
						@SuppressWarnings("rawtypes")
						Iterator keys=formInf.keys();
						while(keys.hasNext())
						{
							String key=(String)keys.next();
							if(!key.equalsIgnoreCase("ledge") && !key.equalsIgnoreCase("sign") && !key.equalsIgnoreCase("fpartner"))
							{
								// getJSONObject throws JSONException if a value is not an object,
								// which jumps to the catch and skips the whole photo section.
								JSONObject value=formInf.getJSONObject(key);
								
								ProfileRow row=new ProfileRow();
								row.left=value.optString("nameB");
								row.right=value.optString("infB");
								listViewAdapter.add(row);
							}
						}
						listViewAdapter.notifyDataSetChanged();
						
						@SuppressWarnings("rawtypes")
						Iterator iter=(info.optJSONObject("photo")!=null?info.optJSONObject("photo"):new JSONObject()).keys();
						while(iter.hasNext())
						{
							String key=(String)iter.next();
							JSONObject value=info.optJSONObject("photo").getJSONObject(key);
							String src=value.optString("src");
							
				        	// Takes the text after the last dot: "a.jpg" gives "jpg", which is
				        	// kept; a name with no dot yields the whole name, which is kept only
				        	// if it is shorter than 5 characters.
				        	String[] filenameArray = src.split("\\.");
				        	String extension = filenameArray[filenameArray.length-1];
							
				        	if(extension!=null && extension.length()<5)
				        	{
								String likes=value.optString("Likes");
								String comments=value.optString("Comments");
								
								// The grid shows the 132_137 thumbnail while the gallery gets the
								// original; empty likes are stored as "0".
								photosAdapter.add(new PhotoGridImage(likes, comments, "http://lovesite.example/upload/users/"+user_id+"/photo/132_137/"+src,key));
								photosArray.add("http://lovesite.example/upload/users/"+user_id+"/photo/original/"+src);
								photosLikes.add(likes.length()>0?likes:"0");
								photosIds.add(key);
				        	}
						}
						photosAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
					}
				}
				loadingDialog.dismiss();
			}
			@Override
			public void onError(NetworkOperation operation) {
				loadingDialog.dismiss();
			}
		});
		NetworkEngine.getInstance().enqueueOperation(operation);

		// Opens on the About tab; the tab backgrounds keep their layout defaults until a tab is
		// pressed.
		listView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.INVISIBLE);
		return view;
	}
	/**
	 * Takes a zero-based month and returns completed years: the year difference, minus one if
	 * today's month and day come before the birth month and day. Example: with a 30-year
	 * difference, today's month index 2 and birth month index 6, a goes from 30 to 29. A birthday
	 * in the future throws IllegalArgumentException.
	 */
	public int getAge(int year, int month, int day) {

		GregorianCalendar cal = new GregorianCalendar();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        // Reuses cal after reading today's fields and reads the birthday back through get, so
        // lenient normalisation applies; for example, day 31 of a 30-day month rolls into the next
        // month.
        cal.set(year, month, day);
        int a = y - cal.get(Calendar.YEAR);
        if ((m < cal.get(Calendar.MONTH))
                        || ((m == cal.get(Calendar.MONTH)) && (d < cal
                                        .get(Calendar.DAY_OF_MONTH)))) {
                --a;
                  }
        if(a < 0)
                throw new IllegalArgumentException("Age < 0");
        return a;
  }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	/**
	 * Label/value pair for one about row, filled from nameB and infB.
	 */
	public class ProfileRow {
		String left;
		String right;
	}

	/**
	 * Binds ProfileRow items to profile_info_row, recycling rows through a ViewHolder.
	 */
	public class ProfileInfoAdapter extends ArrayAdapter<ProfileRow> {
		private Context context;

		public ProfileInfoAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.context = context;
		}

		public ProfileInfoAdapter(Context context, int resource,
				List<ProfileRow> items) {
			super(context, resource, items);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.profile_info_row, null);

				// Create a ViewHolder and store references to the two children
				// views we want to bind data to.
				holder = new ViewHolder();
				holder.left = (TextView) v.findViewById(R.id.textView1);
				holder.right = (TextView) v.findViewById(R.id.textView2);
				// The holder stored as the tag lets recycled rows skip the findViewById lookups.
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			ProfileRow p = getItem(position);
			// A null item leaves whatever text the recycled row already shows.
			if (p != null) {

				holder.left.setText(p.left);
				holder.right.setText(p.right);
			}
			return v;
		}

		public class ViewHolder {
			TextView left;
			TextView right;
		}
	}
}
