package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import engine.core.ui.Display2;

/**
 * Main MIDlet class for the game.
 * Manages application lifecycle and game initialization.
 */
public class STA extends MIDlet {

    private static Display2 canvas;
    public static STA instance;

    /**
     * Constructor - Initializes STA instance.
     */
    public STA() {
        System.out.println("STA Constructor");
    }

    /**
     * Called when the application starts or resumes.
     * Initializes the game canvas and starts the game thread.
     */
    public void startApp() {
        System.out.println("startApp");

        // canvas is static, so a non-null value here means a resume after pauseApp. Only the first
        // start creates the canvas and its thread, so a resume never starts a second game thread.
        if (canvas != null) {
            // App is being resumed from pause
            canvas.showNotify();
        } else {
            // First time startup - initialize canvas
            instance = this;
            // instance is set before Display2 is built, so STA.instance is already available while
            // the canvas is being constructed.
            canvas = new Display2();

            // Set the canvas as the current display
            Display.getDisplay(this).setCurrent(canvas);

            // Start the game thread
            new Thread(canvas).start();
        }
    }

    /**
     * Called when the application is paused.
     * Notifies the canvas to pause game operations.
     */
    public void pauseApp() {
        System.out.println("pauseApp");

        if (canvas != null) {
            // Guards against a pause that arrives before startApp has created the canvas.
            canvas.hideNotify();
        }
    }

    /**
     * Called when the application is being destroyed.
     * Clears the static references.
     *
     * @param param Whether the destroy is unconditional
     */
    public void destroyApp(boolean param) {
        // Release all references
        this.canvas = null;
        this.instance = null;

        System.out.println("destroyApp");
    }
}
