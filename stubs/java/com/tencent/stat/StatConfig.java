/*
 * Stand-in for Tencent MTA (Mobile Tencent Analytics) com.tencent.stat.StatConfig (the MTA SDK is
 * not served from any Maven repository). Only the member the app calls, under its real name.
 *
 * MTA tags every later report with the custom user id set here; StatService does the same with
 * the reports it writes.
 */
package com.tencent.stat;

import android.content.Context;

public class StatConfig {

    private static volatile String customUserId;

    public static void setCustomUserId(Context context, String userId) {
        customUserId = userId;
    }

    static String getCustomUserId() {
        return customUserId;
    }
}
