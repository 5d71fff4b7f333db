/*
 * Stand-in for the droidnetworking library's NetworkEngine, which is not served by any package
 * registry. Only the members the app calls: operations run off the main thread and report back
 * on it.
 */
package com.sogeti.droidnetworking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkEngine {

	private static final NetworkEngine instance = new NetworkEngine();

	private final ExecutorService executor = Executors.newFixedThreadPool(2);

	private boolean useCache;

	public static NetworkEngine getInstance() {
		return instance;
	}

	public void init(Context context) {
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public NetworkOperation createOperationWithURLString(String url) {
		return new NetworkOperation(url, useCache);
	}

	public void enqueueOperation(final NetworkOperation operation) {
		final Handler mainThread = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			public void run() {
				final boolean answered = operation.execute();
				mainThread.post(new Runnable() {
					public void run() {
						operation.finish(answered);
					}
				});
			}
		});
	}
}
