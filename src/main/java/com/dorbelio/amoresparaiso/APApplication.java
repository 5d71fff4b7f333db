/*
 * Process-wide state for the app. onCreate stores the instance for getInstance, loads a beep into
 * a one-stream SoundPool, sets up the image loader and network engine, and applies the saved
 * language to both the locale and the server path segment. It then starts a Handler loop in which
 * cron asks the server for the current counts of the logged-in identifier and uid every five
 * seconds. Each response is written into the badge TextViews and badge strings, and a beep plays
 * when a shown count changed. Other screens read language, identifier and uid to build their own
 * request URLs.
 */
package com.dorbelio.amoresparaiso;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sogeti.droidnetworking.NetworkEngine;
import com.sogeti.droidnetworking.NetworkOperation;
import com.sogeti.droidnetworking.NetworkOperation.OperationListener;

import java.util.Locale;

import org.json.JSONObject;

public class APApplication extends Application {
	/**
	 * Set in onCreate; getInstance returns null until the Application has been created.
	 */
	private static APApplication singleton;
	public static APApplication getInstance(){
		return singleton;
	}
	public static String preferences = "APPreferences";
	/**
	 * cron compares and overwrites the text of these views; if one is still null, the exception is
	 * caught and the rest of that response's update is skipped.
	 */
	TextView messagesBadge;
	TextView guestsBadge;
	TextView notificationsBadge;
	TextView candidatesBadge;
	/**
	 * Milliseconds between one cron call and the next.
	 */
	private int mInterval = 5000; // 5 seconds
	private Handler mHandler;
	/**
	 * Raw counts from the response's notice object, kept as strings for other code to read.
	 */
	String travelersBadge;
	String friendsBadge;
	String commentsBadge;
	String datingBadge;
	  class User{
		  String real;
		  String mainPhoto;
		  String online;
		  String identifier;
		  String name;
	  }
	
	  Runnable mStatusChecker = new Runnable() {
		    @Override 
		    public void run() {
		      // cron only enqueues the request, so the repost happens at once rather than after
		      // the response; ticks stay five seconds apart whatever the network speed.
		      cron();
		      mHandler.postDelayed(mStatusChecker, mInterval);
		    }
		  };

		  void startRepeatingTask() {
		    // Runs the first tick on the calling thread; each run then reposts itself through
		    // mHandler, so mHandler must exist before this is called.
		    mStatusChecker.run(); 
		  }

		  void stopRepeatingTask() {
		    mHandler.removeCallbacks(mStatusChecker);
		  }
		  
		  void cron(){
				// language ends with a slash and forms one path segment, e.g. ro/ for saved index
				// 1.
				String url = "http://datingsite.example/"+language+"export/application/nummsg.php?id="+getInstance().identifier+"&hash=" + getInstance().uid;
				final NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString(url);
				operation.setListener(new OperationListener() {
					// Failures are ignored; the next tick sends a fresh request.
					public void onError(NetworkOperation operation) {
		            
					}
					public void onCompletion(NetworkOperation operation) {
						int status = operation.getHttpStatusCode();
						if(status == 200){
							
							try{
								String response = operation.getResponseString();
								JSONObject jObject = new JSONObject(response);
								String messages = jObject.optString("messages");
								String guests = jObject.optString("guest");
								JSONObject notice = jObject.optJSONObject("notice");
								String companion = notice.optString("companion");
								String appointment = notice.optString("appointment");
								String InvToFriends = notice.optString("InvToFriends");
								String comments = notice.optString("comments");
								travelersBadge = companion;
								friendsBadge = InvToFriends;
								commentsBadge = comments;
								datingBadge = appointment;
								boolean playSound = false;
								
								// A badge whose text differs from the new value is replaced, and
								// that change marks the beep.
								if(!messagesBadge.getText().toString().equalsIgnoreCase(messages)){
									messagesBadge.setText(messages);
									playSound = true;
								}
								if(!guestsBadge.getText().toString().equalsIgnoreCase(guests)){
									guestsBadge.setText(guests);
									playSound = true;
								}
								
								// The notifications badge shows the sum of the four notice counts:
								// companion 2, appointment 0, InvToFriends 1 and comments 3 give
								// 6. A count that is not an integer, or a missing notice object,
								// throws, and the rest of this update is skipped.
								if(!notificationsBadge.getText().toString().equalsIgnoreCase(String.valueOf(Integer.parseInt(companion) + Integer.parseInt(appointment) + Integer.parseInt(InvToFriends) + Integer.parseInt(comments)))){
									notificationsBadge.setText(String.valueOf(Integer.parseInt(companion) + Integer.parseInt(appointment) + Integer.parseInt(InvToFriends) + Integer.parseInt(comments)));
									playSound = true;
								}
								
								// A count of 0 hides the badge but keeps its space; any other
								// value shows it.
								messagesBadge.setVisibility(((Integer.parseInt(messagesBadge.getText().toString()) == 0) ? View.INVISIBLE : View.VISIBLE));
				        		guestsBadge.setVisibility(((Integer.parseInt(guestsBadge.getText().toString()) == 0) ? View.INVISIBLE : View.VISIBLE));
				        		notificationsBadge.setVisibility(((Integer.parseInt(notificationsBadge.getText().toString()) == 0) ? View.INVISIBLE : View.VISIBLE));
				        		if(playSound)
				        			soundPool.play(soundId, 1, 1, 1, 0, 1f);
							}catch(Exception e){
								
							}
							
						}
					}
				});
				NetworkEngine.getInstance().enqueueOperation(operation);
				
		    }
	
		  /** The "src" of the first photo in a user's photo object, or "" when the user has no photo. */
		  static String firstPhoto(JSONObject photos) {
			  if(photos == null || photos.length() == 0)
				  return "";
			  // Uses whichever key the iterator returns first.
			  return photos.optJSONObject(photos.keys().next()).optString("src");
		  }
	
		  private static SoundPool soundPool;
		  private static int soundId;
	
	@Override
	public void onCreate() {
		super.onCreate();
		APApplication.singleton = this;
		// Room for one stream; cron plays soundId at full volume on both channels, priority 1, no
		// loop, normal rate.
		APApplication.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
		APApplication.soundId = soundPool.load(this, R.raw.beep, 1);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
		ImageLoader.getInstance().init(config);
		
		NetworkEngine.getInstance().init(getApplicationContext());
		NetworkEngine.getInstance().setUseCache(true);
		
		Resources res = getApplicationContext().getResources();
		// Change locale settings in the app.
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(APApplication.preferences,Context.MODE_PRIVATE);
		// Index 0 to 6, written by the language screen, with 0 as the default; any other value
		// leaves the locale and language unchanged.
		int language_id = sharedPref.getInt("language", 0);
		switch (language_id) {
			case 0:
				// English uses com/ as its path segment rather than a language code.
				conf.locale = new Locale("en"); language = "com/";
				break;
			case 1:
				conf.locale = new Locale("ro"); language = "ro/";
				break;
			case 2:
				conf.locale = new Locale("it"); language = "it/";
				break;
			case 3:
				conf.locale = new Locale("fr"); language = "fr/";
				break;
			case 4:
				conf.locale = new Locale("es"); language = "es/";
				break;
			case 5:
				conf.locale = new Locale("ru"); language = "ru/";
				break;
			case 6:
				conf.locale = new Locale("de"); language = "de/";
				break;
		}
		res.updateConfiguration(conf, dm);
		
		mHandler = new Handler();
	    startRepeatingTask();
	    
	    // startRepeatingTask has already run cron once, so this sends a second request at startup.
	    cron();
	} 
	
	
	String uid;
	String identifier;
	String language;
	 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Removes the pending tick, which stops the loop.
		stopRepeatingTask();
	}
}
