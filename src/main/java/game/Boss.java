/*
 * Runs a boss attack or effect as a map object. One constructor builds a one-shot animation that
 * updateAnim draws until its last frame. The other configures one of six attack types (0 to 5)
 * with animations, speed, direction and a hitbox. For attack objects, update draws each frame:
 * nothing during an initial delay, then an opening flash effect if started, then the sprite. tick
 * refits the hitbox where the type needs it, switches animations, converts flagged map tiles into
 * explosions, damages the player on overlap, moves the boss and checks walls. The game screen,
 * sprite data and resource pack are static and shared, so constructors set them before placeAt,
 * setHitBox or loadAnim read them.
 */
package game;

import engine.core.sprite.anim.Logger;
import engine.core.sprite.anim.SpriteData;
import framework.core.graphics.layer.LayerItem;
import engine.core.anim.api.SheetProvider;
import engine.core.res.ResourcePack;
import engine.core.ui.Display2;
import st.Stage;

/**
 * Boss enemy class.
 * Implements the boss attacks and their animations.
 */
public final class Boss implements LayerItem, SheetProvider {

    // Static game resources
    private static GameScreen game;
    /**
     * Created once, by the first constructor call that finds it null, with that first Boss passed
     * as its owner argument; later instances and the static loadAnim reuse it.
     */
    private static SpriteData bossData = null;
    /**
     * Copied from Effects.resources on first construction; loadAnim takes each animation's sheet
     * image and frame rectangle from it.
     */
    private static ResourcePack spriteSet = null;

    // Boss type, variant and player hit phase
    public int type;
    /**
     * Holds the tileType argument of the attack constructor, not its variant argument, which goes
     * into type instead; the one-shot constructor leaves it 0.
     */
    private int variant;
    /**
     * Passed unchanged to player.takeHit on overlap; the attack constructor sets 1 for type 0, 2
     * for types 1 to 3, and 3 for types 4 and 5.
     */
    private int phase = 1;

    // Boss state flags
    public boolean dead;     // No longer active
    private boolean moving;   // Boss is moving
    /**
     * Together with moving, lets tick test the next tile in the travel direction; tick skips that
     * test unless both are true.
     */
    private boolean turning;  // Checks for walls ahead

    // Animation frames
    private Logger idleAnim;      // Main animation
    private Logger currentAnim;   // Current displayed animation
    /**
     * Replaces idleAnim when idleAnim finishes, only for type 2 variant 2.
     */
    private Logger nextAnim;      // Follows the main animation
    /**
     * Chosen by tick when the tile above or below is blocked; while it plays the boss stops
     * moving, its hitbox grows, and it dies when the animation finishes.
     */
    private Logger wallAnim;      // Animation when blocked vertically
    private Logger turnAnim;      // Horizontal start animation
    private Logger afterTurnAnim; // Follows turnAnim
    /**
     * Chosen by tick when the tile to the left or right is blocked; it freezes movement and widens
     * the hitbox like wallAnim.
     */
    private Logger hurtAnim;      // Animation when blocked horizontally
    private Logger sideAnim;      // Vertical animation of variant 1
    private Logger frontAnim;     // Horizontal animation of variant 1
    /**
     * Loaded with id 85 by the attack constructor for every type; nothing in this class draws it.
     */
    public Logger shadowAnim;     // Shadow animation

    // Boss position and movement
    public int posX;
    public int posY;
    /**
     * tick moves along 0 to 7, update uses a different draw argument only for 3, and the wall
     * check handles only 0 to 3.
     */
    private int direction;  // Facing direction (0=up, 1=down, 2=left, 3=right, 4-7=diagonals)
    /**
     * Diagonal moves use speed - 1 horizontally and speed - 2 vertically, so speed 8 gives steps
     * of 7 and 6 pixels.
     */
    private int speed = 1;  // Movement speed in pixels per frame

    // Map position
    private int tileX;  // Current map column
    /**
     * Recomputed from posX/posY by placeAt and after each move in tick; setPosition leaves them
     * stale until the next tick.
     */
    private int tileY;  // Current map row

    // Boss animation control
    private int waitFrames;   // Frames to wait
    /**
     * update counts this up once per call until it reaches waitFrames, drawing nothing meanwhile;
     * waitFrames is only set for type 0 variant 5.
     */
    private int waitCounter;  // Current wait counter

    // Flash effect state
    private boolean flashing;    // Flash effect active
    /**
     * Counts update calls since startFlash: 0 to 9 draw converging flashes, odd values 11 to 19
     * draw a centred blink, and 20 ends the effect.
     */
    private int flashCounter;    // Flash animation counter
    /**
     * Static and shared by all instances; 120 / maxFlash is the pixel step of the converging
     * flashes, 12 with the value 10.
     */
    private static int maxFlash = 10;  // Maximum flash duration

    // Collision detection
    private Bounds hitBox;  // Boss hitbox for collision detection

    /**
     * Constructor for a boss animation that plays once.
     * @param variant Animation variant (1-3)
     * @param x Starting X position
     * @param y Starting Y position
     */
    public Boss(int variant, int x, int y) {
        // Initialize static resources if needed
        game = Effects.gameScreen;
        // game must be assigned before placeAt, which reads its tile size; the two shared
        // resources are created only once across all instances.
        if (bossData == null) {
            bossData = new SpriteData(this, "bossdata", 40);
        }
        if (spriteSet == null) {
            spriteSet = Effects.resources;
        }

        this.dead = false;
        // Sets posX/posY and derives tileX/tileY. This constructor sets no hitbox, speed or
        // direction; updateAnim needs only the position and currentAnim.
        placeAt(x, y);

        // Load animation based on variant
        switch (variant) {
            // Variants 1, 2 and 3 select animations 141, 142 and 143 respectively.
            case 1:
                currentAnim = loadAnim(141);
                break;

            case 2:
                currentAnim = loadAnim(142);
                break;

            case 3:
                currentAnim = loadAnim(143);
                break;
        }

        // Needs currentAnim from the switch above; any variant other than 1 to 3 leaves it null.
        currentAnim.reset();
    }

    /**
     * Updates and draws the boss animation.
     */
    public final void updateAnim() {
        // Once the last frame has been reached below, every later call returns here.
        if (dead) {
            return;
        }

        // The animation advances below even when the on-screen test fails, so an off-screen effect
        // still reaches its end.
        int screenX = TileMap.toScreenX(this.posX);
        int screenY = TileMap.toScreenY(this.posY);

        // Only draw if on screen
        if (TileMap.isOnScreen(this.posX, this.posY, this.currentAnim.getSize(), this.currentAnim.getSize())) {
            this.currentAnim.draw(screenX, screenY, 20, 2, -1);
        }

        this.currentAnim.update();

        // Mark as dead when the last frame is reached
        if (this.currentAnim.getFrameIndex() == this.currentAnim.getFrameCount() - 1) {
            // The test follows update(), so the call that advances to the last frame sets dead,
            // and the next call returns before drawing that frame.
            this.dead = true;
        }
    }

    /**
     * Constructor for the boss attacks.
     * @param variant Boss type (0-5)
     * @param x Starting X position
     * @param y Starting Y position
     * @param tileType Variant within the type
     * @param dir Initial direction
     */
    public Boss(int variant, int x, int y, int tileType, int dir) {
        // Initialize static resources if needed
        game = Effects.gameScreen;
        // Same shared setup as the one-shot constructor; spriteSet is filled below, before the
        // first loadAnim.
        if (bossData == null) {
            bossData = new SpriteData(this, "bossdata", 40);
        }

        // The tileType argument becomes the variant field, and the variant argument becomes type
        // below; every switch in tick reads these fields, not the arguments.
        this.variant = tileType;
        // Default for every type: types 0, 1 and 5 clear it, type 2 variant 1 clears it, and types
        // 3 and 4 keep it but never move.
        this.turning = true;

        if (spriteSet == null) {
            spriteSet = Effects.resources;
        }

        // placeAt needs game, assigned above, to derive tileX/tileY from the start position.
        placeAt(x, y);
        this.type = variant;

        // Configure boss based on type
        switch (variant) {
            // Type 0 is stationary because moving is false; its hitbox is one tile square, centred
            // on posX and sitting directly above posY.
            case 0:
                this.moving = false;
                this.turning = false;
                this.speed = 5;
                setHitBox(this.posX - (game.mapView.info.tileW >> 1),
                         this.posY - game.mapView.info.tileH,
                         game.mapView.info.tileW,
                         game.mapView.info.tileH);

                this.idleAnim = null;

                // Only variants 0 and 5 load an animation; any other leaves idleAnim, and so
                // currentAnim, null.
                switch (this.variant) {
                    case 0:
                        this.idleAnim = loadAnim(135 + 0);
                        break;

                    case 5:
                        // Starts after a random delay
                        this.waitFrames = Display2.randomInt(0, 10);
                        this.waitCounter = 0;
                        // Unlike the other animations, this one comes from Actor's data and
                        // painter sheet, using 185 for both the id and the frame rectangle.
                        this.idleAnim = new Logger(Actor.organData, 185, 0);
                        this.idleAnim.bindPicture(Actor.painter.getSheetImage(),
                                               Actor.painter.getFrameRect(185));
                        break;
                }

                this.currentAnim = this.idleAnim;
                this.phase = 1;
                break;

            case 1:
                // Type 1 falls straight down, 1 pixel per tick if ScriptRunner.scriptRunning is
                // true at construction and 8 otherwise; the speed is fixed here.
                this.speed = ScriptRunner.scriptRunning ? 1 : 8;
                // Half a tile wide, centred on posX, two tiles tall starting one tile above posY:
                // with 16-pixel tiles at (100, 200) it spans x 96 to 104 and y 184 to 216.
                setHitBox(this.posX - (game.mapView.info.tileW >> 2),
                         this.posY - game.mapView.info.tileH,
                         game.mapView.info.tileW / 2,
                         game.mapView.info.tileH * 2);

                this.turning = false;
                this.moving = true;
                this.direction = 1;  // Always down

                this.idleAnim = loadAnim(115);
                this.currentAnim = this.idleAnim;
                this.phase = 2;
                break;

            case 2:
                this.speed = 5;
                // Default one-tile square centred on the position, replaced below by the box for
                // the chosen direction and variant.
                setHitBox(this.posX - (game.mapView.info.tileW >> 1),
                         this.posY - (game.mapView.info.tileH >> 1),
                         game.mapView.info.tileW,
                         game.mapView.info.tileH);

                // Load all animations
                this.idleAnim = loadAnim(124);
                // Every type 2 boss loads all eight animations whatever its variant; tick tells
                // its states apart by comparing currentAnim with these references.
                this.nextAnim = loadAnim(125);
                this.wallAnim = loadAnim(126);
                this.turnAnim = loadAnim(138);
                this.afterTurnAnim = loadAnim(139);
                this.hurtAnim = loadAnim(140);
                this.sideAnim = loadAnim(129);
                this.frontAnim = loadAnim(130);
                this.phase = 2;

                // Configure based on variant
                switch (tileType) {
                    // Variant 1 is a fixed attack; variant 2 moves at 8 pixels per tick and checks
                    // walls. Any other variant keeps moving false and turning true.
                    case 1:
                        this.turning = false;
                        this.moving = false;
                        break;
                    case 2:
                        this.turning = true;
                        this.moving = true;
                        this.speed = 8;
                        break;
                }

                // A direction of 0 is replaced by 1, so dir 0 starts moving down. Directions 4 to
                // 7 match no case below and leave currentAnim null.
                this.direction = dir;
                if (this.direction == 0) {
                    this.direction = 1;
                }

                // Set initial animation based on direction and variant
                switch (this.direction) {
                    case 0:
                        switch (tileType) {
                            case 1:
                                this.currentAnim = sideAnim;
                                setHitBox(this.posX - game.mapView.info.tileW,
                                         this.posY,
                                         game.mapView.info.tileW * 2,
                                         game.mapView.info.tileH * 3);
                                break;

                            case 2:
                                this.currentAnim = idleAnim;
                                setHitBox(this.posX - game.mapView.info.tileW / 4,
                                         this.posY,
                                         game.mapView.info.tileW / 2,
                                         game.mapView.info.tileH * 2);
                                break;
                        }
                        break;

                    // Variant 1 facing down is 3 tiles wide centred on posX and 3.5 tiles tall
                    // from posY down; with 16-pixel tiles that is 48 by 56 pixels from x posX -
                    // 24.
                    case 1:
                        switch (tileType) {
                            case 1:
                                this.currentAnim = sideAnim;
                                setHitBox(this.posX - (game.mapView.info.tileW * 3 / 2),
                                         this.posY,
                                         game.mapView.info.tileW * 3,
                                         game.mapView.info.tileH * 3 + (game.mapView.info.tileH >> 1));
                                break;

                            // Variant 2 facing down is half a tile wide and two tiles tall, ending
                            // at posY; tick moves its left edge to posX - tileW / 4 on its first
                            // run.
                            case 2:
                                this.currentAnim = idleAnim;
                                setHitBox(this.posX - game.mapView.info.tileW,
                                         this.posY - (game.mapView.info.tileH * 2),
                                         game.mapView.info.tileW / 2,
                                         game.mapView.info.tileH * 2);
                                break;
                        }
                        break;

                    // Left-facing boxes end at posX: variant 1 covers three tiles, variant 2 two
                    // tiles.
                    case 2:
                        switch (tileType) {
                            case 1:
                                this.currentAnim = frontAnim;
                                setHitBox(this.posX - (game.mapView.info.tileW * 3),
                                         this.posY - game.mapView.info.tileH,
                                         game.mapView.info.tileW * 3,
                                         game.mapView.info.tileH * 2);
                                break;

                            case 2:
                                this.currentAnim = turnAnim;
                                setHitBox(this.posX - (game.mapView.info.tileW * 2),
                                         this.posY - game.mapView.info.tileH / 4,
                                         game.mapView.info.tileW * 2,
                                         game.mapView.info.tileH / 2);
                                break;
                        }
                        break;

                    // Right-facing boxes start half a tile right of posX and have the same sizes
                    // as the left-facing ones.
                    case 3:
                        switch (tileType) {
                            case 1:
                                this.currentAnim = frontAnim;
                                setHitBox(this.posX + (game.mapView.info.tileW >> 1),
                                         this.posY - game.mapView.info.tileH,
                                         game.mapView.info.tileW * 3,
                                         game.mapView.info.tileH * 2);
                                break;

                            case 2:
                                this.currentAnim = turnAnim;
                                setHitBox(this.posX + (game.mapView.info.tileW >> 1),
                                         this.posY - game.mapView.info.tileH / 4,
                                         game.mapView.info.tileW * 2,
                                         game.mapView.info.tileH / 2);
                                break;
                        }
                        break;
                }
                break;

            // Type 3 is stationary with delayed damage; this box sits 160 pixels higher, but tick
            // rebuilds it centred on the position every run.
            case 3:
                this.speed = 5;
                setHitBox(this.posX - (game.mapView.info.tileW >> 1),
                         this.posY - (game.mapView.info.tileH >> 1) - 160,
                         game.mapView.info.tileW,
                         game.mapView.info.tileH);

                switch (this.variant) {
                    // Only variant 0 loads an animation, and it starts the flash effect, which
                    // update plays before the sprite.
                    case 0:
                        this.idleAnim = loadAnim(142);
                        startFlash();
                        break;
                }

                this.phase = 2;
                this.currentAnim = this.idleAnim;
                break;

            // Type 4 matches type 3 apart from animation 143 and phase 3; tick turns damage on
            // from frame 8 and raises the screen shake flag at frame 8.
            case 4:
                this.speed = 5;
                setHitBox(this.posX - (game.mapView.info.tileW >> 1),
                         this.posY - (game.mapView.info.tileH >> 1),
                         game.mapView.info.tileW,
                         game.mapView.info.tileH);

                switch (this.variant) {
                    case 0:
                        this.idleAnim = loadAnim(143);
                        startFlash();
                        break;
                }

                this.phase = 3;
                this.currentAnim = this.idleAnim;
                break;

            // Type 5 moves 8 pixels per tick in the given direction, any of 0 to 7, and never
            // checks walls; it dies only by leaving the map.
            case 5:
                this.turning = false;
                this.moving = true;
                this.speed = 8;
                this.direction = dir;
                this.phase = 3;
                setHitBox(this.posX - (game.mapView.info.tileW >> 1),
                         this.posY - (game.mapView.info.tileH >> 1),
                         game.mapView.info.tileW,
                         game.mapView.info.tileH);

                this.idleAnim = loadAnim(89 + 0);
                this.currentAnim = this.idleAnim;
                break;
        }

        // Shadow animation
        this.shadowAnim = loadAnim(85);

        // placeAt already set the same position, so tileX/tileY still match it.
        this.dead = false;
        this.posX = x;
        this.posY = y;
    }

    /**
     * Starts the flash effect.
     */
    private void startFlash() {
        // update then draws the flash instead of the sprite for 21 calls, counts 0 to 20, and does
        // not advance the animation during them.
        this.flashing = true;
        this.flashCounter = 0;
    }

    /**
     * Places the boss at a specific position.
     * Updates tile coordinates accordingly.
     * @param x New X position
     * @param y New Y position
     */
    private void placeAt(int x, int y) {
        // tileX rounds to the nearest column by adding half a tile, while tileY truncates: with
        // 16-pixel tiles, posX 23 gives column 1 and posX 24 gives column 2.
        this.posX = x;
        this.posY = y;

        // Calculate tile position from pixel position
        this.tileX = (this.posX + game.mapView.info.tileW / 2) / game.mapView.info.tileW;
        this.tileY = this.posY / game.mapView.info.tileH;
    }

    /**
     * Sets the boss's movement direction.
     * @param dir New direction
     */
    public final void setDirection(int dir) {
        // Only the field changes. From the next tick it drives movement, type 2 hitbox placement
        // and the wall check, but the current animation is not re-chosen.
        this.direction = dir;
    }

    /**
     * Loads a boss animation with proper anchor.
     * @param animId Animation ID
     * @return Configured Logger animation
     */
    private static Logger loadAnim(int animId) {
        // Reads the shared bossData and spriteSet, so a constructor must have set both first; the
        // same id selects the animation data and its frame rectangle.
        Logger anim = new Logger(bossData, animId, 0);
        anim.bindPicture(spriteSet.getSheetImage(), spriteSet.getFrameRect(animId));
        return anim;
    }

    /**
     * Sets the boss's hitbox.
     * @param x Hitbox X position
     * @param y Hitbox Y position
     * @param width Hitbox width
     * @param height Hitbox height
     */
    private void setHitBox(int x, int y, int width, int height) {
        // Replaces the Bounds object; setHitBoxPos and setHitBoxSize edit the current one in place
        // and need it to exist.
        this.hitBox = new Bounds(x, y, width, height);
    }

    /**
     * Updates the hitbox position.
     * @param x New hitbox X position
     * @param y New hitbox Y position
     */
    private void setHitBoxPos(int x, int y) {
        this.hitBox.x = x;
        this.hitBox.y = y;
    }

    /**
     * Updates the hitbox size.
     * @param width New hitbox width
     * @param height New hitbox height
     */
    private void setHitBoxSize(int width, int height) {
        // Sizes set here persist; tick never shrinks the box back once a wall or hurt animation
        // has enlarged it.
        this.hitBox.width = width;
        this.hitBox.height = height;
    }

    /**
     * Delegates the sprite lookup to the player.
     * @param index First lookup value
     * @param mirror Second lookup value
     * @return ResourcePack sprite
     */
    public final ResourcePack getPicSheet(int index, int mirror) {
        // Ignores this boss and returns the player's pack lookup for the same two arguments.
        return GameScreen.player.getPack(index, mirror);
    }

    /**
     * Gets the boss's Y position.
     * @return Y position
     */
    public final int getPixelY() {
        return this.posY;
    }

    /**
     * Sets the boss's position.
     * @param x New X position
     * @param y New Y position
     */
    public final void setPosition(int x, int y) {
        // Unlike placeAt, tileX/tileY are not updated; tick recomputes them after its move step,
        // so tile checks before that use the old tile.
        this.posX = x;
        this.posY = y;
    }

    /**
     * Updates and draws the boss each frame.
     * Handles boss-specific rendering and effects.
     */
    public final void update() {
        // Initial delay
        if (this.waitCounter < this.waitFrames) {
            // The delay runs before the dead check, so a boss counts through it even if it is
            // already dead.
            this.waitCounter++;
            return;
        }

        if (this.dead) {
            return;
        }

        // Flash effect
        if (this.flashing) {
            if (this.flashing) {
                // Flash lighting effect
                if (this.flashCounter < maxFlash) {
                    // Counts 0 to 9: two tinted copies of frame 0x17 start 120 pixels either side
                    // of posX and close in by 120 / maxFlash per call, so at count 5 they are 60
                    // pixels away.
                    Stage.teachSheet.setFrameTinted(0x17, (byte) -1);
                    Stage.teachSheet.drawFrame(
                        TileMap.toScreenX(this.posX - 120 + 120 / maxFlash * this.flashCounter),
                        TileMap.toScreenY(this.posY), 3);
                    Stage.teachSheet.drawFrame(
                        TileMap.toScreenX(this.posX + 120 - 120 / maxFlash * this.flashCounter),
                        TileMap.toScreenY(this.posY), 3);
                }

                // Counts 10 to 19: the untinted frame is drawn centred only on odd counts (11, 13,
                // 15, 17, 19), which makes it blink.
                if (this.flashCounter >= maxFlash && this.flashCounter % 2 == 1) {
                    Stage.teachSheet.setFrame(0x17);
                    Stage.teachSheet.drawFrame(
                        TileMap.toScreenX(this.posX),
                        TileMap.toScreenY(this.posY), 3);
                }

                // At count 20 the effect ends, and the next update call draws the sprite.
                if (this.flashCounter >= maxFlash + 10) {
                    this.flashing = false;
                }

                this.flashCounter++;
            }
            // Every flashing call returns here, so the sprite is neither drawn nor advanced until
            // the flash is over.
            return;
        }

        // Bosses whose type or variant loaded no animation, or whose animation tick has released,
        // draw nothing.
        if (this.currentAnim == null) {
            return;
        }

        int screenX = TileMap.toScreenX(this.posX);
        int screenY = TileMap.toScreenY(this.posY);

        // Draw boss sprite with facing direction
        if (this.direction == 3) {
            // Right-facing
            if (TileMap.isOnScreen(this.posX, this.posY,
                                   this.currentAnim.getSize(),
                                   this.currentAnim.getSize())) {
                // Right-facing draws pass 2 as the fourth draw argument, and all other directions
                // pass 0 below.
                this.currentAnim.draw(screenX, screenY, 20, 2, -1);
            }
            // The animation advances whether or not it was drawn, so tick's isFinished tests can
            // be reached off screen.
            this.currentAnim.update();
        } else {
            // Other directions
            if (TileMap.isOnScreen(this.posX, this.posY,
                                   this.currentAnim.getSize(),
                                   this.currentAnim.getSize())) {
                this.currentAnim.draw(screenX, screenY, 20, 0, -1);
            }
            this.currentAnim.update();
        }
    }

    /**
     * Tick method for boss movement and behavior.
     * Handles all boss AI and collision detection.
     */
    public final void tick() {
        // When dead is set during a tick, the rest of that tick still runs, and this release
        // happens on the next call.
        if (this.dead) {
            // Clean up resources
            if (this.currentAnim != null) {
                this.currentAnim.reset();
                // Nulling these makes later ticks do nothing but this check; the other animation
                // fields keep their objects.
                this.currentAnim = null;
            }
            if (this.idleAnim != null) {
                this.idleAnim.reset();
                this.idleAnim = null;
            }
            return;
        }

        // Damage defaults to on; only types 3 and 4 gate it on the current frame.
        boolean canDamagePlayer = true;

        switch (type) {
            case 0:
                canDamagePlayer = true;

                switch (this.variant) {
                    case 0:
                        // Variant 0 also drops currentAnim, so the cleanup on the next tick finds
                        // it already null.
                        if (this.currentAnim.isFinished()) {
                            this.dead = true;
                            this.currentAnim = null;
                        }
                        break;

                    case 1:
                        // Keeps the hitbox one tile left of posX, with its top at posY.
                        setHitBoxPos(this.posX - game.mapView.info.tileW, this.posY);
                        if (this.currentAnim.isFinished()) {
                            this.dead = true;
                        }
                        break;

                    case 2:
                        setHitBoxPos(this.posX - game.mapView.info.tileW, this.posY);
                        if (this.currentAnim.isFinished()) {
                            this.dead = true;
                        }
                        break;

                    case 5:
                        // When the animation ends, it calls BulletManager.addEnemyBullet with 14
                        // and the boss's current tile, which was last updated by the previous
                        // tick's move.
                        if (this.currentAnim.isFinished()) {
                            this.dead = true;
                            BulletManager.addEnemyBullet(14, this.tileX, this.tileY);
                        }
                        break;
                }
                break;

            case 1:
                canDamagePlayer = true;
                // Reapplies the constructor's offsets so the box follows the falling position.
                setHitBoxPos(this.posX - (game.mapView.info.tileW >> 2),
                           this.posY - game.mapView.info.tileH);
                break;

            case 2:
                canDamagePlayer = true;

                // Update hitbox based on direction/variant
                switch (this.direction) {
                    // Type 2 boxes follow the position using the constructor's offsets for each
                    // direction; variant 2 repositions and enlarges them while wallAnim or
                    // hurtAnim plays.
                    case 0:  // Up
                        switch (this.variant) {
                            case 1:
                                setHitBoxPos(this.posX - game.mapView.info.tileW, this.posY);
                                break;
                            case 2:
                                setHitBoxPos(this.posX - game.mapView.info.tileW / 4, this.posY);
                                if (this.currentAnim == wallAnim || currentAnim == hurtAnim) {
                                    setHitBoxPos(this.posX - (game.mapView.info.tileW * 2), this.posY);
                                    setHitBoxSize(game.mapView.info.tileW * 4, game.mapView.info.tileH * 3 / 2);
                                }
                                break;
                        }
                        break;

                    case 1:  // Down
                        switch (this.variant) {
                            case 1:
                                setHitBoxPos(this.posX - game.mapView.info.tileW, this.posY);
                                break;
                            case 2:
                                setHitBoxPos(this.posX - game.mapView.info.tileW / 4,
                                           this.posY - (game.mapView.info.tileH * 2));
                                // Facing down, the enlarged box is 4 tiles wide and 3 tall,
                                // centred on posX and starting 1.5 tiles above posY: 64 by 48
                                // pixels from (posX - 32, posY - 24) with 16-pixel tiles.
                                if (this.currentAnim == wallAnim || currentAnim == hurtAnim) {
                                    setHitBoxPos(this.posX - (game.mapView.info.tileW * 2),
                                               this.posY - game.mapView.info.tileH * 3 / 2);
                                    setHitBoxSize(game.mapView.info.tileW * 4, game.mapView.info.tileH * 3);
                                }
                                break;
                        }
                        break;

                    case 2:  // Left
                        switch (this.variant) {
                            case 1:
                                setHitBoxPos(this.posX - (game.mapView.info.tileW * 3),
                                           this.posY - game.mapView.info.tileH);
                                break;
                            case 2:
                                setHitBoxPos(this.posX - (game.mapView.info.tileW * 2),
                                           this.posY - game.mapView.info.tileH / 4);
                                if (this.currentAnim == wallAnim || currentAnim == hurtAnim) {
                                    // Facing left, the enlarged box ends at posX; facing right,
                                    // below, it starts half a tile right of posX.
                                    setHitBoxPos(this.posX - (game.mapView.info.tileW * 4), this.posY);
                                    setHitBoxSize(game.mapView.info.tileW * 4, game.mapView.info.tileH * 3 / 2);
                                }
                                break;
                        }
                        break;

                    case 3:  // Right
                        switch (this.variant) {
                            case 1:
                                setHitBoxPos(this.posX + (game.mapView.info.tileW >> 1),
                                           this.posY - game.mapView.info.tileH);
                                break;
                            case 2:
                                setHitBoxPos(this.posX + (game.mapView.info.tileW >> 1),
                                           this.posY - game.mapView.info.tileH / 4);
                                if (this.currentAnim == wallAnim || currentAnim == hurtAnim) {
                                    setHitBoxPos(this.posX + (game.mapView.info.tileW >> 1), this.posY);
                                    setHitBoxSize(game.mapView.info.tileW * 4, game.mapView.info.tileH * 3 / 2);
                                }
                                break;
                        }
                        break;
                }
                break;

            case 3:
                // A one-tile box centred on the position replaces the constructor's raised box on
                // every tick.
                this.hitBox = new Bounds(this.posX - (game.mapView.info.tileW >> 1),
                                        this.posY - (game.mapView.info.tileH >> 1),
                                        game.mapView.info.tileW,
                                        game.mapView.info.tileH);

                // Damage applies only from frame 15, so the player can stand in the box during the
                // lead-in.
                canDamagePlayer = (this.currentAnim.getFrameIndex() >= 15);

                if (this.currentAnim.isFinished()) {
                    this.currentAnim.reset();
                    this.dead = true;
                }
                break;

            case 4:
                this.hitBox = new Bounds(this.posX - (game.mapView.info.tileW >> 1),
                                        this.posY - (game.mapView.info.tileH >> 1),
                                        game.mapView.info.tileW,
                                        game.mapView.info.tileH);

                canDamagePlayer = false;
                if (this.currentAnim.getFrameIndex() >= 8) {
                    canDamagePlayer = true;
                }

                // The shake flag is set while the frame index equals 8; nothing in this class
                // clears it.
                if (this.currentAnim.getFrameIndex() == 8) {
                    game.shaking = true;
                }

                if (this.currentAnim.isFinished()) {
                    this.currentAnim.reset();
                    this.dead = true;
                }
                break;

            // Type 5 only refits its box here; its animation never ends it.
            case 5:
                this.hitBox = new Bounds(this.posX - (game.mapView.info.tileW >> 1),
                                        this.posY - (game.mapView.info.tileH >> 1),
                                        game.mapView.info.tileW,
                                        game.mapView.info.tileH);
                break;
        }

        // Animation transitions for type 2
        if (this.type == 2 && this.currentAnim != null && this.currentAnim.isFinished()) {
            // Variant 2 chains idleAnim into nextAnim and turnAnim into afterTurnAnim, and dies
            // when wallAnim or hurtAnim finishes.
            if (this.variant == 2) {
                if (this.currentAnim == idleAnim) {
                    this.currentAnim = nextAnim;
                }
                if (this.currentAnim == turnAnim) {
                    this.currentAnim = afterTurnAnim;
                }
                if (this.currentAnim == wallAnim || this.currentAnim == hurtAnim) {
                    this.dead = true;
                }
            }
            // For any variant, a finished side or front animation ends the boss.
            if (this.currentAnim == sideAnim || this.currentAnim == frontAnim) {
                this.dead = true;
            }
        }

        // Mark flagged tiles under the boss as exploded
        int[] tileYArray = new int[15];
        // Slot i of both arrays holds one tile of the wall pattern below.
        int[] tileXArray = new int[15];

        // Type 2 marks tiles only for variant 2 during wallAnim or hurtAnim, or for variant 1, so
        // a moving variant 2 marks none; every other type marks only the tile under it.
        if (this.type == 2) {
            if (this.variant == 2 && (this.currentAnim == wallAnim || this.currentAnim == hurtAnim)) {
                // Tiles around the boss
                for (int i = 0; i < 15; ++i) {
                    // The pattern covers columns tileX - 2 to tileX + 2 on rows tileY - 2 to
                    // tileY, except column tileX on the two upper rows, plus the tile directly
                    // below.
                    switch (i) {
                        case 0:
                            tileXArray[i] = this.tileX + 1;
                            tileYArray[i] = this.tileY;
                            break;
                        case 1:
                            tileXArray[i] = this.tileX + 2;
                            tileYArray[i] = this.tileY;
                            break;
                        case 2:
                            tileXArray[i] = this.tileX - 1;
                            tileYArray[i] = this.tileY;
                            break;
                        case 3:
                            tileXArray[i] = this.tileX;
                            tileYArray[i] = this.tileY + 1;
                            break;
                        case 5:
                            tileXArray[i] = this.tileX + 1;
                            tileYArray[i] = this.tileY - 2;
                            break;
                        case 6:
                            tileXArray[i] = this.tileX + 2;
                            tileYArray[i] = this.tileY - 2;
                            break;
                        case 7:
                            tileXArray[i] = this.tileX - 1;
                            tileYArray[i] = this.tileY - 2;
                            break;
                        case 8:
                            tileXArray[i] = this.tileX + 1;
                            tileYArray[i] = this.tileY - 1;
                            break;
                        case 9:
                            tileXArray[i] = this.tileX + 2;
                            tileYArray[i] = this.tileY - 1;
                            break;
                        case 10:
                            tileXArray[i] = this.tileX - 1;
                            tileYArray[i] = this.tileY - 1;
                            break;
                        case 11:
                            tileXArray[i] = this.tileX;
                            tileYArray[i] = this.tileY;
                            break;
                        case 12:
                            tileXArray[i] = this.tileX - 2;
                            tileYArray[i] = this.tileY;
                            break;
                        case 13:
                            tileXArray[i] = this.tileX - 2;
                            tileYArray[i] = this.tileY - 1;
                            break;
                        case 14:
                            tileXArray[i] = this.tileX - 2;
                            tileYArray[i] = this.tileY - 2;
                            break;
                    }
                    // Tiles are addressed one-based, so row * cols + col names entry index - 1:
                    // with 20 columns, tile (5, 3) checks tiles[64].
                    int tileIndex = tileYArray[i] * MainCanvas.board.mapView.info.cols + tileXArray[i];
                    // Indices of 0 or less, or past the array, are skipped.
                    if (tileIndex > 0 && tileIndex < game.mapView.info.tiles.length) {
                        // Only tiles holding 1 are converted, and writing -1 afterwards stops the
                        // same tile being converted twice.
                        if (game.mapView.info.tiles[tileIndex - 1] == 1) {
                            GridUnit.explosionMap[tileIndex - 1] = 1;
                            game.mapView.info.tiles[tileIndex - 1] = -1;
                        }
                    }
                }
            }
            else if (this.variant == 1) {
                // Tiles covered by the hitbox
                for (int i = 0; i < this.hitBox.width / game.mapView.info.tileW; ++i) {
                    // Scans whole tiles only: a 48 by 56 pixel box on 16-pixel tiles checks 3 by 3
                    // tiles, and the trailing half tile is not scanned.
                    for (int j = 0; j < this.hitBox.height / game.mapView.info.tileH; ++j) {
                        // Columns round to the nearest tile like tileX; rows truncate like tileY.
                        int col = (this.hitBox.x + i * game.mapView.info.tileW + game.mapView.info.tileW / 2)
                                / game.mapView.info.tileW;
                        int row = (this.hitBox.y + j * game.mapView.info.tileH) / game.mapView.info.tileH;
                        int cellIndex = row * MainCanvas.board.mapView.info.cols + col;
                        if (cellIndex > 0 && cellIndex < game.mapView.info.tiles.length) {
                            if (game.mapView.info.tiles[cellIndex - 1] == 1) {
                                GridUnit.explosionMap[cellIndex - 1] = 1;
                                game.mapView.info.tiles[cellIndex - 1] = -1;
                            }
                        }
                    }
                }
            }
        } else {
            // Tile under the boss
            int cellIndex = this.tileY * MainCanvas.board.mapView.info.cols + this.tileX;
            // Same one-based addressing and one-time conversion as the loops above.
            if (cellIndex > 0 && cellIndex < game.mapView.info.tiles.length) {
                if (game.mapView.info.tiles[cellIndex - 1] == 1) {
                    GridUnit.explosionMap[cellIndex - 1] = 1;
                    game.mapView.info.tiles[cellIndex - 1] = -1;
                }
            }
        }

        // Check collision with player
        if (Enemy.overlaps(this.hitBox, Effects.playerBounds) && canDamagePlayer) {
            // The player's takeHit receives this boss's phase; the overlap test runs every tick,
            // even when damage is off.
            GameScreen.player.takeHit(this.phase);
        }

        // Boundary check
        if (this.posX < 0 || this.posX > game.mapView.getWidth() ||
            this.posY < 0 || this.posY > game.mapView.getHeight()) {
            // This pixel test uses the position before this tick's move, and the boss still moves
            // below in the same tick.
            this.dead = true;
        }

        // Execute movement based on direction
        if ((this.currentAnim == wallAnim || this.currentAnim == hurtAnim) || !this.moving) {
            // Not moving
        } else {
            // Movement stops while wallAnim or hurtAnim plays or when moving is false; directions
            // outside 0 to 7 leave the position unchanged.
            switch (this.direction) {
                case 0:  // Up
                    this.posY -= this.speed;
                    break;

                case 1:  // Down
                    this.posY += this.speed;
                    break;

                case 2:  // Left
                    this.posX -= this.speed;
                    break;

                case 3:  // Right
                    this.posX += this.speed;
                    break;

                case 4:  // Right-up diagonal
                    // Diagonals step speed - 1 across and speed - 2 vertically: 7 and 6 at speed
                    // 8, or 4 and 3 at speed 5.
                    this.posX += this.speed - 1;
                    this.posY -= this.speed - 2;
                    break;

                case 5:  // Right-down diagonal
                    this.posX += this.speed - 1;
                    this.posY += this.speed - 2;
                    break;

                case 6:  // Left-up diagonal
                    this.posX -= this.speed - 1;
                    this.posY -= this.speed - 2;
                    break;

                case 7:  // Left-down diagonal
                    this.posX -= this.speed - 1;
                    this.posY += this.speed - 2;
                    break;
            }
        }

        // Update tile coordinates
        this.tileX = (this.posX + game.mapView.info.tileW / 2) / game.mapView.info.tileW;
        // Recomputed from the new position with the same rounding as placeAt.
        this.tileY = this.posY / game.mapView.info.tileH;

        // If hit map edge, die
        if (this.tileX <= 0 || this.tileY <= 0 ||
            this.tileX >= game.mapView.info.cols || this.tileY >= game.mapView.info.rows) {
            // Column 0 and row 0 count as outside, as do cols and rows; returning skips the wall
            // check.
            this.dead = true;
            return;
        }

        // Wall check
        if (!this.moving || !this.turning) {
            // In the shown code, only type 2 with variant 2 sets both moving and turning, so only
            // those bosses reach the wall check.
            return;
        }

        // Switch to the wall animation when the next tile is blocked
        switch (this.direction) {
            // Tests one tile ahead in the travel direction; a blocked tile above or below switches
            // to wallAnim, which stops movement from the next tick and ends the boss when it
            // finishes.
            case 0:  // Up
                if (isWalkable(this.tileX, this.tileY - 1)) {
                    return;
                }
                if (this.type == 2 && this.variant == 2) {
                    this.currentAnim = wallAnim;
                }
                return;

            case 1:  // Down
                if (isWalkable(this.tileX, this.tileY + 1)) {
                    return;
                }
                if (this.type != 2 || this.variant != 2) {
                    return;
                }
                this.currentAnim = wallAnim;
                return;

            // A blocked tile to the left or right switches to hurtAnim instead, with the same
            // stopping and ending.
            case 2:  // Left
                if (isWalkable(this.tileX - 1, this.tileY)) {
                    return;
                }
                if (this.type == 2 && this.variant == 2) {
                    this.currentAnim = hurtAnim;
                }
                return;

            case 3:  // Right
                if (isWalkable(this.tileX + 1, this.tileY)) {
                    return;
                }
                if (this.type == 2 && this.variant == 2) {
                    this.currentAnim = hurtAnim;
                }
                return;

            // Diagonal directions never switch animation.
            default:
                return;
        }
    }

    /**
     * Checks if a tile position is walkable.
     * @param x Tile X coordinate
     * @param y Tile Y coordinate
     * @return true if walkable, false if blocked
     */
    private static boolean isWalkable(int x, int y) {
        // Out of bounds check
        if (x <= MainCanvas.board.mapView.info.cols && y < MainCanvas.board.mapView.info.rows) {
            // Check obstacle grid
            int obstacleType;
            // Cell values 1, 2 and 3 block. Any other value falls through to the occupancy grid,
            // which is indexed like mapView.info.tiles: with 20 columns, tile (3, 2)
            // reads occupancy[2 * 20 + 3 - 1], that is occupancy[42].
            if ((obstacleType = Enemy.getCell(x, y + 1)) != 1 &&
                obstacleType != 2 && obstacleType != 3) {
                // Check occupancy
                return !GridUnit.occupancy[y * MainCanvas.board.mapView.info.cols + x - 1];
            }
            // Cell values 1, 2 and 3 block without reading the occupancy grid.
            return false;
        }
        // Only columns up to and including cols, on rows below rows, pass the range test; anything
        // else counts as blocked.
        return false;
    }
}
