// Stand-in for the OneSignal push SDK (com.onesignal:OneSignal 4.x, not served here): a plain
// local stand-in. No push service is reached: it keeps the app id, the tags sent and the
// notification-opened handler, and openNotification(..) delivers a notification-opened event
// (as a tap on a push would) with a JSON payload. Only the members the app calls.
// (Obfuscated forms in the app: z2_2 = OneSignal, A(ctx) = initWithContext, R(id) = setAppId,
// n = h; if (o) i() = setNotificationOpenedHandler(h), P(k, v) = sendTag(k, v),
// z2_2.u_2 = OSNotificationOpenedHandler with a(result) = notificationOpened(result),
// a2_2 = OSNotificationOpenedResult, result.c.i = result.getNotification().getAdditionalData().)
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OneSignal {

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    private static Context appContext;
    private static String appId;
    private static OSNotificationOpenedHandler openedHandler;
    private static final Map<String, String> tags = new LinkedHashMap<>();
    /** Opened notifications that came before any handler was set. */
    private static final List<OSNotificationOpenedResult> pendingOpened = new ArrayList<>();

    private OneSignal() {
    }

    public static synchronized void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void setAppId(String newAppId) {
        appId = newAppId;
    }

    /** Sets the handler and hands it the notifications opened while there was none. */
    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        List<OSNotificationOpenedResult> pending;
        synchronized (OneSignal.class) {
            openedHandler = handler;
            if (handler == null) {
                return;
            }
            pending = new ArrayList<>(pendingOpened);
            pendingOpened.clear();
        }
        for (OSNotificationOpenedResult result : pending) {
            handler.notificationOpened(result);
        }
    }

    /** Stores the tag (the SDK would send it to the push service for targeting). */
    public static synchronized void sendTag(String key, String value) {
        tags.put(key, value);
    }

    /** The tags sent so far. */
    public static synchronized Map<String, String> getTags() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(tags));
    }

    /**
     * Delivers a notification-opened event whose notification carries additionalData, on the
     * calling thread; kept until a handler is set when there is none yet.
     */
    public static void openNotification(JSONObject additionalData) {
        OSNotificationOpenedResult result = new OSNotificationOpenedResult(new OSNotification(additionalData));
        OSNotificationOpenedHandler handler;
        synchronized (OneSignal.class) {
            handler = openedHandler;
            if (handler == null) {
                pendingOpened.add(result);
                return;
            }
        }
        handler.notificationOpened(result);
    }
}
