/*
 * Stand-in (stubs/) for com.google.firebase.storage.StorageMetadata of firebase-storage (not served).
 */
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds only a content type, custom key-value pairs, and the reference and size forFile attaches;
 * unlike Firebase's class, it lacks bucket, generation, hashes, timestamps, cache and encoding
 * settings.
 */
public class StorageMetadata {

    private final String contentType;
    private final Map<String, String> custom;
    private StorageReference reference;
    private long sizeBytes;

    StorageMetadata(String contentType, Map<String, String> custom) {
        this.contentType = contentType;
        this.custom = custom;
    }

    StorageMetadata forFile(StorageReference ref, long size) {
        StorageMetadata m = new StorageMetadata(contentType, custom);
        m.reference = ref;
        m.sizeBytes = size;
        return m;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCustomMetadata(String key) {
        return custom.get(key);
    }

    public Set<String> getCustomMetadataKeys() {
        return custom.keySet();
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public String getName() {
        return reference == null ? null : reference.getName();
    }

    public String getPath() {
        return reference == null ? "" : reference.getPath().substring(1);
    }

    public StorageReference getReference() {
        return reference;
    }

    public static class Builder {
        private String contentType;
        private final Map<String, String> custom = new HashMap<>();

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            custom.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType, new HashMap<>(custom));
        }
    }
}
