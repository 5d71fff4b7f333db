/*
 * Binds conversation previews to list rows and reuses recycled row views through a ViewHolder
 * stored as the view's tag. Each Comment fills in the author, date, avatar and online marker. Its
 * owner value decides whether the text shows in the left or the right text view, and an unseen
 * message with owner 0 gets a pink row with white labels.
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

public class MessagesPreviewAdapter  extends ArrayAdapter<Comment>{

	private Context context;
	
	public MessagesPreviewAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context=context;
	}
	
	public MessagesPreviewAdapter(Context context,int resource, List<Comment> items) {
		super(context, resource, items);
		this.context = context;
	}
	
	
	/**
	 * A row is inflated once and its child views are cached in the tag, so a recycled convertView
	 * skips findViewById. A null item leaves a recycled row showing its previous content.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
		    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = vi.inflate(R.layout.messages_user_row, null);
		    
		    holder = new ViewHolder();
			holder.author = (TextView) v.findViewById(R.id.author);
			holder.date = (TextView) v.findViewById(R.id.date);
			holder.textLeft = (TextView) v.findViewById(R.id.textLeft);
			holder.textRight = (TextView) v.findViewById(R.id.textRight);
			holder.image = (ImageView)v.findViewById(R.id.imageView1);
			holder.online = (ImageView)v.findViewById(R.id.online);
			holder.bg = v;
			v.setTag(holder);
		}else{
			holder = (ViewHolder) v.getTag();
		}
		Comment p = getItem(position);
        if (p != null) {
            holder.author.setText(p.author);
            holder.date.setText(p.date);
            // The photo address is kept on the image view as its tag before the loader starts.
            holder.image.setTag(p.photo);
            holder.online.setVisibility(p.online ? View.VISIBLE : View.GONE);
            
            ImageLoader.getInstance().displayImage(p.photo, holder.image);
            // Colours are reset on every bind because a recycled row may still carry the pink
            // background and white text set for an unseen message.
            holder.author.setTextColor(context.getResources().getColor(R.color.black));
			holder.date.setTextColor(context.getResources().getColor(R.color.black));
			holder.bg.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			
            // Owner 0 puts the text on the left and is the only case that can be highlighted; any
            // other value uses the right text view.
            if(p.owner==0){
            	holder.textLeft.setText(p.text);
            	holder.textRight.setVisibility(View.GONE);
            	holder.textLeft.setVisibility(View.VISIBLE);
            	
            	if(!p.seen){
            		holder.bg.setBackgroundColor(context.getResources().getColor(R.color.pink));
            		holder.author.setTextColor(context.getResources().getColor(R.color.white));
        			holder.date.setTextColor(context.getResources().getColor(R.color.white));
            	}
            }else{
            	holder.textRight.setText(p.text);
            	holder.textRight.setVisibility(View.VISIBLE);
            	holder.textLeft.setVisibility(View.GONE);
            }
        }
        return v;
	}
	
	
	/**
	 * Holds one row's child views; bg is the row root itself and is used for the background
	 * colour.
	 */
	public static class ViewHolder {
		TextView author, date, textLeft,textRight;
		ImageView image,online;
		View bg;
	}
}
