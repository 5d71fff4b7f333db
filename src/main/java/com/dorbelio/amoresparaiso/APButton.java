/*
 * Button that turns its background dark grey while pressed and clears it to color 0 (fully
 * transparent) on release, then passes the event on so normal click handling still runs.
 */
package com.dorbelio.amoresparaiso;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class APButton extends Button {

	public APButton(Context context) {
        super(context);
    }

    public APButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public APButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setBackgroundColor(getResources().getColor(R.color.dark_grey));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setBackgroundColor(0);
        }
        return super.onTouchEvent(event);
    }

}
