// Stand-in for Facebook's Graph API: the signed-in user is kept in memory for this run, as the SDK
// keeps its token, and the me request answers with that user's id and name.
package com.cocos.game.fb;

import com.cocos.game.controllers.NativeControllerWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class FBGraphApi {

    private static JSONObject user = null;

    static void signIn(String id, String name) {
        try {
            user = new JSONObject().put("id", id).put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public void sendMeRequest() {
        if (user != null) {
            NativeControllerWrapper.sendMeResponse(user.toString());
        }
    }
}
