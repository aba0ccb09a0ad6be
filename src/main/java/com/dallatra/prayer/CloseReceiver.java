package com.dallatra.prayer;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Cancels the notification whose id the intent carries, without opening the app. */
public class CloseReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // A missing "id" extra cancels id -1; any exception here is ignored.
        try{((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE))
            .cancel(intent.getIntExtra("id",-1));}catch(Exception ignored){}
    }
}
