/*
 * Manages up to 20 effect objects in a static array: adding reuses the first empty or dead slot,
 * updating ticks those still inside the map view and drops those that left it or whose shadow
 * animation ended, and rendering updates the live effects other than types 0, 3 and 4.
 * registerEffects hands live effects to the map view right after entities and pooled sprites and
 * stores their number in visibleCount, which BulletManager reads to place bullets after them.
 */
package game;

public final class EffectManager
{
    private GameScreen owner;

    public static Boss[] effects;

    private static int activeCount = 0;
    /**
     * Counts type-5 spawns; each new type-5 effect takes the current count as its direction, so
     * successive ones get 0, 1, 2 and so on.
     */
    int spawnCount = 0;

    public static int visibleCount = 0;

    public EffectManager(GameScreen owner)
    {
        this.owner = owner;
        effects = new Boss[20];
    }

    /**
     * When every slot holds a live effect, the request is dropped.
     */
    public final void addEffect(int type, int x, int y, int dir, int arg)
    {
        for (int i = 0; i < 20; i++)
        {
            if (effects[i] == null)
            {
                effects[i] = new Boss(type, x, y, arg, dir);
                effects[i].dead = false;
                if (type == 5)
                {
                    effects[i].setDirection(spawnCount);
                    effects[i] = new Boss(type, x, y, arg, spawnCount);
                    spawnCount++;
                }
                else
                {
                    effects[i].setDirection(dir);
                }
                activeCount++;
                return;
            }
            if (effects[i].dead)
            {
                effects[i].dead = false;
                if (type == 5)
                {
                    effects[i] = new Boss(type, x, y, arg, spawnCount);
                    spawnCount++;
                }
                else
                {
                    effects[i] = new Boss(type, x, y, arg, dir);
                    effects[i].setPosition(x, y);
                    effects[i].setDirection(dir);
                }
                activeCount++;
                return;
            }
        }
    }

    public final void registerEffects()
    {
        int index = 1;
        // Reset before counting so that visibleCount matches only this frame's live effects.
        visibleCount = 0;

        for (int i = 0; i < 20; i++)
        {
            if (effects[i] != null)
            {
                visibleCount++;
                owner.mapView.setDrawable(owner.entityCount + SpritePool.count + index, effects[i]);
                index++;
            }
        }
    }

    public final void updateEffects()
    {
        for (int i = 0; i < 20; i++)
        {
            // remove finished effects
            if (effects[i] != null && effects[i].shadowAnim.isFinished())
            {
                effects[i] = null;
                activeCount--;
            }

            // update active effects
            if (effects[i] != null && !effects[i].dead)
            {
                // The bounds are inclusive: an effect at exactly the map width or height is still
                // ticked.
                if (effects[i].posX >= 0 &&
                    effects[i].posX <= owner.mapView.getWidth() &&
                    effects[i].posY >= 0 &&
                    effects[i].posY <= owner.mapView.getHeight())
                {
                    effects[i].tick();
                }
                else
                {
                    // off-screen - remove
                    effects[i] = null;
                    activeCount--;
                }
            }
        }
    }

    public final void renderEffects()
    {
        for (int i = 0; i < 20; i++)
        {
            if (effects[i] != null && !effects[i].dead
                    && effects[i].type != 0
                    && effects[i].type != 3
                    && effects[i].type != 4)
            {
                effects[i].update();
            }
        }
    }

    public static void resetEffectCounts()
    {
        visibleCount = 0;
        activeCount = 0;
    }
}
