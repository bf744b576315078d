// Stand-in for the Facebook SDK's callback manager: takes the result of the sign-in screen.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
