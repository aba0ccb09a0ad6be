package com.dallatra.prayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Re-schedules all alarms after boot.
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // After expiry nothing gets re-armed.
        if (TestExpiry.expired(ctx)) return;
        // On a locked boot, scheduling happens only when "bootEarly" is on.
        String bootAction = intent.getAction();
        boolean isLockedBoot = "android.intent.action.LOCKED_BOOT_COMPLETED".equals(bootAction);
        // "bootEarly" defaults to on, so a locked boot still schedules alarms unless the user
        // turned it off.
        if(isLockedBoot&&!Prefs.b(ctx,"bootEarly",true)) return;
        Scheduler.scheduleAll(ctx);
    }
}
