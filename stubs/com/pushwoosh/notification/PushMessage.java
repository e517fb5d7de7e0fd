// Stand-in for the push message of the Pushwoosh push SDK (that SDK release is not served on
// Maven Central). Own code: the notification the app was launched from, with its custom data
// (a test makes one and hands it to Pushwoosh.setLaunchNotification).
package com.pushwoosh.notification;

public class PushMessage {

    private final String customData;

    public PushMessage(String customData) {
        this.customData = customData;
    }

    /** The custom data (a JSON text) sent with the notification, or null. */
    public String getCustomData() {
        return customData;
    }
}
