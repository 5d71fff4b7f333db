/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served by any package registry
 * here, and Google's push service can't be reached): registering hands out a new registration id.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		return "reg-" + UUID.randomUUID();
	}
}
