/*
 * A video messages screen that only sets its layout and a custom action bar with a title and a
 * back button. Both the back button and the home menu item finish the activity.
 */
package com.dorbelio.amoresparaiso;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class VideoMessageUser extends SherlockActivity {

	TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videomessageuser);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		LayoutInflater inflater = getLayoutInflater();
		View customView = inflater.inflate(R.layout.custom_actionbar_back, new LinearLayout(this), false);
		actionBar.setCustomView(customView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		titleView = (TextView) customView.findViewById(R.id.n_title);
		Button backButton = (Button) customView.findViewById(R.id.n_back_button);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Uses the local String overload, which writes to titleView, so it must follow the
		// assignment of titleView above.
		setTitle(getResources().getString(R.string.video_messages));
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            break;
        }
        // Returning true for every item marks all menu selections as handled, including ids other
        // than home that do nothing here.
        return true;
    }
	
	/**
	 * Overloads Activity.setTitle(CharSequence), so String calls change only the custom action bar
	 * text.
	 */
	void setTitle(String t) {
		titleView.setText(t);
	}
	
}
