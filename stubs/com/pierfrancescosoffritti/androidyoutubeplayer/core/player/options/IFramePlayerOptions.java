// Stand-in for the android-youtube-player library (com.pierfrancescosoffritti.androidyoutubeplayer:core),
// which no registry here serves: the player's options (whether it shows its own controls).
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options;

import android.content.Context;

public final class IFramePlayerOptions {
    private final int controls;

    private IFramePlayerOptions(int controls) {
        this.controls = controls;
    }

    public int getControls() {
        return controls;
    }

    public static final class Builder {
        private int controls = 1;

        public Builder(Context context) {
        }

        public Builder controls(int controls) {
            this.controls = controls;
            return this;
        }

        public IFramePlayerOptions build() {
            return new IFramePlayerOptions(controls);
        }
    }
}
