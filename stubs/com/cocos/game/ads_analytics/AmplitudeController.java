// Stand-in for the analytics service: events and user properties are written to the Android log
// under the tag "Analytics" instead of being uploaded.
package com.cocos.game.ads_analytics;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class AmplitudeController {

    private static final AmplitudeController instance = new AmplitudeController();

    public static AmplitudeController getInstance() {
        return instance;
    }

    // each pair holds "key" and "value", which become one property of the event
    public void sendAnalytics(String name, ArrayList<HashMap<String, String>> pairs) {
        JSONObject properties = new JSONObject();
        try {
            for (HashMap<String, String> pair : pairs) {
                properties.put(pair.get("key"), pair.get("value"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("Analytics", "event " + name + " " + properties);
    }

    public void sendAnalyticsUserProperty(String key, String value) {
        Log.i("Analytics", "user property " + key + "=" + value);
    }
}
