package engine.core.ui;

import game.STA;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound, vibration and input reset. Sound id n is the resource /sound/n.mid; when it is missing
 * nothing plays and the game carries on silently.
 */
public final class Device {
   private static final int DEFAULT_VIBRATE_MS = 200;

   private static Player current;
   private static boolean paused = false;
   private static int musicVolume = 100;
   private static int[] keyMap;

   private Device() {
   }

   /**
    * Starts from silence: no player, not paused.
    */
   public static void init() {
      stopSound();
      paused = false;
   }

   /**
    * Raw key codes of the device's extra keys, kept as given.
    */
   public static void setKeyMap(int[] codes) {
      keyMap = codes;
   }

   /**
    * Plays sound id once, replacing any sound playing. Nothing plays while the volume is 0 or the
    * sound is paused, or when the resource is missing.
    */
   public static void playSound(int id) {
      stopSound();
      if (musicVolume <= 0 || paused) {
         return;
      }
      InputStream in = Device.class.getResourceAsStream("/sound/" + id + ".mid");
      if (in == null) {
         return;
      }
      try {
         Player player = Manager.createPlayer(in, "audio/midi");
         player.realize();
         applyVolume(player);
         player.start();
         current = player;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void stopSound() {
      Player player = current;
      current = null;
      if (player != null) {
         try {
            player.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Pauses the sound playing now; resume() continues it.
    */
   public static void pause() {
      paused = true;
      if (current != null) {
         try {
            current.stop();
         } catch (Exception e) {
         }
      }
   }

   public static void resume() {
      paused = false;
      if (current != null && musicVolume > 0) {
         try {
            current.start();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Volume 0..100; (0, 0) turns sound off. Music and effects share the one player, so its level is
    * the first value.
    */
   public static void setVolume(int music, int effects) {
      musicVolume = music;
      if (music <= 0) {
         stopSound();
      } else if (current != null) {
         applyVolume(current);
      }
   }

   private static void applyVolume(Player player) {
      VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
      if (control != null) {
         control.setLevel(musicVolume);
      }
   }

   /**
    * Vibrates for ms milliseconds; 0 gives the default length.
    */
   public static void vibrate(int ms) {
      if (STA.instance != null) {
         Display.getDisplay(STA.instance).vibrate(ms > 0 ? ms : DEFAULT_VIBRATE_MS);
      }
   }

   /**
    * Forgets all key state, so a key pressed or held before this is not seen afterwards.
    */
   public static void resetInput() {
      Display2.clearKeys();
   }
}
