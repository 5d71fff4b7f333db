/*
 * Binds PhotoGridImage items to grid cells that show a photo with its like and comment counts.
 * getView reuses a recycled cell when it is given one, keeping the cell's child views in a
 * ViewHolder stored as the cell's tag so the lookups run once per cell. The image URL goes to the
 * shared ImageLoader.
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

public class PhotoGridItemAdapter extends ArrayAdapter<PhotoGridImage> {

	private Context context;

	public PhotoGridItemAdapter(Context context, int resource, List<PhotoGridImage> items) {
		super(context, resource, items);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// A null convertView means there is no cell to recycle: inflate one and cache its child
		// views.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.photo_grid_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) v.findViewById(R.id.imageView1);
			holder.likes = (TextView) v.findViewById(R.id.likes);
			holder.comments = (TextView) v.findViewById(R.id.comments);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		PhotoGridImage p = getItem(position);
		// A null item leaves a recycled cell showing its previous content.
		if (p != null) {
			holder.likes.setText(p.likes);
			holder.comments.setText(p.comments);
			holder.image.setTag(p.image_url);
			ImageLoader.getInstance().displayImage(p.image_url, holder.image);
		}
		return v;
	}

	public static class ViewHolder {
		TextView likes, comments;
		ImageView image;
	}
}
