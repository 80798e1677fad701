package com.project.jp.fakegpsgo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a broadcast and sends the same intent on again, action and extras unchanged.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String accion = intent.getAction();
        context.sendBroadcast(intent);
    }
}
