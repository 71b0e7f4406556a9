package com.renrirel.knownuggetssdk.bus.events;

/**
 * The picture taken for a shift clock-in, handed from the camera screen to the attendance view.
 */
public class StartShiftImageEvent {
    private final byte[] image;

    public StartShiftImageEvent(byte[] image) {
        this.image = image;
    }

    public byte[] getImage() {
        return image;
    }
}
