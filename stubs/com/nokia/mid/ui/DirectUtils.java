// Stands in for the phone's graphics extension entry point (Nokia UI API), which no package
// registry serves. It wraps the real lcdui Graphics so drawing goes to the emulator's screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
