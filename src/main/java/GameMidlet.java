/*
 * Runs the application lifecycle: the constructor builds the canvas and starts its thread,
 * startApp shows the canvas and clears the shared pause flag, pauseApp sets it, and destroyApp
 * cleans up and clears the static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet

{

    public static GameCanvas canvas;

    public static Display display;

    public final void startApp()
    {
        display.setCurrent(canvas);
        GameCanvas.paused = false;
    }

    public final void pauseApp()
	{
		if(canvas!=null){
			canvas.hideNotify();

		}


		notifyPaused();
                GameCanvas.paused = true;
	}

    public final void destroyApp(boolean b)
    { 
        if(canvas!=null){
			GameCanvas.cleanup();
		}
		// Both fields are static, so they are cleared explicitly after cleanup.
		canvas=null;
		if(display!=null){
			display.setCurrent(null);
		}
		display = null;
		notifyDestroyed();
    }

    public final void quit()
    {
        destroyApp(false);
    }

    public GameMidlet()
    {
        display = Display.getDisplay(this);
        try
        {
            canvas = new GameCanvas(this);
            // The thread starts before startApp displays the canvas; any construction failure is
            // only printed, leaving canvas null.
            GameCanvas.gameThread.start();
           
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

       
}
