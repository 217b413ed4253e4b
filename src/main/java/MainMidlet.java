import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public static GameScreen canvas;
    public static Display display;

    public final void startApp() {
        GameScreen.canvasHidden = false;
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
        notifyPaused();
        // The flag is set after notifyPaused and cleared again in startApp.
        GameScreen.canvasHidden = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
           GameScreen.stopGame();
        }
        // Canvas is cleared after stopGame, so quit and destroyApp stay null-guarded on repeat
        // calls.
        MainMidlet.canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(false);
    }

    public MainMidlet() {
    	// The display and canvas are static and set here, so startApp, pauseApp and destroyApp
    	// rely on this constructor having run first.
    	display = Display.getDisplay(this);
    	try {
    		// Shown once here: setting the canvas again in startApp on a resume makes the
    		// emulator send hideNotify after showNotify, which leaves the game paused.
    		canvas = new GameScreen(this);
    		display.setCurrent(canvas);
    		GameScreen.gameThread.start();
    	} catch(Exception e) {e.printStackTrace();}
    }
}
