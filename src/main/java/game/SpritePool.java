/*
 * Keeps up to six MonsterSpec slots. spawn fills the first empty slot and drops the request when
 * all six are taken, addToLayer passes every slot to the map view right after the game's entities,
 * and updateAll steps only present, unfinished ones. count rises on each spawn and only returns to
 * zero through resetCount.
 */
package game;

public final class SpritePool {
   private GameScreen game;
   public static int count = 0;
   public static MonsterSpec[] slots;

   public SpritePool(GameScreen game) {
      this.game = game;
      slots = new MonsterSpec[6];
   }

   public final void spawn(int x, int y) {
      for(int i = 0; i < 6; ++i) {
         if (slots[i] == null) {
            slots[i] = new MonsterSpec(i, x, y);
            ++count;
            return;
         }
      }

   }

   public final void addToLayer() {
      for(int i = 0; i < 6; ++i) {
         this.game.mapView.setDrawable(this.game.entityCount + i + 1, slots[i]);
      }

   }

   public final void updateAll() {
      for(int i = 0; i < 6; ++i) {
         if (slots[i] != null && !slots[i].finished) {
            slots[i].step();
         }
      }

   }

   public static void resetCount() {
      count = 0;
   }
}
