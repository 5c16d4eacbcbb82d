package gamelib.engine.core;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays a sound resource once when created. A missing resource plays nothing.
 */
public class SoundPlayer {
   private Player player;

   public SoundPlayer(String name) throws IOException, MediaException {
      InputStream in = SoundPlayer.class.getResourceAsStream("/" + name);
      if (in == null) {
         return;
      }
      this.player = Manager.createPlayer(in, "audio/midi");
      this.player.start();
   }
}
