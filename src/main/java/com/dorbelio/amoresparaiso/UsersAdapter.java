/*
 * Renders User objects into user_row views. Each row keeps its child views in a ViewHolder stored
 * as the row's tag, so recycled rows skip the findViewById lookups. The shared ImageLoader then
 * loads the user's photo URL into the row's image view.
 */
package com.dorbelio.amoresparaiso;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UsersAdapter extends ArrayAdapter<User> {

	Context context;

	public UsersAdapter(Context context, int textViewResourceId) {
		// This constructor starts with an empty list that callers fill through add.
		super(context, textViewResourceId);
		this.context = context;
	}

	public UsersAdapter(Context context, int resource, List<User> items) {
		super(context, resource, items);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// With a null parent, the root layout params from the XML are not applied.
			v = vi.inflate(R.layout.user_row, null);

			holder = new ViewHolder();

			holder.author = (TextView) v.findViewById(R.id.author);
			holder.date = (TextView) v.findViewById(R.id.date);
			holder.text = (TextView) v.findViewById(R.id.text);
			holder.image = (ImageView) v.findViewById(R.id.imageView1);
			holder.online = (ImageView) v.findViewById(R.id.online);

			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		User user = getItem(position);

		if (user != null) {
			holder.author.setText(user.author);
			// An empty status shows "..." so the text line is never blank.
			holder.text.setText(user.text.length() > 0 ? user.text : "...");
			holder.date.setText(user.date);
			
			holder.image.setTag(user.photo);
			holder.online.setVisibility(user.online ? View.VISIBLE : View.GONE);
			
			// A recycled row gets a new display request for the current URL, so it does not keep
			// showing the previous user's photo once loading finishes.
			ImageLoader.getInstance().displayImage(user.photo, holder.image);
		}

		return v;
	}

	public static class ViewHolder {
		public TextView author;
		public TextView text;
		public TextView date;
		
		public ImageView online;
		public ImageView image;
	}

}
