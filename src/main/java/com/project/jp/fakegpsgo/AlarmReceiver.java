package com.project.jp.fakegpsgo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a broadcast and sends the same intent on again, with its action and extras. The copy
 * sent on is marked "relayed", so it is not sent again when it reaches this receiver too.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra("relayed", false)) {
            context.sendBroadcast(new Intent(intent).putExtra("relayed", true));
        }
    }
}
