/*
 * Stand-in for the droidnetworking library's NetworkOperation, which is not served by any package
 * registry: a plain HTTP GET with java.net.HttpURLConnection. onCompletion is called for any HTTP
 * answer, onError when none came.
 */
package com.sogeti.droidnetworking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkOperation {

	public interface OperationListener {
		void onCompletion(NetworkOperation operation);

		void onError(NetworkOperation operation);
	}

	private final String url;
	private final boolean useCache;
	private OperationListener listener;
	private int httpStatusCode;
	private String responseString;

	NetworkOperation(String url, boolean useCache) {
		this.url = url;
		this.useCache = useCache;
	}

	public void setListener(OperationListener listener) {
		this.listener = listener;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public String getResponseString() {
		return responseString;
	}

	/** Runs the request; false when no HTTP answer came. */
	boolean execute() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setUseCaches(useCache);
			httpStatusCode = connection.getResponseCode();
			InputStream in = httpStatusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			responseString = body.toString("UTF-8");
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	void finish(boolean answered) {
		if (listener == null) {
			return;
		}
		if (answered) {
			listener.onCompletion(this);
		} else {
			listener.onError(this);
		}
	}
}
