/*
 * Pairs a url and an id, both starting as "", with a response of any type. The fields are
 * package-private, so classes in this package can also reach them directly.
 */
package com.renrirel.knownuggetssdk.modelClasses.quiz;

public class QuizResponse {
    String url = "";
    String id = "";

    Object response;

    public String getId() {
        return id;
    }

    public Object getResponse() {
        return response;
    }

    public String getUrl() {
        return url;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
