// Stand-in for the push SDK, whose real package needs dependencies that are not served here:
// startInit(context).init() registers nothing, and no push message ever arrives.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        public void init() {
        }
    }
}
