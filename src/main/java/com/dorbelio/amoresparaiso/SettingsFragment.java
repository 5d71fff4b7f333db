/*
 * Builds an about and settings list of seven fixed rows: app name, version, last update date,
 * developer, an empty separator, and the sound and push preferences. AboutAppAdapter chooses one
 * of three row layouts purely by position, treating index 4 as the separator. Because of that, the
 * order in which onCreateView adds rows must match those positions. Tapping the developer row
 * opens a website in a browser.
 */
package com.dorbelio.amoresparaiso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.Date;

public class SettingsFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settingsactivity, container, false);

		PackageInfo pInfo = null;
		try {
			// Flags 0 request only the basic package info, which already includes versionName,
			// versionCode and lastUpdateTime.
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (NameNotFoundException e) { }
		
		// For example, versionName 1.2 and versionCode 7 give "1.2 (7)".
		String version = pInfo.versionName + " ("+pInfo.versionCode+")";
		// lastUpdateTime is in milliseconds since the epoch and is shown as day/month/year only.
		String lastUpdate = DateFormat.format("dd/MM/yyyy", new Date(pInfo.lastUpdateTime)).toString();
		
		final PackageManager pm = getActivity().getApplicationContext().getPackageManager();
		ApplicationInfo ai = null;
		try  {
			ai = pm.getApplicationInfo(getActivity().getPackageName(), 0);
		} catch (final NameNotFoundException e) { }
		// The cast is needed because getApplicationLabel returns a CharSequence. "(unknown)" is
		// used when the lookup failed.
		final String name = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		
		final ArrayList<SettingsRow> rows = new ArrayList<SettingsRow>();
		
		SettingsRow nameRow = new SettingsRow();
		nameRow.left = getResources().getString(R.string.name);
		nameRow.right = name;
		rows.add(nameRow);
		
		SettingsRow versionRow = new SettingsRow();
		versionRow.left = getResources().getString(R.string.version);
		versionRow.right = version;
		rows.add(versionRow);
		
		SettingsRow updatedRow = new SettingsRow();
		updatedRow.left = getResources().getString(R.string.updated);
		updatedRow.right = lastUpdate;
		rows.add(updatedRow);
		
		SettingsRow developerRow = new SettingsRow();
		developerRow.left = getResources().getString(R.string.developer);
		developerRow.right = "Acme Apps";
		rows.add(developerRow);
		
		// The separator leaves left and right null and must stay at index 4, the position the
		// adapter maps to the empty layout.
		SettingsRow separatorRow = new SettingsRow();
		
		rows.add(separatorRow);

		SettingsRow soundRow = new SettingsRow();
		soundRow.left = getResources().getString(R.string.sound);
		// The stored flag defaults to true when absent and is kept as the string "true" or "false"
		// because SettingsRow holds only strings. The adapter turns it back into a switch state.
		soundRow.right = getActivity().getBaseContext().getSharedPreferences(APApplication.preferences, Context.MODE_PRIVATE).getBoolean("sound", true) ? "true" : "false";
		rows.add(soundRow);
		
		SettingsRow pushRow = new SettingsRow();
		pushRow.left = getResources().getString(R.string.push_notifications);
		pushRow.right = getActivity().getBaseContext().getSharedPreferences(APApplication.preferences, Context.MODE_PRIVATE).getBoolean("push", true) ? "true" : "false";
		rows.add(pushRow);
		
		ListView listview = (ListView) v.findViewById(R.id.listView1);
	    AboutAppAdapter adapter = new AboutAppAdapter(getActivity(), R.layout.settings_row, rows);
	    listview.setAdapter(adapter);
	    
	    listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				v.setSelected(true);
				// Matches on the right-hand text. Calling equalsIgnoreCase on the literal returns
				// false for the separator's null value instead of throwing.
				if ("Acme Apps".equalsIgnoreCase(rows.get(position).right)) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/"));
					startActivity(browserIntent);
				}
			}
		});
		
		return v;
	}
	
	public class AboutAppAdapter extends ArrayAdapter<SettingsRow> {
	    Context context; 
	    ArrayList<SettingsRow> data = null;
	    
	    public AboutAppAdapter(Context context, int layoutResourceId, ArrayList<SettingsRow> data) {
	        super(context, layoutResourceId, data);
	        
	        // Replaces the calling thread's StrictMode policy with one that permits everything,
	        // which affects all later work on that thread, not just this adapter.
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
	        
	        this.context = context;
	        this.data = data;
	    }
	    
	    @Override
	    public int getViewTypeCount() {
	        // This count has to cover every value getItemViewType returns, 0 to 2, so ListView
	        // recycles views only within the same type.
	        return 3;
	    }

	    // rows before the empty separator show info, rows after it show switches
	    @Override
	    public int getItemViewType(int position) {
	        // With the seven rows built above, positions 0 to 3 give 1, position 4 gives 0, and
	        // positions 5 and 6 give 2.
	        if (position < 4)
	        	return 1;
	        else if (position > 4)
	        	return 2;
	        return 0;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        SettingsHolder holder = null;
	        
	        int type = getItemViewType(position);
	        
	        if (row == null) {
	        	if (type == 1) {
		            // The cast holds because the fragment passes getActivity() as the context.
		            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		            row = inflater.inflate(R.layout.settings_row, parent, false);
		            
		            holder = new SettingsHolder();
		            holder.txtLeft = (TextView)row.findViewById(R.id.aboutTextView1);
		            holder.txtRight = (TextView)row.findViewById(R.id.aboutTextView2);
		            
		            row.setTag(holder);
	        	} else if (type == 2) {
	        		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		            row = inflater.inflate(R.layout.settings_row2, parent, false);
		            
		            holder = new SettingsHolder();
		            holder.txtLeft = (TextView)row.findViewById(R.id.aboutTextView1);
		            holder.switch1 = (Switch)row.findViewById(R.id.switch1);
		            
		            row.setTag(holder);
	        	} else {
	        		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		            row = inflater.inflate(R.layout.empty_row, parent, false);
		            
		            holder = new SettingsHolder();
		            
		            row.setTag(holder);
	        	}
	        } else
	            holder = (SettingsHolder)row.getTag();
	        
	        SettingsRow settingsRow = data.get(position);
	        
	        if (type == 1) {
	        	holder.txtLeft.setText(settingsRow.left);
	        	holder.txtRight.setText(settingsRow.right);
	        } else if (type == 2) {
	        	holder.txtLeft.setText(settingsRow.left);
	        	holder.switch1.setChecked(settingsRow.right.equalsIgnoreCase("true"));
	        }
	        
	        return row;
	    }
	    
	    /**
	     * Which fields are set depends on the row type: txtRight only for info rows, switch1 only
	     * for switch rows, and neither for the separator.
	     */
	    class SettingsHolder {
	        Switch switch1;
	    	TextView txtLeft;
	        TextView txtRight;
	    }
	}

	/**
	 * left is the label. right is the shown value, or "true"/"false" for switch rows.
	 */
	public class SettingsRow {
		public String left;
		public String right;
	}
}
