package com.renrirel.knownuggetssdk.bus.events;

/**
 * A link tapped in the text notes screen; the open nugget screen opens it (after the
 * acknowledgement prompt when one is needed).
 */
public class LinkMovementEvent {

    public String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
