// Stand-in for com.pushwoosh.Pushwoosh of the Pushwoosh push SDK. The SDK release that has this
// class is not served on Maven Central (Central only has 4.x with the old PushManager API), and
// push delivery needs the Pushwoosh service. Own code written from the app's calls: it keeps the
// device's tags in memory, readable by tests, and holds the launch notification, which only a
// test sets. Registration reaches nothing outside the app. Posted in-app events are kept in
// memory too, in order, for tests to read.
package com.pushwoosh;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.notification.PushMessage;
import com.pushwoosh.tags.Tags;
import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Pushwoosh {

    /** An in-app event posted with postEvent. */
    public static class Event {
        private final String name;
        private final TagsBundle attributes;

        Event(String name, TagsBundle attributes) {
            this.name = name;
            this.attributes = attributes;
        }

        public String getName() {
            return name;
        }

        /** The attributes passed with the event (may be null). */
        public TagsBundle getAttributes() {
            return attributes;
        }

        @Override
        public String toString() {
            return name + " " + attributes;
        }
    }

    private static Pushwoosh instance;
    private static PushMessage launchNotification;

    private final Map<String, Object> tags = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private boolean registered;

    private Pushwoosh() {
    }

    public static synchronized Pushwoosh getInstance() {
        if (instance == null) {
            instance = new Pushwoosh();
        }
        return instance;
    }

    /** Registers this device for push notifications. Nothing is sent anywhere. */
    public void registerForPushNotifications() {
        registered = true;
    }

    /** The notification the app was opened from, or null. */
    public PushMessage getLaunchNotification() {
        return launchNotification;
    }

    /** Sets the device's tags: values replace the stored ones, increments add to them. */
    public synchronized void setTags(Tags tags) {
        for (Map.Entry<String, Object> entry : tags.toMap().entrySet()) {
            this.tags.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Integer> entry : tags.getIncrements().entrySet()) {
            Object current = this.tags.get(entry.getKey());
            int base = current instanceof Number ? ((Number) current).intValue() : 0;
            this.tags.put(entry.getKey(), base + entry.getValue());
        }
    }

    /** As setTags(Tags), then tells callback (if any) that it succeeded. */
    public void setTags(Tags tags, Callback<Void> callback) {
        setTags(tags);
        if (callback != null) {
            callback.process(new Result<>(null));
        }
    }

    /** Hands callback the device's current tags. */
    public void getTags(Callback<TagsBundle> callback) {
        TagsBundle.Builder builder = new TagsBundle.Builder();
        synchronized (this) {
            for (Map.Entry<String, Object> entry : tags.entrySet()) {
                put(builder, entry.getKey(), entry.getValue());
            }
        }
        callback.process(new Result<>(builder.build()));
    }

    /** Posts an in-app event with its attributes. */
    public synchronized void postEvent(String event, TagsBundle attributes) {
        events.add(new Event(event, attributes));
    }

    @SuppressWarnings("unchecked")
    private static void put(TagsBundle.Builder builder, String key, Object value) {
        if (value instanceof Boolean) {
            builder.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            builder.putInt(key, (Integer) value);
        } else if (value instanceof List) {
            builder.putList(key, (List<String>) value);
        } else {
            builder.putString(key, value == null ? null : String.valueOf(value));
        }
    }

    // ---- test hooks ----

    /** Test hook: the notification getLaunchNotification returns (null for none). */
    public static void setLaunchNotification(PushMessage notification) {
        launchNotification = notification;
    }

    /** Test hook: a copy of the device's tags, by name. */
    public synchronized Map<String, Object> getRecordedTags() {
        return new LinkedHashMap<>(tags);
    }

    /** Test hook: the in-app events posted so far, oldest first. */
    public synchronized List<Event> getPostedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /** Test hook: whether registerForPushNotifications has been called. */
    public boolean isRegisteredForPushNotifications() {
        return registered;
    }

    /** Test hook: forgets tags, posted events, registration and the launch notification. */
    public static synchronized void reset() {
        instance = null;
        launchNotification = null;
    }
}
