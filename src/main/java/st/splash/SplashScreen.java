/*
 * Runs a frame-driven splash sequence in which each paint call clears the screen and acts on the
 * static state. It loads five logo images, then shows a sound prompt until a soft key, fire or '5'
 * is read. It then shows two logos for 21 frames each and asks MainCanvas for state 5. The
 * prompt's answer either mutes the device or sets its volume from the stored level. init resets
 * Display2, ensures a nonzero frame rate and loads the sound. Because the state, frame counter and
 * images are static, progress is shared by every instance.
 */
package st.splash;

import engine.core.ui.Device;
import engine.core.ui.Display2;
import gamelib.engine.core.SoundPlayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.MainCanvas;

/**
 * Splash sequence: sound prompt with logo, then two logo screens.
 */
public final class SplashScreen {

    private MainCanvas game;

    private int[] speedTable;
    private int[] constTable;

    // splash state machine: 0 load, 1 sound prompt, 2 first logo, 4 second logo
    private static int state;
    /**
     * Counts paints within states 2 and 4 and is reset to 0 when each ends. Since it advances only
     * once the count passes 20, each logo is painted 21 times.
     */
    private static int frameCounter;

    /**
     * Loaded once in state 0 and set back to null at the end of state 4 so the memory can be
     * reclaimed.
     */
    private static Image soundLogoImage;
    private static Image soundPromptImage;
    private static Image softKeysImage;
    private static Image firstSplashImage;
    private static Image secondSplashImage;

    public SplashScreen(MainCanvas game) {
        // sound tables; only speedTable and constTable are kept in fields
        int[] splashLogoSizes = new int[]{69, 121, 173};

        // Rows of the jingle table below pick entries from this array by index 0 to 6, and from
        // constTable by index 0 to 3.
        speedTable = new int[]{16, 14, 5, 1, -3, -2, 2};

        int[] stepTable = new int[]{16, 12, 2, -8, -12};

        constTable = new int[]{18, 15, -2, 0};

        int[][] jingleTable = new int[][]{
            {2, speedTable[6], 0, speedTable[6], 1, speedTable[6], 500},
            {2, speedTable[2], 0, speedTable[2], 1, speedTable[2], 70},
            {2, speedTable[1], 0, speedTable[1], 1, speedTable[1], 70},
            {2, speedTable[0], 0, speedTable[0], 1, speedTable[0], 70, 2},
            {-1, constTable[0], -1, constTable[0], -1, constTable[0], 70},
            {-1, constTable[0], 5, constTable[0], -1, constTable[0], 70},
            {-1, constTable[0], 5, constTable[1], -1, constTable[0], 70},
            {-1, constTable[0], 5, constTable[2], -1, constTable[0], 70},
            {-1, constTable[0], 5, constTable[3], -1, constTable[0], 70},
            {-1, constTable[0], 5, constTable[0], -1, constTable[0], 70},
            {-1, constTable[0], 5, constTable[1], 5, constTable[0], 70, 1},
            {-1, constTable[0], 5, constTable[2], 5, constTable[1], 70},
            {5, constTable[0], 5, constTable[3], 5, constTable[2], 70},
            {5, constTable[1], 5, constTable[0], 5, constTable[3], 70},
            {5, constTable[2], 5, constTable[1], 5, constTable[0], 70},
            {5, constTable[3], 5, constTable[2], 5, constTable[1], 70},
            {5, constTable[0], 5, constTable[3], 5, constTable[2], 70},
            {5, constTable[1], 5, constTable[0], 5, constTable[3], 70},
            {5, constTable[2], 2, speedTable[0], 5, constTable[0], 70},
            {5, constTable[3], 2, speedTable[1], 5, constTable[1], 70},
            {5, constTable[0], 2, speedTable[2], 5, constTable[2], 70},
            {5, constTable[1], 2, speedTable[3], 5, constTable[3], 70},
            {5, constTable[2], 2, speedTable[4], 5, constTable[0], 70},
            {5, constTable[3], 2, speedTable[5], 5, constTable[1], 70},
            {3, speedTable[0], 2, speedTable[6], 5, constTable[2], 70},
            {3, speedTable[1], 2, speedTable[6], 5, constTable[3], 70},
            {3, speedTable[2], 2, speedTable[6], 5, constTable[0], 70},
            {3, speedTable[3], 2, speedTable[6], 5, constTable[1], 70},
            {3, speedTable[4], 2, speedTable[6], 5, constTable[2], 70},
            {3, speedTable[5], 2, speedTable[6], 5, constTable[3], 70},
            {4, speedTable[0], 2, speedTable[6], 3, speedTable[6], 70},
            {4, speedTable[1], 2, speedTable[6], 3, speedTable[6], 70},
            {4, speedTable[2], 2, speedTable[6], 3, speedTable[6], 70},
            {4, speedTable[6], 2, speedTable[6], 3, speedTable[6], 1000},
        };

        this.game = game;
    }

    /**
     * Resets Display2, guarantees a frame rate, then creates the sound player from logores/sndgj.
     */
    public final void init() {
        Display2.reset();
        // A tick interval of 0 falls back to 20.
        if (Display2.framesPerSecond == 0) { Display2.framesPerSecond = 20; }
        this.loadSound();
    }

    /**
     * Clears the screen to black, then draws and advances according to state; key input is read
     * only in state 1.
     */
    public final void paint(Graphics g) {
        Display2.fillScreen(0);

        switch (state) {
            case 0 -> {
                if (soundLogoImage == null) {
                    try {
                        soundLogoImage    = Image.createImage("/logores/0.png");
                        soundPromptImage  = Image.createImage("/logores/1.png");
                        softKeysImage     = Image.createImage("/logores/2.png");
                        firstSplashImage  = Image.createImage("/logores/3.png");
                        secondSplashImage = Image.createImage("/logores/4.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Set even when loading threw, after the stack trace is printed. This paint
                    // returns without drawing, so the prompt first appears on the next frame.
                    state = 1;
                    return;
                }
            }

            case 1 -> {
                // Anchors use the Graphics bits HCENTER=1, VCENTER=2, TOP=16, BOTTOM=32. So 33
                // puts the logo's bottom centre at (120,160) and 17 puts the prompt's top centre
                // at (120,165), leaving a 5-pixel gap. The soft-key strip ends at y=320.
                g.drawImage(soundLogoImage, 120, 160, 33);

                g.drawImage(soundPromptImage, 120, 165, 17);

                Display2.g.drawImage(softKeysImage, 120, 320, 33);

                // right soft key turns sound off; left soft key, fire or '5' keeps it on
                switch (Display2.keyCode) {
                    // Mutes both channels and clears the sound flag, then moves straight to the
                    // first logo.
                    case -7 -> {
                        Device.setVolume(0, 0);
                        MainCanvas.soundOn = false;
                        state = 2;
                    }
                    case -5, -6, 53 -> {
                        // On a first run (record 1 reads 0) the level is set to 2 and saved; otherwise the
                        // stored level is read back.
                        if (Display2.readInt(1, 0) == 0) {
                            MainCanvas.selectedIndex = 2;
                            MainCanvas.saveLevel();
                        } else {
                            MainCanvas.selectedIndex = MainCanvas.loadLevel();
                        }
                        // A stored level of 0 is lifted to 2 so this path never sets zero volume.
                        if (MainCanvas.selectedIndex == 0) { MainCanvas.selectedIndex = 2; }
                        // Volume is the level times 20 on both channels; for example, level 2
                        // gives 40.
                        Device.setVolume(MainCanvas.selectedIndex * 20, MainCanvas.selectedIndex * 20);
                        state = 2;
                    }
                    default -> {
                    }
                }
            }

            case 2 -> {
                // Anchor 3 centres the image on (120,160).
                Display2.g.drawImage(firstSplashImage, 120, 160, 3);
                frameCounter++;
                if (frameCounter > 20) {
                    frameCounter = 0;
                    state = 4;
                }
            }

            case 4 -> {
                // Paints a white background over the black one drawn at the start of paint.
                Display2.fillScreen(0xFFFFFF);
                Display2.g.drawImage(secondSplashImage, 120, 160, 3);
                frameCounter++;
                if (frameCounter > 20) {
                    frameCounter = 0;
                    // Drops the static image references and requests collection before handing
                    // over to the next game state.
                    soundLogoImage = null;
                    soundPromptImage = null;
                    softKeysImage = null;
                    firstSplashImage = null;
                    secondSplashImage = null;
                    System.gc();
                    MainCanvas.setPendingState(5);
                }
            }

            default -> {
            }
        }
    }

    /**
     * Any exception while building the player is caught and only printed, so a missing sound does
     * not stop the splash.
     */
    private void loadSound() {
        try {
            new SoundPlayer("logores/sndgj");
        } catch (Exception ex) {
            System.out.println("load sndgj error.");
        }
    }
}
