// Stand-in for com.pushwoosh.tags.TagsBundle of the Pushwoosh push SDK (that SDK release is not
// served on Maven Central). Own code written from the app's calls: an immutable set of tags
// (Tags), made with a Builder; used for tags and for in-app event attributes.
package com.pushwoosh.tags;

import java.util.ArrayList;
import java.util.List;

public class TagsBundle extends Tags {

    TagsBundle() {
    }

    public static class Builder {

        private final TagsBundle bundle = new TagsBundle();

        public Builder putString(String key, String value) {
            bundle.values.put(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            bundle.values.put(key, value);
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            bundle.values.put(key, value);
            return this;
        }

        public Builder putList(String key, List<String> value) {
            bundle.values.put(key, value == null ? null : new ArrayList<>(value));
            return this;
        }

        public TagsBundle build() {
            TagsBundle result = new TagsBundle();
            result.values.putAll(bundle.values);
            result.increments.putAll(bundle.increments);
            return result;
        }
    }
}
