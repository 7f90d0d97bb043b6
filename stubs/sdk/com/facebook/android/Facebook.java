// Stand-in for the old Facebook SDK: a local sign-in, with no network.
// authorize signs in at once the local user, whose id, name, e-mail and locale come from the
// system properties facebook.local.id, facebook.local.name, facebook.local.email and
// facebook.local.locale (defaults below); request("me") answers that user and "me/friends" an empty list.
package com.facebook.android;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private boolean sessionValid = false;

	public Facebook(String appId) {}

	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		sessionValid = true;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onComplete(new Bundle());
			}
		});
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		if (!sessionValid) {
			throw new FacebookError("No local user is signed in");
		}
		try {
			if ("me".equals(graphPath)) {
				JSONObject me = new JSONObject();
				me.put("id", System.getProperty("facebook.local.id", "100001"));
				me.put("name", System.getProperty("facebook.local.name", "Usuario Local"));
				me.put("email", System.getProperty("facebook.local.email", "usuario@localhost"));
				me.put("locale", System.getProperty("facebook.local.locale", "es_ES"));
				return me.toString();
			}
			if ("me/friends".equals(graphPath)) {
				return new JSONObject().put("data", new JSONArray()).toString();
			}
		} catch (JSONException e) {
			throw new FacebookError(e.getMessage());
		}
		throw new FacebookError("Unknown path: " + graphPath);
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		sessionValid = false;
		return "true";
	}
}
