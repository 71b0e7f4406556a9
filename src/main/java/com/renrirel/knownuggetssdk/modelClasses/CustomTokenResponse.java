/*
 * Both fields stay null until their setters run; the empty constructor lets the object be created
 * before either value is known.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * The server's answer under customToken/response/<key>: the sign-in token and the user's
 * organization.
 */
public class CustomTokenResponse {
    private String token;
    private String organization;

    public CustomTokenResponse() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }
}
