package com.valvinix.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

/** Starts the app afresh: its launch activity in a new, cleared task. */
final class AppRestarter {
    static void restart(Activity activity) {
        activity.startActivity(Intent.makeRestartActivityTask(new ComponentName(activity, MainActivity.class)));
        activity.finish();
    }
}
