package com.renrirel.knownuggetssdk.bus.events;

/**
 * The picture taken for a shift clock-out, handed from the camera screen to the attendance view.
 */
public class EndShiftImageEvent {
    private final byte[] image;

    public EndShiftImageEvent(byte[] image) {
        this.image = image;
    }

    public byte[] getImage() {
        return image;
    }
}
