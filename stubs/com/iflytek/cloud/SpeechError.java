/* Stand-in for the iFlytek speech SDK (com.iflytek.cloud): see SpeechEvaluator. */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public SpeechError(String description) {
        super(description);
    }
}
