/*
 * Adapts an array of title strings into list rows inflated from drawer_list_item. Each row shows
 * only its title, padded 15dp on the left, because the icon view is detached from the row. Item
 * and id are both the position.
 */
package com.dorbelio.amoresparaiso;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RightMenuListAdapter extends BaseAdapter{
	 
	private Context context;
	private LayoutInflater inflater;
	private String[] mtitle;
	/**
	 * Display density, used to convert dp to pixels.
	 */
	float scale;
	
	public RightMenuListAdapter(Context context, String[] title) {
	    this.context = context;
	    this.mtitle = title;
	    scale = context.getResources().getDisplayMetrics().density;
	}
	 
	@Override
	public int getCount() {
	    return mtitle.length;
	}
	 
	@Override
	public Object getItem(int position) {
	    // Returns the boxed position, not the title string.
	    return position;
	}
	 
	@Override
	public long getItemId(int position) {
	    return position;
	}
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflates a new row on every call and does not reuse convertView.
	    View itemView = inflater.inflate(R.layout.drawer_list_item, parent, false);
	 
	    TextView title = (TextView)itemView.findViewById(R.id.title);
	    title.setText(mtitle[position]);
	    // Converts 15dp to pixels with rounding: density 2.0 gives 30.5, which truncates to 30.
	    title.setPadding((int) (15 * scale + 0.5f), 0, 0, 0);
	    
	    // Removing the icon from its parent means it takes up no space in the row.
	    ImageView iv = (ImageView)itemView.findViewById(R.id.icon);
	    ((ViewManager) iv.getParent()).removeView(iv);
	    
	    return itemView;
	}
}
