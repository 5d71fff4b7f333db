package com.dorbelio.amoresparaiso;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device with GCM and stores the registration id with the app version it was
 * made for, where MainActivity.getRegistrationId looks for it.
 */
public class GcmRegisterApp extends AsyncTask<Void, Void, String> {

	// project number of the site's GCM sender
	static final String SENDER_ID = "000000000000";
	private static final String TAG = "GCMRelated";

	Context context;
	GoogleCloudMessaging gcm;
	int appVersion;

	public GcmRegisterApp(Context context, GoogleCloudMessaging gcm, int appVersion) {
		this.context = context;
		this.gcm = gcm;
		this.appVersion = appVersion;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			String regid = gcm.register(SENDER_ID);
			context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit()
					.putString(MainActivity.PROPERTY_REG_ID, regid)
					.putInt(MainActivity.PROPERTY_APP_VERSION, appVersion)
					.commit();
			return regid;
		} catch (IOException e) {
			Log.i(TAG, "Registration failed: " + e.getMessage());
			return null;
		}
	}
}
