package com.dallatra.prayer;

import android.content.Context;

/** This test build stops working 30 days after its first install. */
public class TestExpiry {
    static final long DAYS = 30;

    /** True once the first install is more than DAYS old, and when its time can't be read. */
    public static boolean expired(Context c) {
        try {
            long first = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).firstInstallTime;
            return System.currentTimeMillis() > first + DAYS * 24 * 3600_000L;
        } catch (Exception e) {
            return true;
        }
    }
}
