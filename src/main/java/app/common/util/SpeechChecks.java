package app.common.util;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

/**
 * Whether the device has an activity that takes speech input.
 */
public final class SpeechChecks {
    private SpeechChecks() {
    }

    public static boolean isSpeechAvailable(Context context) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
