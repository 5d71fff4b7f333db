/*
 * Shows one photo at a time from the URL array in the intent, starting at the "start" index, with
 * its like count and an "n / total" title in a custom action bar. onCreate reads three parallel
 * arrays of URLs, ids and like counts, wires the back, previous, next and like buttons, and draws
 * the first photo. Each button that changes what is shown ends in showPhoto, which redraws from
 * the shared position field. A like sends the photo's id to the backend, and a successful answer
 * replaces that photo's count in the likes array and redraws.
 */
package com.dorbelio.amoresparaiso;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sogeti.droidnetworking.NetworkEngine;
import com.sogeti.droidnetworking.NetworkOperation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the photos passed in "object" one at a time, from "start", with their "likes"; "ids" name
 * the photos for the like button.
 */
public class GalleryActivity extends SherlockActivity {

	TextView titleView;
	/**
	 * photos, ids and likes are parallel: the code reads all three with the same index, so entry i
	 * of each belongs to one photo.
	 */
	String[] photos;
	String[] ids;
	String[] likes;
	/**
	 * Index of the shown photo; the previous and next buttons keep it between 0 and photos.length
	 * - 1.
	 */
	int position;
	ImageView picture;
	TextView likesView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.galleryactivity);

		ActionBar bar = getSupportActionBar();
		bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		// Inflating against a throwaway parent with attach false resolves the layout parameters
		// without attaching the view anywhere.
		View customActionBar = getLayoutInflater().inflate(R.layout.custom_actionbar_back, new LinearLayout(this), false);
		bar.setCustomView(customActionBar);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		titleView = (TextView) customActionBar.findViewById(R.id.n_title);

		Button b = (Button) customActionBar.findViewById(R.id.n_back_button);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		photos = getIntent().getStringArrayExtra("object");
		ids = getIntent().getStringArrayExtra("ids");
		likes = getIntent().getStringArrayExtra("likes");
		// Without a "start" extra the gallery opens on the first photo.
		position = getIntent().getIntExtra("start", 0);

		picture = (ImageView) findViewById(R.id.picture);
		likesView = (TextView) findViewById(R.id.likes);

		findViewById(R.id.prev_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (position > 0) {
					position--;
					showPhoto();
				}
			}
		});

		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the last photo, next does nothing.
				if (position < photos.length - 1) {
					position++;
					showPhoto();
				}
			}
		});

		findViewById(R.id.like_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the index shown at click time, and like keeps it for its answer.
				like(position);
			}
		});

		showPhoto();
	}

	void showPhoto() {
		// For position 2 of 5 photos the title reads "3 / 5".
		setTitle((position + 1) + " / " + photos.length);
		ImageLoader.getInstance().displayImage(photos[position], picture);
		likesView.setText(getResources().getString(R.string.like) + ": " + likes[position]);
	}

	/**
	 * The index is captured, so an answer arriving after the user moved on still updates the liked
	 * photo's count, and showPhoto then redraws whichever photo is current.
	 */
	void like(final int photo) {
		String url = "http://datingsite." + APApplication.getInstance().language + "export/application/AddLike.php?id=" + APApplication.getInstance().identifier + "&hash=" + APApplication.getInstance().uid + "&photoid=" + ids[photo];
		NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString(url);
		operation.setListener(new NetworkOperation.OperationListener() {
			@Override
			public void onCompletion(NetworkOperation op) {
				if (op.getHttpStatusCode() == 200) {
					try {
						JSONObject jObject = new JSONObject(op.getResponseString());
						// A non-200 status, a missing or zero status, or unparseable JSON leaves
						// the count unchanged.
						if (jObject.optInt("status", 0) > 0) {
							likes[photo] = jObject.optString("likes");
							showPhoto();
						}
					} catch (JSONException e) {
					}
				}
			}

			@Override
			public void onError(NetworkOperation op) {
			}
		});
		NetworkEngine.getInstance().enqueueOperation(operation);
	}

	/**
	 * Overloads Activity.setTitle, so a String argument writes the custom action-bar title instead
	 * of the window title.
	 */
	void setTitle(String title) {
		titleView.setText(title);
	}
}
