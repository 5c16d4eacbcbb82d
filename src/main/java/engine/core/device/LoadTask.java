package engine.core.device;

import game.LoadingScreen;

/**
 * One loader step on its own thread: runs the pending load step, then marks the loader idle.
 */
public class LoadTask implements Runnable {
   public LoadTask() {
   }

   public void run() {
      LoadingScreen.tickLoader();
      LoadingScreen.stopLoaderThread();
   }
}
