/*
 * Holds six strings (key, type, value, file name, size, URL) with a getter and setter for each and
 * no other logic. The no-argument constructor starts every field as an empty string, while the
 * six-argument constructor stores whatever it receives, nulls included, so only the first
 * constructor guarantees non-null getters.
 */
package com.renrirel.knownuggetssdk.views.issue.model;

public class Payload {

    /**
     * Fields have package access, so classes in this package can read and write them directly
     * without going through the setters.
     */
    String key;
    String type;
    String value;
    String fileName;
    String size;
    String url;

    public Payload(){
        key = "";
        type = "";
        value = "";
        fileName = "";
        size = "";
        url = "";
    }

    /**
     * All six parameters are Strings, so arguments passed in the wrong order still compile and
     * silently land in the wrong fields.
     */
    public Payload(String key, String type, String value, String fileName, String size, String url) {
        this.key = key;
        this.type = type;
        this.value = value;
        this.fileName = fileName;
        this.size = size;
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getKey() {
        return key;
    }

    public String getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getValue() {
        return value;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
