// Stand-in for the Cocos engine's script bridge: the game script is not here, so each script line
// that it would evaluate is written to the Android log under the tag "evalString".
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.i("evalString", script);
    }
}
