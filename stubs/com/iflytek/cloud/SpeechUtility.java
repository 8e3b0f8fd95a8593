/* Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a cloud service: see SpeechEvaluator. */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;

    public static SpeechUtility getUtility() {
        return utility;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }
}
