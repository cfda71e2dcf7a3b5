/*
 * Receives the ringtone service's result broadcasts for the main screen. Both the success and
 * error actions are matched, but neither changes anything, and any other action is ignored.
 */
package com.torroro.com.benjaminfranklin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast2060_SetRingtoneReceiver extends BroadcastReceiver {

    final Podcast2060 activity;

    public Podcast2060_SetRingtoneReceiver(Podcast2060 podcast) {
        activity = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.torroro.com.benjaminfranklin.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.torroro.com.benjaminfranklin.SetRingtoneService.ERROR".equals(action)) {

        }
    }
}
