/*
 * Carries one answer to a form item as a serializable bean, along with media links, sharing lists
 * and paging values. Every member is a plain field accessor except getUrl, which passes the stored
 * url through MediaUrlResolver and writes the result back, so reading the url also changes the
 * object. The lists and the share map start empty and limit and startIndex start at 0, while the
 * other fields stay null or false until set.
 */
package com.renrirel.knownuggetssdk.modelClasses.forms;

import com.renrirel.knownuggetssdk.utils.MediaUrlResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class FormUserResponse implements Serializable {
    private String gsPath;
    private String id;
    private boolean isMulti;
    private long limit = 0;
    /**
     * Typed as Object, so callers must cast to whatever they stored, and Java serialization only
     * succeeds if the stored value is itself serializable.
     */
    private Object response;
    private boolean restrictImagePicker = false;
    private String sectionId;
    /**
     * A raw HashMap, so its keys and values are unchecked; it starts as an empty map, not null.
     */
    private HashMap shareRequest = new HashMap();
    private boolean showRoles;
    private long startIndex = 0;
    private String url;
    private String userInfo;
    /**
     * Each list starts empty. The setters store the caller's list itself and the getters return
     * the live list, so changes made through a returned list show up in this object.
     */
    private ArrayList<String> images = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> groups = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> roles = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> users = new ArrayList<>();

    public ArrayList<HashMap<String, Object>> getGroups() {
        return this.groups;
    }

    public String getGsPath() {
        return this.gsPath;
    }

    public String getId() {
        return this.id;
    }

    public ArrayList<String> getImages() {
        return this.images;
    }

    public long getLimit() {
        return this.limit;
    }

    public Object getResponse() {
        return this.response;
    }

    public ArrayList<HashMap<String, Object>> getRoles() {
        return this.roles;
    }

    public String getSectionId() {
        return this.sectionId;
    }

    public HashMap getShareRequest() {
        return this.shareRequest;
    }

    public long getStartIndex() {
        return this.startIndex;
    }

    // Resolves the stored url and keeps the resolved value
    public String getUrl() {
        // Each call feeds the value kept by the previous call back into rewriteUrl, so an already
        // rewritten url is rewritten again. Any code that reads this bean through its getters
        // triggers the same write.
        String resolvedUrl = MediaUrlResolver.INSTANCE.rewriteUrl(this.url);
        this.url = resolvedUrl;
        return resolvedUrl;
    }

    public String getUserInfo() {
        return this.userInfo;
    }

    public ArrayList<HashMap<String, Object>> getUsers() {
        return this.users;
    }

    /**
     * In JavaBean terms the isMulti and setMulti pair names the property multi, not isMulti.
     */
    public boolean isMulti() {
        return this.isMulti;
    }

    public boolean isRestrictImagePicker() {
        return this.restrictImagePicker;
    }

    public boolean isShowRoles() {
        return this.showRoles;
    }

    public void setGroups(ArrayList<HashMap<String, Object>> groups) {
        this.groups = groups;
    }

    public void setGsPath(String gsPath) {
        this.gsPath = gsPath;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public void setMulti(boolean isMulti) {
        this.isMulti = isMulti;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public void setRestrictImagePicker(boolean restrictImagePicker) {
        this.restrictImagePicker = restrictImagePicker;
    }

    public void setRoles(ArrayList<HashMap<String, Object>> roles) {
        this.roles = roles;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public void setShareRequest(HashMap shareRequest) {
        this.shareRequest = shareRequest;
    }

    public void setShowRoles(boolean showRoles) {
        this.showRoles = showRoles;
    }

    public void setStartIndex(long startIndex) {
        this.startIndex = startIndex;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public void setUsers(ArrayList<HashMap<String, Object>> users) {
        this.users = users;
    }
}
