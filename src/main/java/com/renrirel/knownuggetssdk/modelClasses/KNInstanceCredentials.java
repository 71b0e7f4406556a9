/*
 * A mutable holder with only the default constructor. Every field stays null until its setter
 * runs, and nothing here checks that the values are present or agree with each other, so any
 * completeness check rests with the code that reads them.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * The Firebase credentials the host app hands to KnowNuggetsSDK to create the SDK's named
 * Firebase app; firebaseName is the name of that app.
 */
public class KNInstanceCredentials {
    /**
     * The six connection values are read back one by one through their getters. firebaseName sits
     * beside them so that one object carries both the connection values and the app's name.
     */
    private String apiKey;
    private String appId;
    private String databaseUrl;
    private String senderId;
    private String storageBucket;
    private String projectId;
    private String firebaseName;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public void setDatabaseUrl(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public void setStorageBucket(String storageBucket) {
        this.storageBucket = storageBucket;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getFirebaseName() {
        return firebaseName;
    }

    public void setFirebaseName(String firebaseName) {
        this.firebaseName = firebaseName;
    }
}
