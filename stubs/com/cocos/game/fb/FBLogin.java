// Stand-in for Facebook sign-in and sharing: facebookLogin starts a sign-in screen for a result,
// which AppActivity hands to the callback manager; RESULT_OK with the user's "id" and "name" extras
// signs in, any other result does not. shareLinkByMessenger starts a share Intent for Messenger.
package com.cocos.game.fb;

import android.app.Activity;
import android.content.Intent;

import com.cocos.game.controllers.NativeControllerWrapper;
import com.facebook.CallbackManager;

public class FBLogin {

    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 64206;

    private final Activity activity;

    private final CallbackManager callbackManager = (requestCode, resultCode, data) -> {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("id") && data.hasExtra("name")) {
            FBGraphApi.signIn(data.getStringExtra("id"), data.getStringExtra("name"));
            NativeControllerWrapper.setIsUserLoginFB(true);
            new FBGraphApi().sendMeRequest();
        } else {
            NativeControllerWrapper.setIsUserLoginFB(false);
        }
        return true;
    };

    public FBLogin(Activity activity) {
        this.activity = activity;
    }

    public void facebookLogin() {
        activity.startActivityForResult(new Intent(LOGIN_ACTION), LOGIN_REQUEST_CODE);
    }

    public void shareLinkByMessenger() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("com.facebook.orca");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(intent);
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }
}
