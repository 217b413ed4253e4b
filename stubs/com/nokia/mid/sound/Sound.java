// Stands in for the phone's sound device (Nokia UI API), which no package registry serves.
// The tone/sound device is not rebuilt: these calls do nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
