/*
 * Shows the fixed list of notification categories with their badge counts. Rows are rebuilt in
 * onResume from the counts held by APApplication, so the badges refresh whenever the fragment
 * returns. Tapping a row opens NotificationsDetailActivity with the row's title as the "name"
 * extra.
 */
package com.dorbelio.amoresparaiso;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends SherlockFragment {

	NotificationsAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notificationsactivity, container,
				false);

		
		ListView lv = (ListView) view.findViewById(R.id.listView1);

		String[] texts = {
				 getResources().getString(R.string.travelers),
				 getResources().getString(R.string.dating),
				 getResources().getString(R.string.friendship),
				 getResources().getString(R.string.comments),
				 getResources().getString(R.string.notifications)};
		
		// The adapter starts empty; rows are only added in onResume.
		adapter = new NotificationsAdapter(getActivity(), R.layout.notification_row, new ArrayList<NotificationRow>());
		
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				Intent myIntent = new Intent(getActivity().getBaseContext(),NotificationsDetailActivity.class);
				// The position indexes texts directly, which works because onResume adds rows in
				// the same order from the same titles.
				myIntent.putExtra("name", texts[position]);
				getActivity().startActivity(myIntent);
			}
		});


		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		String[] texts = {
				 getResources().getString(R.string.travelers),
				 getResources().getString(R.string.dating),
				 getResources().getString(R.string.friendship),
				 getResources().getString(R.string.comments),
				 getResources().getString(R.string.notifications)};
		
		// Clearing first keeps repeated resumes from stacking duplicate rows.
		adapter.clear();
		
		for(int i=0;i<texts.length;i++){
			NotificationRow row = new NotificationRow();
			row.text = texts[i];
			// Indices 0 to 3 take the matching badge count; the last row, the general
			// notifications row, always gets "0", which hides its badge.
			if(i==0){
				row.badge = APApplication.getInstance().travelersBadge;
			}else if(i==1){
				row.badge = APApplication.getInstance().datingBadge;
			}else if(i==2){
				row.badge = APApplication.getInstance().friendsBadge;
			}else if(i==3){
				row.badge = APApplication.getInstance().commentsBadge;
			}else{
				row.badge = "0";
			}
			
			adapter.add(row);
		}
		adapter.notifyDataSetChanged();
	}
	
	
	public class NotificationsAdapter extends ArrayAdapter<NotificationRow> {

		private Context context;
		
		public NotificationsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.context=context;
		}
		
		public NotificationsAdapter(Context context,int resource, List<NotificationRow> items) {
			super(context, resource, items);
			this.context = context;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
			    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    v = vi.inflate(R.layout.notification_row, null);
			    
			    holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(R.id.textView1);
				holder.badge = (TextView) v.findViewById(R.id.badge);
				v.setTag(holder);
			}else{
				holder = (ViewHolder) v.getTag();
			}
			NotificationRow p = getItem(position);
	         if (p != null) {
	        	 holder.text.setText(p.text);
	        	 holder.badge.setText(p.badge);
	        	 // The badge is hidden when it is null or parses to 0, and INVISIBLE keeps its
	        	 // space in the layout. A badge that is not a decimal integer makes parseInt
	        	 // throw.
	        	 holder.badge.setVisibility((p.badge==null || Integer.parseInt(p.badge)==0) ? View.INVISIBLE : View.VISIBLE);
	         }
			return v;
		}
		
		/**
		 * Caches the title and badge views of one row.
		 */
		public class ViewHolder {
			TextView text,badge;
		}
	}
	
	  /**
	   * This is a separate class from the activity's NotificationRow and holds only the title and
	   * the badge count as text.
	   */
	  public class NotificationRow{
		  String text,badge;
	  }

	 


}
