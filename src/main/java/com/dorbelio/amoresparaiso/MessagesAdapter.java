/*
 * Renders Message objects as chat rows. Each row layout holds two frames, and getView shows one or
 * the other depending on whether the message is the user's own. Rows are recycled through a
 * ViewHolder kept in the row's tag, so view lookups happen once per inflated row. For other
 * people's messages, the avatar is loaded with the Universal Image Loader singleton, and tapping
 * it calls openActivity on the hosting context.
 */
package com.dorbelio.amoresparaiso;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MessagesAdapter extends ArrayAdapter<Message> {

	/**
	 * Used to inflate rows and for the avatar click cast; it must be a TextMessageUser, or a tap
	 * throws ClassCastException.
	 */
	private Context context;
	
	public MessagesAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context=context;
	}

	public MessagesAdapter(Context context, int resource, List<Message> items) {
		super(context, resource, items);
		this.context=context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		final ViewHolder holder;
		
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so layout params on the row's root in the XML are not
			// applied.
			v = vi.inflate(R.layout.message_row, null);
			holder = new ViewHolder();
			
			holder.flOponent = (FrameLayout)v.findViewById(R.id.oponent);
			holder.flOwner = (FrameLayout)v.findViewById(R.id.owner);
			
			// Both frames contain textView1 and textView2, so each lookup is scoped to its own
			// frame to get distinct views.
			holder.date1 = (TextView)holder.flOponent.findViewById(R.id.textView1);
			holder.text1 = (TextView)holder.flOponent.findViewById(R.id.textView2);
			
			holder.date2 = (TextView)holder.flOwner.findViewById(R.id.textView1);
			holder.text2 = (TextView)holder.flOwner.findViewById(R.id.textView2);
			
			holder.image = (ImageButton)v.findViewById(R.id.imageButton1);
			holder.online = (ImageView)v.findViewById(R.id.online);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder)v.getTag();
		}
		
		final Message p = getItem(position);
		if(p!=null) {
			// A recycled row may have shown either side before, so both visibilities are set on
			// every bind.
			if (p.isMine == false) {
				
				holder.flOponent.setVisibility(View.VISIBLE);
				holder.flOwner.setVisibility(View.GONE);
				
				holder.text1.setText(p.text);
				holder.date1.setText(p.date);
				
				holder.image.setTag(p.photo);
				
				holder.online.setVisibility(p.isOnline ? View.VISIBLE : View.GONE);
				
				// Loads asynchronously into the button, replacing whatever image a recycled row
				// held.
				ImageLoader.getInstance().displayImage(p.photo, holder.image);
				
				// A new listener is set on every bind so a recycled button opens the current
				// message, not the one it last showed.
				holder.image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((TextMessageUser)context).openActivity(p);
					}
				});
				
			}
			else {
				// Own messages show no avatar or online marker, and those views are left untouched
				// in this branch.
				holder.flOponent.setVisibility(View.GONE);
				holder.flOwner.setVisibility(View.VISIBLE);
				
				holder.text2.setText(p.text);
				holder.date2.setText(p.date);
			}
		}
		

		return v;
	}
	
	public static class ViewHolder { public FrameLayout flOponent; public FrameLayout flOwner; public TextView date1, text1,date2, text2; public ImageButton image; public ImageView online;}
}
