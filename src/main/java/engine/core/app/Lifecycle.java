package engine.core.app;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game side that Display2 drives: update() then paint(g) once per frame, pauseApp/resumeApp
 * around a host pause, load(step) from the loader thread, and onDialogResult() from Dialogs.
 */
public interface Lifecycle {
   void load(int step) throws IOException;

   void update();

   void paint(Graphics g);

   void pauseApp();

   void resumeApp();

   void onDialogResult();
}
