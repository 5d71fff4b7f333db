/*
 * Feeds a navigation list from two parallel arrays, a title and an icon resource per row; the row
 * count comes from the titles array, so the icons array needs at least as many entries.
 */
package com.dorbelio.amoresparaiso;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LeftMenuListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private String[] mtitle;
	private int[] micon;

	public LeftMenuListAdapter(Context context, String[] title, int[] icon) {
		this.context = context;
		this.mtitle = title;
		this.micon = icon;
	}

	@Override
	public int getCount() {
		return mtitle.length;
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId both return the row position, not the title.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row; convertView is not reused.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.drawer_list_item, parent, false);

		TextView title = (TextView) itemView.findViewById(R.id.title);
		title.setText(mtitle[position]);

		ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
		icon.setImageResource(micon[position]);

		return itemView;
	}
}
