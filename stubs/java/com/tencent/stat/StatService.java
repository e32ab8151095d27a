/*
 * Stand-in for Tencent MTA (Mobile Tencent Analytics) com.tencent.stat.StatService (the MTA SDK is
 * not served from any Maven repository). Only the members the app calls, under their real names.
 *
 * MTA would queue each report and send it to Tencent's collector. Here there is no collector: each
 * report (custom events with their properties, page visits with their duration) is written to the
 * log under the tag "MTA" instead, with the custom user id StatConfig holds.
 */
package com.tencent.stat;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StatService {

    private static final String TAG = "MTA";
    private static final Map<String, Long> pageStarts = new HashMap<>();

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
        Log.i(TAG, "event " + eventId + " " + (properties == null ? "{}" : properties)
                + " user=" + StatConfig.getCustomUserId());
    }

    public static void trackBeginPage(Context context, String pageName) {
        synchronized (pageStarts) {
            pageStarts.put(pageName, SystemClock.elapsedRealtime());
        }
    }

    /**
     * Reports the page with the time since its trackBeginPage; an end with no begin is dropped, as
     * MTA drops it.
     */
    public static void trackEndPage(Context context, String pageName) {
        Long start;
        synchronized (pageStarts) {
            start = pageStarts.remove(pageName);
        }
        if (start != null) {
            Log.i(TAG, "page " + pageName + " " + (SystemClock.elapsedRealtime() - start) + "ms"
                    + " user=" + StatConfig.getCustomUserId());
        }
    }
}
