/*
 * Keeps two fixed pools of 15 bullets each, one for the player and one for enemies, in static
 * arrays shared with the rest of the game. Bullets go into the first free slot, are stepped each
 * frame until their death animation ends, and are then cleared, which also raises the combo. Each
 * frame the live bullets are handed to the map view as drawables placed after entities, pooled
 * sprites and effects, so EffectManager.registerEffects must have set visibleCount first. The
 * update pass also checks stage and score totals and unlocks the matching achievements.
 */
package game;
import st.Stage;

public final class BulletManager
{
    private GameScreen owner;

    /**
     * A null slot is free; both arrays are replaced each time a BulletManager is built.
     */
    public static Enemy[] playerBullets;
    public static Enemy[] enemyBullets;

    /**
     * Each count tracks non-null slots: it goes up on add and down on clear, and playerBulletCount
     * also offsets where enemy bullets are drawn.
     */
    public static int playerBulletCount = 0;
    public static int enemyBulletCount = 0;

    BulletManager(GameScreen owner)
    {
        this.owner = owner;

        playerBullets = new Enemy[15];
        enemyBullets = new Enemy[15];
    }

    /**
     * Builds the pixel rectangle of one tile and reports whether any live bullet's hit box
     * overlaps it; for example, tile (2,3) with 16x16 tiles tests the box at (32,48) sized 16x16.
     */
    public final boolean collidesAt(int tileX, int tileY)
    {
        int px = tileX * owner.mapView.info.tileW;
        int py = tileY * owner.mapView.info.tileH;
        int w = owner.mapView.info.tileW;
        int h = owner.mapView.info.tileH;

        Bounds bounds = new Bounds(px, py, w, h);

        for (int i = 0; i < 15; i++)
        {
            if (playerBullets[i] != null && Enemy.overlaps(playerBullets[i].hitBox, bounds))
            {
                return true;
            }
            if (enemyBullets[i] != null && Enemy.overlaps(enemyBullets[i].hitBox, bounds))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean addPlayerBullet(int x, int y, int arg)
    {
        // Takes the first null slot; when all 15 are taken nothing is added and the count is
        // unchanged, yet true is still returned.
        for (int i = 0; i < 15; i++)
        {
            if (playerBullets[i] == null)
            {
                playerBullets[i] = new Enemy(x, y, arg);
                playerBulletCount++;
                break;
            }
        }

        return true;
    }

    public static boolean addEnemyBullet(int x, int y, int arg)
    {
        for (int i = 0; i < 15; i++)
        {
            if (enemyBullets[i] == null)
            {
                enemyBullets[i] = new Enemy(14, y, arg);
                enemyBulletCount++;
                break;
            }
        }

        return true;
    }

    public final void registerPlayerBullets()
    {
        // Drawable slots start one past the effects block and rise by one per live bullet in array
        // order, so gaps in the array leave no gaps in the slots.
        int index = 1;
        for (int i = 0; i < 15; i++)
        {
            if (playerBullets[i] != null)
            {
                owner.mapView.setDrawable(owner.entityCount + SpritePool.count + EffectManager.visibleCount + index, playerBullets[i]);
                index++;
            }
        }
    }

    public final void registerEnemyBullets()
    {
        int index = 1;
        for (int i = 0; i < 15; i++)
        {
            if (enemyBullets[i] != null)
            {
                // Enemy bullets follow the player block, which relies on playerBulletCount
                // equalling the number of live player bullets.
                owner.mapView.setDrawable(owner.entityCount + SpritePool.count + EffectManager.visibleCount + index + playerBulletCount, enemyBullets[i]);
                index++;
            }
        }
    }

    public final void updateBullets()
    {
        for (int i = 0; i < 15; i++)
        {
            if (playerBullets[i] != null)
            {
                // A bullet keeps its slot until its death animation has finished; each removal
                // counts toward the combo, and player bullets also advance UI task 0.
                if (playerBullets[i].deadSprite.isFinished())
                {
                    playerBullets[i] = null;
                    playerBulletCount--;
                    GameScreen.addCombo();
                    GameScreen.uiManager.advanceTasks(0);
                }
                else
                {
                    playerBullets[i].step();
                }
            }
        }

        for (int i = 0; i < 15; i++)
        {
            if (enemyBullets[i] != null)
            {
                if (enemyBullets[i].deadSprite.isFinished())
                {
                    enemyBullets[i] = null;
                    enemyBulletCount--;
                    GameScreen.addCombo();
                }
                else
                {
                    enemyBullets[i].step();
                }
            }
        }

        // A simultaneous-kill value n from 2 to 5 unlocks achievements 5 through n + 3, so 4
        // unlocks 5, 6 and 7; any other value unlocks none of them.
        if (Stage.maxSimultaneousKills == 2)
        {
            owner.unlockAchievement(5);
        }
        if (Stage.maxSimultaneousKills == 3)
        {
            owner.unlockAchievement(5);
            owner.unlockAchievement(6);
        }
        if (Stage.maxSimultaneousKills == 4)
        {
            owner.unlockAchievement(5);
            owner.unlockAchievement(6);
            owner.unlockAchievement(7);
        }
        if (Stage.maxSimultaneousKills == 5)
        {
            owner.unlockAchievement(5);
            owner.unlockAchievement(6);
            owner.unlockAchievement(7);
            owner.unlockAchievement(8);
        }
        if (GameScreen.score >= 2000)
        {
            owner.unlockAchievement(24);
        }
        // The combo bands do not overlap, so only the achievement for the current band is
        // unlocked; a max combo of 27 unlocks 10.
        if (Stage.maxCombo >= 10 && Stage.maxCombo < 20)
        {
            owner.unlockAchievement(9);
        }
        if (Stage.maxCombo >= 20 && Stage.maxCombo < 30)
        {
            owner.unlockAchievement(10);
        }
        if (Stage.maxCombo >= 30 && Stage.maxCombo < 40)
        {
            owner.unlockAchievement(11);
        }
        if (Stage.maxCombo >= 40 && Stage.maxCombo < 50)
        {
            owner.unlockAchievement(12);
        }
        if (Stage.maxCombo >= 50)
        {
            owner.unlockAchievement(13);
        }
        // Kill thresholds are cumulative: 250 kills unlocks 18, 19 and 20.
        if (Stage.killCount >= 50)
        {
            owner.unlockAchievement(18);
        }
        if (Stage.killCount >= 100)
        {
            owner.unlockAchievement(19);
        }
        if (Stage.killCount >= 200)
        {
            owner.unlockAchievement(20);
        }
        if (Stage.killCount >= 500)
        {
            owner.unlockAchievement(21);
        }
        if (Stage.killCount >= 1000)
        {
            owner.unlockAchievement(22);
        }
    }

    /**
     * Resets only the counters; the slot arrays keep their contents.
     */
    public static void resetBulletCounts()
    {
        playerBulletCount = 0;
        enemyBulletCount = 0;
    }
}
