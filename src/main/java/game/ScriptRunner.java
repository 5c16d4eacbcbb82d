/*
 * Runs the game's Lua-driven tutorial and story commands. Each frame update() reads the command
 * the Lua VM posted in scriptArgs, with the opcode in slot 0 and arguments after it, and applies
 * it. It releases the VM with LuaState.setbWait(false) once that command's condition holds, and
 * render() draws the hints, flashes, banners and overlays those commands switch on. runScript
 * starts a script, or queues it in pendingScripts while one is already running; update() then
 * retries one queued script per frame, and resetState clears the shared flags. The class also
 * holds tip dialogs, a sliding story box paged by keys, floating texts above the player, and a
 * pausable millisecond timer. Most state is static, so other classes read and write it directly.
 */
package game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.ui.Device;
import engine.core.ui.Dialogs;
import engine.core.ui.Display2;
import engine.core.ui.Sprite;
import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.LuaState;
import st.Stage;

/**
 * One instance is bound to a GameScreen; its instance fields are per-screen animation counters,
 * while the static fields are shared with the rest of the game.
 */
public final class ScriptRunner {

    private GameScreen game;
    /**
     * update() reads slot 0 as the opcode and the later slots as arguments, converting each Lua
     * value with BaseLib.rawTonumber or BaseLib.rawTostring.
     */
    public static Object[] scriptArgs; // 当前脚本命令及其参数
    /**
     * Last decoded opcode; updateBursts compares it with 39 to decide whether dead bursts respawn.
     */
    private int opcode = -1;
    private static boolean unitsActive = false;
    private static boolean bannerActive = false;

    /**
     * Frame countdown for opcode 2; armed starts true, so the first poll already counts one frame.
     */
    private static boolean countDownArmed = true;
    private static int countDown = 0;

    public static boolean bombReady = false;
    public static boolean scriptStarted = false;
    public static int stepIndex = 0;

    private static boolean showMoveHint = false;
    private static boolean showTargetMarker = false;//画框框
    private static boolean showBombHint = false;
    public static boolean showHintFlag = false;
    private static boolean showAvoidHint = false;
    public static boolean inputEnabled = true;
    private static boolean showItemHint = false;

    /**
     * Cell indices here are zero-based and row-major: cell = column + row * cols.
     */
    private static int targetCell = 0;//提示标记所在的地格
    private static int itemCell = 0;

    private String scriptText;
    private static boolean scriptPending = true;
    public static boolean flashActive = false;
    public static int flashFrame = 0;
    public static boolean cursorLocked = false;
    public static boolean controlsEnabled = true;
    private static boolean rewardActive = false;

    /**
     * Frames counted by opcode 39 after its burst array exists; resetState zeroes it.
     */
    private static int waitTicks = 0;

    public static boolean waitCounterActive = false;
    public static boolean lockedHint = false;
    /**
     * Cell two rows above the tree's new position, written by opcode 35 and panned to by opcode
     * 36.
     */
    private int pendingCell = 0;
    /**
     * Five burst slots created by opcode 39, refilled by updateBursts and dropped by resetState.
     */
    private static Boss[] bursts;
    public static boolean scriptDone = false;

    private int bannerType = 0;
    private int bannerFrame = 0;
    private int burstFrame = 0;
    private int burstPhase = 0;

    /**
     * Particle angles in degrees (particleDx) and speeds (particleDy) for the reward burst, filled
     * when render enters burst phase 1.
     */
    public static int[] particleDx = new int[20];
    public static int[] particleDy = new int[20];

    private int frameCounter = 0;
    public static boolean scriptRunning = false;
    /**
     * FIFO of scripts that could not start because another was running; contains() in runScript
     * keeps each text queued once.
     */
    private static Vector pendingScripts;

    private static int messageY;    //当前显示的文本或对话框的主要纵坐标

    /**
     * Key codes kept as decimal strings; render compares Display2.keyCode + "" against them and
     * closes the overlay on a match.
     */
    static Vector activeIds = new Vector();
    private static Image overlayImage;
    private static String overlayText;
    public static boolean dialogOpen = false;   //是否播放弹窗
    public static boolean debugFlag = false;
    public static boolean firstLevel = false;
    private boolean cursorVisible = false; //是否显示选中框
    private int cursorX;
    private int cursorY;

    private static Bounds overlayRect;


    public static boolean unlockPending = false;
    /**
     * Two slots, with -1 meaning empty; checkNewTerrain shows a dialog for the first value above
     * 0, uses value - 20 as the terrain text index, then empties the slot.
     */
    static int[] pendingSlots = {-1, -1};   // 是否解锁一个新地形，用于显示对话框

    private static Sprite terrainTexts;

    private Actor menuDialog;//小对话框

    /**
     * One flag per item id 0..6, where id = itemIndex - 40 in unlockItem; 1 means the unlock
     * dialog was already shown.
     */
    public static int[] unlockedItems = new int[7];
    public static int[] terrainFlags = new int[6];
    /**
     * Frame numbers in Stage.uiPicSheetAlt, indexed by item id 0..5; opcode 13 uses entry 2 for
     * its dialog icon.
     */
    private static int[] iconIds = {94, 93, 95, 92, 156, 144};

    public static int unusedCounter = 0;
    public static Image tipImage;
    private static Image tipImage2;
    private static Sprite textTable;

    /**
     * scrollTotal is the text id in textTable, and scrollStep is the frame counter that drives the
     * slide-in and paging states in updateScroll.
     */
    private static int scrollTotal;         //剧情
    private static int scrollLimit;
    private static int scrollStep;
    public static boolean scrolling;
    private static String scrollName; //剧情名称
    private static String scrollBody; //剧情的剩余文字
    private static int scrollPages;
    private static int scrollPage;
    /**
     * Characters per line of the story body, set in startScroll from the 200-pixel text width.
     */
    private static int scrollLineChars;
    private static Image scrollCache;

    private static int idleCounter = 0;

    private static int[] fixedFlags = {0xDEFF, 0xAFA12};

    /**
     * Five parallel slots hold the position, text and age of each floating text; they are
     * allocated together on the first addFloatText.
     */
    private static int[] floatX;    //浮动文字
    private static int[] floatY;
    private static boolean[] floatActive;
    private static String[] floatTexts;
    private static int[] floatAge;

    private static Vector floatQueue;            // 浮动文字队列
    /**
     * Counts updateFloats calls since the last floating text started; a new one starts only when
     * this reaches 6.
     */
    private static int floatDelay = 0;
    private static boolean floatReady = false;      //这个是判断什么时候能开始出下一条浮动文字的

    /**
     * Starts at 11 so drawText draws nothing until setText sets it to 0.
     */
    public int textAge = 11;
    private String textToShow;

    /**
     * pausedTotal is a baseline, the start time plus every finished pause, so the elapsed time is
     * now - pausedTotal; pauseStart is when the current pause began.
     */
    public static boolean timerStarted;        //计时
    private static long pausedTotal;
    private static long pauseStart;
    public static boolean timerPaused;
    private static long timerElapsed;

    /**
     * Keeps the screen whose map view and skill fields the opcodes read and change.
     */
    public ScriptRunner(GameScreen gameBoard) {
        game = gameBoard;
    }

    /**
     * Called once per frame. It first retries one queued script, then polls the current Lua
     * command; when no script runs, it starts the pending text stored by opcode 5.
     */
    public final void update() {
        // Only one queued script is taken per frame; if runScript still finds a script running, it
        // adds the text back at the end of the queue.
        if (pendingScripts != null && pendingScripts.size() > 0) {
            String next = pendingScripts.elementAt(0).toString();
            pendingScripts.removeElementAt(0);
            runScript(next);
        }

        if (LuaScriptRunner.isRunning()) {        //这里是LuaScriptRunner.running在finish时赋为false
            if (Dialogs.isOpen()) {
                return;
            }
            if (scrolling) {
                return;
            }
            // The finally block below sets this once the VM stops waiting, and from then on no
            // command is executed again here while it stays set.
            if (scriptDone) {
                System.out.println("iluaFunc:" + BaseLib.rawTonumber(scriptArgs[0]).intValue());
                return;
            }

            try {
                // A case runs again on every frame for the same command until it calls
                // LuaState.setbWait(false), so most cases are written as "set up once, then test a
                // condition".
                opcode = BaseLib.rawTonumber(scriptArgs[0]);
                switch (opcode) {
                    // The first poll resets the step counter and clears Effects.currentState.
                    // Later polls release the VM once a player exists and the effect state equals
                    // Effects.expectedState.
                    case 0: {
                        if (!scriptStarted) {
                            scriptStarted = true;
                            stepIndex = 0;
                            Effects.currentState = null;
                        } else if (GameScreen.player != null && Effects.currentState == Effects.expectedState) {
                            LuaState.setbWait(false);
                        }
                        break;
                    }
                    case 1: {
                        showMoveHint = true;
                        break;
                    }
                    // Waits for argument 1 frames. For example, with 3 the counter reaches 1, 2
                    // and 3 on successive polls and releases on the third; the next opcode 2 first
                    // re-arms and zeroes the counter.
                    case 2: {
                        if (!countDownArmed) {
                            countDownArmed = true;
                            countDown = 0;
                        } else {
                            countDown++;
                            if (countDown >= BaseLib.rawTonumber(scriptArgs[1]).intValue()) {
                                countDownArmed = false;
                                LuaState.setbWait(false);
                            }
                        }
                        break;
                    }
                    // Shows a green marker on the argument cell and waits until the player stands
                    // on it, then hides the move, marker and avoid hints.
                    case 3: {
                        showTargetMarker = true;
                        targetCell = BaseLib.rawTonumber(scriptArgs[1]);
                        // player.col and player.row are 1-based, hence the -1. For example, with
                        // 10 columns, col 3 and row 2 give cell 2 + 10 = 12.
                        int cellIndex = (GameScreen.player.col - 1) + (GameScreen.player.row - 1) * game.mapView.info.cols;      //计算当前格子
                        if (cellIndex == BaseLib.rawTonumber(scriptArgs[1]).intValue()) {
                            showMoveHint = false;
                            showTargetMarker = false;
                            showAvoidHint = false;
                            LuaState.setbWait(false);
                        }
                        break;
                    }
                    case 4: {
                        bombReady = true;
                        break;
                    }
                    // Stores the text, marks it pending and ends the current script; once
                    // LuaScriptRunner is no longer running, the else branch at the end of update()
                    // starts it.
                    case 5: {
                        scriptText = BaseLib.rawTostring(scriptArgs[1]);
                        scriptPending = true;
                        finishScript();
                        break;
                    }
                    // Shows the bomb prompt with input off every frame until
                    // GameScreen.selectedCount becomes positive; then it hides the prompt,
                    // re-enables bombs and releases.
                    case 6: {
                        bombReady = false;
                        showBombHint = true;
                        showHintFlag = true;
                        inputEnabled = false;
                        if (GameScreen.selectedCount > 0) {
                            showBombHint = false;
                            showHintFlag = false;
                            bombReady = true;
                            LuaState.setbWait(false);
                        }
                        break;
                    }
                    case 7: {
                        showAvoidHint = true;
                        break;
                    }
                    case 8: {
                        inputEnabled = false;
                        break;
                    }
                    // Turns input back on and waits until GameScreen.selectedCount drops back to
                    // 0.
                    case 9: {
                        inputEnabled = true;
                        showHintFlag = true;
                        if (GameScreen.selectedCount == 0) {
                            showHintFlag = false;
                            LuaState.setbWait(false);
                        }

                        break;
                    }
                    // Argument 2 is the item cell that render marks when showItemHint is set; for
                    // the one item name tested, that map tile is also set to 42.
                    case 10: {
                        itemCell = BaseLib.rawTonumber(scriptArgs[2]);
                        if (BaseLib.rawTostring(scriptArgs[1]).equals("速度碎片")) {
                            game.mapView.info.tiles[itemCell] = 42;
                        }
                        break;
                    }
                    case 12: {
                        showItemHint = true;
                        int item = (GameScreen.player.col - 1) + (GameScreen.player.row - 1) * game.mapView.info.cols;
                        if (item == BaseLib.rawTonumber(scriptArgs[1]).intValue()) {
                            showItemHint = false;
                            LuaState.setbWait(false);
                        }
                        break;
                    }
                    case 13: {
                        showHintFlag = true;
                        showTextBox(BaseLib.rawTostring(scriptArgs[1]), -1);
                        Dialogs.icon = Stage.uiPicSheetAlt.setFrame(iconIds[2]);
                        break;
                    }
                    // Ends the script: clears all tutorial flags and resumes the timer that
                    // runScript paused in mode 1.
                    case 14: {
                        scriptRunning = false;
                        resetState();
                        resumeTimer();
                        break;
                    }
                    // Two phases: the first poll starts the 16-frame flash in render, which sets
                    // Effects.waitForEffect at its end; a later poll sees that flag and releases.
                    // If the flag is already set, the poll releases at once.
                    case 15: {
                        if (Effects.waitForEffect) {
                            LuaState.setbWait(false);
                        } else {
                            if (!flashActive) {
                                flashActive = true;
                                flashFrame = 0;
                            }
                        }
                        break;
                    }
                    case 16: {
                        showTextBox(BaseLib.rawTostring(scriptArgs[1]), -1);
                        break;
                    }
                    case 17: {
                        showHintFlag = true;
                        break;
                    }
                    // Every tile with value 1 is marked in GridUnit.explosionMap and cleared to
                    // -1, all in one frame, and the wait is released at once.
                    case 18: {
                        for (int i = 0; i < game.mapView.info.tiles.length; i++) {
                            if (game.mapView.info.tiles[i] == 1) {
                                GridUnit.explosionMap[i] = 1;
                                game.mapView.info.tiles[i] = -1;
                            }
                        }
                        LuaState.setbWait(false);
                        break;
                    }
                    // Argument 1 is a cell and argument 2 a name. One specific name moves sprite
                    // slot 0; any other name selects the slot from the digits after its first four
                    // characters and also sets that slot's tileIndex from argument 3.
                    case 19: {
                        int col = BaseLib.rawTonumber(scriptArgs[1]).intValue() % game.mapView.info.cols;
                        int row = BaseLib.rawTonumber(scriptArgs[1]).intValue() / game.mapView.info.cols;
                        if (BaseLib.rawTostring(scriptArgs[2]).equals("古树长老")) {
                            SpritePool.slots[0].visible = false;
                            SpritePool.slots[0].moveTo(col + 1, row + 1);
                            Device.vibrate(0);
                        } else {
                            // The slot index parse relies on the name having at least four
                            // characters followed by an integer; otherwise substring or parseInt
                            // throws, and the catch below logs it.
                            SpritePool.slots[Integer.parseInt(BaseLib.rawTostring(scriptArgs[2]).substring(4))].visible = false;//显示为假
                            SpritePool.slots[Integer.parseInt(BaseLib.rawTostring(scriptArgs[2]).substring(4))].moveTo(col + 1, row + 1);
                            SpritePool.slots[Integer.parseInt(BaseLib.rawTostring(scriptArgs[2]).substring(4))].refresh();
                            SpritePool.slots[Integer.parseInt(BaseLib.rawTostring(scriptArgs[2]).substring(4))].tileIndex = BaseLib.rawTonumber(scriptArgs[3]);
                        }
                        break;
                    }
                    // While no shard popup is showing, one of three names starts Stage.startFlash
                    // with 0, 1 or 2. Once the popup is up and Stage.flashTick reaches 9, the
                    // skill at Stage.flashArg is unlocked and the wait is released.
                    case 20: {
                        if (!Stage.shardPopup) {
                            if (BaseLib.rawTostring(scriptArgs[1]).equals("激光炮")) {
                                Stage.startFlash(0);
                            } else if (BaseLib.rawTostring(scriptArgs[1]).equals("飞碟")) {
                                Stage.startFlash(1);
                            } else if (BaseLib.rawTostring(scriptArgs[1]).equals("保护罩")) {
                                Stage.startFlash(2);
                            }
                        } else {
                            if (Stage.flashTick >= 9) {
                                game.skillUnlocked[Stage.flashArg] = true;
                                // Sets the skill start time to 190000 ms before the current
                                // elapsed time on the pausable timer.
                                game.skillStartTime = getElapsedTime() - 190000L;
                                LuaState.setbWait(false);
                            }
                        }
                        break;
                    }
                    case 21: {   // 将屏幕移动到地格处
                        cursorLocked = true;
                        int targetX, targetY;

                        // A positive argument is a target cell converted to pixels at 24 per tile;
                        // 0 or below uses Actor.cjPos, which is given in tiles.
                        if (BaseLib.rawTonumber(scriptArgs[1]).intValue() > 0) {
                            targetX = (BaseLib.rawTonumber(scriptArgs[1]).intValue() % game.mapView.info.cols) * 24;
                            targetY = (BaseLib.rawTonumber(scriptArgs[1]).intValue() / game.mapView.info.cols) * 24;
                        } else {
                            targetX = Actor.cjPos[0] * 24;
                            targetY = Actor.cjPos[1] * 24;
                        }

                        // Keeps panning while the target's screen position fails the
                        // Display2.inRange test and the view still has scroll room on that axis;
                        // otherwise the camera is done and the VM is released.
                        if (!Display2.inRange(TileMap.toScreenX(targetX), 100, 200) && game.mapView.getScrollX() > 0 && -game.mapView.getScrollX() + game.mapView.getMaxScrollX() > 240
                                || !Display2.inRange(TileMap.toScreenY(targetY), 140, 180) && game.mapView.getScrollY() > 0 && -game.mapView.getScrollY() + game.mapView.getMaxScrollY() > 320) {
                            // Moves 12 pixels per frame toward the window. For example, a target
                            // at screen x 180 calls panX(12) each frame until it falls to 140 or
                            // below.
                            if (TileMap.toScreenX(targetX) > 140) {
                                game.mapView.panX(12);
                            } else if (TileMap.toScreenX(targetX) < 100) {
                                game.mapView.panX(-12);
                            }
                            if (TileMap.toScreenY(targetY) > 180) {
                                game.mapView.panY(12);
                            } else if (TileMap.toScreenY(targetY) < 140) {
                                game.mapView.panY(-12);
                            }
                        } else {
                            LuaState.setbWait(false);
                        }

                        break;
                    }
                    // Unlocks the camera and waits without panning; the wait is released on the
                    // first poll where neither axis's range and bound checks holds.
                    case 22: {
                        cursorLocked = false;
                        if (!Display2.inRange(TileMap.toScreenX(GameScreen.player.pixelX), 80, 160) && TileMap.toScreenX(GameScreen.spawnCol) > 24 && TileMap.toScreenX(GameScreen.maxCol) < 264
                                || !Display2.inRange(TileMap.toScreenY(GameScreen.player.pixelY), 120, 200) && TileMap.toScreenY(GameScreen.spawnRow) > 24 && TileMap.toScreenY(GameScreen.maxRow) < 344) {
                            break;
                        }
                        LuaState.setbWait(false);
                        break;
                    }
                    case 23: {
                        controlsEnabled = false;
                        break;
                    }
                    case 24: {
                        controlsEnabled = true;
                        break;
                    }
                    // Banner type 0 keeps bannerActive set after its 5 frames and only releases
                    // the VM; type 1 (opcode 26) also switches the banner off.
                    case 25: {
                        startBanner(0);
                        break;
                    }
                    case 26: {
                        startBanner(1);
                        break;
                    }
                    // Teleports the player to the argument cell, converted to 1-based column and
                    // row, and centres the map view on the player's new pixel position.
                    case 27: {
                        int newCol = BaseLib.rawTonumber(scriptArgs[1]).intValue() % game.mapView.info.cols;//列数
                        int newRow = BaseLib.rawTonumber(scriptArgs[1]).intValue() / game.mapView.info.cols;//行数
                        GameScreen.player.placeAt(newCol + 1, newRow + 1);
                        game.mapView.centerOn(GameScreen.player.pixelX, GameScreen.player.pixelY);//像素位置
                        break;
                    }
                    // Starts the reward burst only once; render runs its two phases and releases
                    // the wait when phase 1 ends. It also clears Effects.waitForEffect.
                    case 28: {
                        if (!rewardActive) {
                            burstFrame = 0;
                            rewardActive = true;
                            burstPhase = 0;
                            Effects.waitForEffect = false;
                        }
                        break;
                    }
                    // Ends a level script: clears flags, resumes the timer, and advances
                    // Stage.currentLevel when the level just played is the current one, it is
                    // below 29, and the previous mode was 1. It then saves and switches mode.
                    case 30: {
                        scriptRunning = false;
                        resetState();
                        resumeTimer();
                        System.out.println("2222222222222222222222222222");
                        GameScreen.advancedDrops = true;
                        if (Stage.currentLevel == GameScreen.levelId) {
                            if (Stage.currentLevel < 29 && game.previousMode == 1) {
                                Stage.currentLevel++;
                                Stage.startComboFlash();
                            }
                        }
                        MainCanvas.saveGame();
                        MainCanvas.saveSettings();
                        if (GameScreen.currentMode == 1) {
                            ScriptRunner.runScript("ThankForbuy()");
                            game.requestMode(1);
                        } else {
                            game.requestMode(8);
                        }
                        break;
                    }
                    case 31: {
                        openTutorialDialog();
                        break;
                    }
                    // Opens the sliding story box for text id argument 1 with limit argument 2;
                    // update() pauses command processing while it is scrolling.
                    case 32: {
                        startScroll(1, BaseLib.rawTonumber(scriptArgs[1]).intValue(), BaseLib.rawTonumber(scriptArgs[2]).intValue());
                        break;
                    }
                    case 33: {
                        GameScreen.player.speed = BaseLib.rawTonumber(scriptArgs[1]);
                        break;
                    }
                    // Releases effect and tile-map resources before asking the screen for mode 11.
                    case 34: {
                        Effects.release();
                        TileMap.releaseResources();
                        game.requestMode(11);
                        break;
                    }
                    // Moves the tree in sprite slot 0 to cell argument 1, or to cell argument 2
                    // when the first target's column lies within 2 columns of the player's column.
                    case 35: {
                        int targetX = BaseLib.rawTonumber(scriptArgs[1]).intValue() % game.mapView.info.cols;//移动目标
                        int targetY = BaseLib.rawTonumber(scriptArgs[1]).intValue() / game.mapView.info.cols;

                        // Subtracting cols << 1 moves two rows up. For example, with 15 columns,
                        // cell 47 gives pendingCell 17.
                        pendingCell = BaseLib.rawTonumber(scriptArgs[1]).intValue() - ((game.mapView.info.cols) << 1);
                        if (Math.abs(targetX - GameScreen.player.col) < 3) {
                            targetX = BaseLib.rawTonumber(scriptArgs[2]).intValue() % game.mapView.info.cols;//移动目标
                            targetY = BaseLib.rawTonumber(scriptArgs[2]).intValue() / game.mapView.info.cols;
                            pendingCell = BaseLib.rawTonumber(scriptArgs[2]).intValue() - ((game.mapView.info.cols) << 1);
                        }
                        SpritePool.slots[0].visible = false;         //这两行是移动古树
                        SpritePool.slots[0].moveTo(targetX + 1, targetY + 1);

                        Device.vibrate(0);
                        break;
                    }
                    // Same camera pan as opcode 21, but aimed at pendingCell from opcode 35.
                    case 36: {
                        cursorLocked = true;
                        int targetX = (pendingCell % game.mapView.info.cols) * 24;
                        int targetY = (pendingCell / game.mapView.info.cols) * 24;

                        if (!Display2.inRange(TileMap.toScreenX(targetX), 100, 200) && game.mapView.getScrollX() > 0 && -game.mapView.getScrollX() + game.mapView.getMaxScrollX() > 240
                                || !Display2.inRange(TileMap.toScreenY(targetY), 140, 180) && game.mapView.getScrollY() > 0 && -game.mapView.getScrollY() + game.mapView.getMaxScrollY() > 320) {
                            if (TileMap.toScreenX(targetX) > 140) {
                                game.mapView.panX(12);
                            } else if (TileMap.toScreenX(targetX) < 100) {
                                game.mapView.panX(-12);
                            }
                            if (TileMap.toScreenY(targetY) > 180) {
                                game.mapView.panY(12);
                            } else if (TileMap.toScreenY(targetY) < 140) {
                                game.mapView.panY(-12);
                            }
                        } else {
                            LuaState.setbWait(false);
                        }
                        break;
                    }
                    // bannerFrame is shared with the banners; render increments it every frame
                    // while waitCounterActive is set, so this releases about 5 frames after the
                    // first poll. runScript clears the flag.
                    case 37: {
                        if (!waitCounterActive) {
                            bannerFrame = 0;
                            waitCounterActive = true;
                        } else if (bannerFrame >= 5) {
                            LuaState.setbWait(false);
                        }
                        break;
                    }
                    // unitsActive makes update() step all six sprite slots each frame; the slot
                    // named in argument 1 starts a turn only when it is not already busy.
                    case 38: {
                        unitsActive = true;
                        if (!SpritePool.slots[Integer.parseInt(BaseLib.rawTostring(scriptArgs[1]).substring(4))].busy) {
                            SpritePool.slots[Integer.parseInt(BaseLib.rawTostring(scriptArgs[1]).substring(4))].startTurn();
                        }
                        break;
                    }
                    // The first poll allocates five empty burst slots for updateBursts; later
                    // polls count frames, start the player animation at tick 70, and release from
                    // tick 101 on.
                    case 39: {
                        if (bursts == null) {
                            bursts = new Boss[5];
                        } else {
                            if (waitTicks == 70)
                                GameScreen.player.startAnim();
                            if (waitTicks > 100)
                                LuaState.setbWait(false);
                            waitTicks++;
                        }
                        break;
                    }
                    // While GameScreen.boardState is 0, the player animation is finished;
                    // otherwise the wait is released once scriptStarted is false.
                    case 40: {
                        if (GameScreen.boardState == 0) {
                            GameScreen.player.finishAnim();
                        } else if (!scriptStarted) {
                            LuaState.setbWait(false);
                        }
                        break;
                    }
                    // Like opcode 30, but it finishes the script itself, advances the level
                    // without the previous-mode test, and always goes to mode 11.
                    case 42: {
                        scriptRunning = false;
                        resetState();
                        resumeTimer();
                        finishScript();
                        if (Stage.currentLevel == GameScreen.levelId) {
                            if (Stage.currentLevel < 29) {
                                Stage.currentLevel++;
                                Stage.startComboFlash();
                            }
                        }
                        game.requestMode(11);
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (!LuaState.getbWait()) {
                    scriptDone = true;
                }
                if (LuaState.getbNoRun()) {
                    LuaState.setbNoRun(false);
                }
            }
            // Steps sprite slots 0..5 once per frame for as long as opcode 38 has been seen since
            // the last resetState.
            if (unitsActive) {
                for (int i = 0; i < 6; i++) {
                    if (SpritePool.slots[i] != null) {
                        SpritePool.slots[i].step();
                    }
                }
            }
        } else {
            // 脚本未在运行时，补跑挂起的剧情命令
            if (scriptPending) {
                // runScript returns false when it only queued the text, so the pending flag stays
                // set and is checked again on the next frame.
                scriptPending = !runScript(scriptText);
            }
        }
    }

    /**
     * Each empty slot gets a Boss when Display2.randomInt(1, 3) returns 1. Slot 2 spawns straight
     * above the player at 180 pixels, while the others spawn within 80 pixels horizontally and 50
     * vertically of that point. Dead bursts respawn only while opcode 39 is current, and live ones
     * animate.
     */
    public final void updateBursts() {
        if (bursts != null) {
            for (int i = 0; i < bursts.length; i++) {
                if (bursts[i] == null) {
                    if (Display2.randomInt(1, 3) == 1) {
                        if (i == 2) {
                            bursts[i] = new Boss(Display2.randomInt(1, 3), GameScreen.player.pixelX, GameScreen.player.pixelY - 180);
                        } else {
                            bursts[i] = new Boss(Display2.randomInt(1, 3), Display2.randomInt(GameScreen.player.pixelX - 80, GameScreen.player.pixelX + 80), Display2.randomInt(GameScreen.player.pixelY - 180 - 50, GameScreen.player.pixelY - 180 + 50));
                        }
                    }
                } else if (bursts[i].dead) {
                    // On respawn it is slot 0, not slot 2, that goes directly above the player.
                    if (39 == opcode) {
                        if (i == 0) {
                            bursts[i] = new Boss(Display2.randomInt(1, 3), GameScreen.player.pixelX, GameScreen.player.pixelY - 180);
                        } else {
                            bursts[i] = new Boss(Display2.randomInt(1, 3), Display2.randomInt(GameScreen.player.pixelX - 80, GameScreen.player.pixelX + 80), Display2.randomInt(GameScreen.player.pixelY - 180 - 50, GameScreen.player.pixelY - 180 + 50));
                        }
                    }
                } else {
                    bursts[i].updateAnim();
                }
            }
        }
    }

    private void startBanner(int type) {
        bannerType = type;
        bannerFrame = 0;
        bannerActive = true;
    }

    /**
     * Draws, in order: the flash, the item and target markers, text prompts, key bubbles, the
     * reward burst, banner counters and the closable overlay; several of these release the VM when
     * their animation ends.
     */
    public final void render(Graphics g) {
        frameCounter++;
        // Masking to 24 bits keeps the counter non-negative, so frameCounter % dirOffsets.length
        // is always a valid bob index.
        frameCounter = frameCounter & ((1 << 24) - 1);

        // The flash lasts 16 frames, flashFrame 0 to 15. Its y goes from -20 toward the player's
        // screen y minus 20 as flashFrame / 15 grows; at the end it sets Effects.waitForEffect for
        // opcode 15.
        if (flashActive) {
            int screenScale = Math.abs(TileMap.toScreenX(GameScreen.player.pixelX));
            int screenScaleY = Math.abs(TileMap.toScreenY(GameScreen.player.pixelY)) * flashFrame / 15 - 20;
            Stage.teachSheet.setFrame(33);
            Stage.teachSheet.drawFrame(screenScale, screenScaleY, Graphics.HCENTER | Graphics.VCENTER);
            if (flashFrame > 14) {
                flashActive = false;
                Effects.waitForEffect = true;
            }
            flashFrame++;
        }

        int itemScreenX;
        int itemScreenY;
        if (showItemHint) {
            // tileW is used for both axes, so the cell maps to a square tile. For example, with 10
            // columns and tileW 24, cell 23 is pixel (72, 48).
            itemScreenX = itemCell % game.mapView.info.cols * game.mapView.info.tileW;
            itemScreenY = itemCell / game.mapView.info.cols * game.mapView.info.tileW;
            MainCanvas.drawOutlinedSprite("请触碰道具", 0xFFFFFF, 0x0, 120, 70, 17);
            Stage.teachSheet.setFrame(6);
            Stage.teachSheet.drawFrame(TileMap.toScreenX(itemScreenX) + game.mapView.info.tileW / 2, TileMap.toScreenY(itemScreenY) + game.mapView.info.tileW / 2 - 10 + (Stage.dirOffsets[frameCounter % Stage.dirOffsets.length] << 1), Graphics.HCENTER | Graphics.BOTTOM);
        }

        int screenTargetX;
        int screenTargetY;
        if (showTargetMarker) {
            screenTargetX = targetCell % game.mapView.info.cols * game.mapView.info.tileW;
            screenTargetY = targetCell / game.mapView.info.cols * game.mapView.info.tileW;
            g.setColor(0x00AA08);
            g.drawRect(TileMap.toScreenX(screenTargetX), TileMap.toScreenY(screenTargetY), game.mapView.info.tileW, game.mapView.info.tileW);
            g.drawRect(TileMap.toScreenX(screenTargetX) + 1, TileMap.toScreenY(screenTargetY) + 1, game.mapView.info.tileW - 2, game.mapView.info.tileW - 2);
            // The outer white rectangle appears only on frames where the bob offset is 1, so it
            // blinks in step with the arrow.
            if (Stage.dirOffsets[frameCounter % Stage.dirOffsets.length] == 1) {
                g.setColor(0xFFFFFF);
                g.drawRect(TileMap.toScreenX(screenTargetX) - 1, TileMap.toScreenY(screenTargetY) - 1, game.mapView.info.tileW + 2, game.mapView.info.tileW + 2);
            }
            Stage.teachSheet.setFrame(6);
            Stage.teachSheet.drawFrame(TileMap.toScreenX(screenTargetX) + game.mapView.info.tileW / 2, TileMap.toScreenY(screenTargetY) + game.mapView.info.tileW / 2 + (Stage.dirOffsets[frameCounter % Stage.dirOffsets.length] << 1), Graphics.HCENTER | Graphics.BOTTOM);
        }

        if (showAvoidHint) {
            MainCanvas.drawOutlinedSprite("请前往此处躲避炸弹", 0xFFFFFF, 0x0, 120, 70, 17);
        }

        if (showBombHint) {
            MainCanvas.drawOutlinedSprite("请按5键放置炸弹", 0xFFFFFF, 0x0, 120, 70, 17);
            drawBubble(TileMap.toScreenX(GameScreen.player.pixelX), TileMap.toScreenY(GameScreen.player.pixelY) - 40, 5);
        }

        if (showMoveHint) {
            MainCanvas.drawOutlinedSprite("请按2、4、6、8键移动到发光位置", 0xFFFFFF, 0x0, 120, 70, 17);
            drawBubble(TileMap.toScreenX(GameScreen.player.pixelX), TileMap.toScreenY(GameScreen.player.pixelY) - 40, 2);
            drawBubble(TileMap.toScreenX(GameScreen.player.pixelX), TileMap.toScreenY(GameScreen.player.pixelY) + 5, 8);
            drawBubble(TileMap.toScreenX(GameScreen.player.pixelX) - 20, TileMap.toScreenY(GameScreen.player.pixelY) - 20, 4);
            drawBubble(TileMap.toScreenX(GameScreen.player.pixelX) + 20, TileMap.toScreenY(GameScreen.player.pixelY) - 20, 6);
        }

        if (rewardActive) {
            // Phase 0 lifts the sprite 5 pixels per frame for 10 frames; phase 1 sends 20
            // particles outward for 21 more frames, then ends and releases the VM.
            switch (burstPhase) {
                default:
                    break;
                case 0: {
                    burstFrame++;
                    Stage.teachSheet.setFrame(33);
                    Stage.teachSheet.drawFrame(TileMap.toScreenX(GameScreen.player.pixelX), TileMap.toScreenY(GameScreen.player.pixelY) - burstFrame * 5, Graphics.HCENTER | Graphics.VCENTER);
                    if (burstFrame >= 10) {
                        burstPhase++;
                        burstFrame = 0;
                        for (int i = 0; i < particleDx.length; i++) {
                            // i / 5 * 90 splits the 20 particles into four groups of five, each
                            // given an angle in its own 90-degree quarter, for example i = 7 gives
                            // 90..179 degrees, and a speed of 15..25.
                            particleDx[i] = Display2.randomInt(0, 89) + i / 5 * 90;
                            particleDy[i] = Display2.randomInt(15, 25);
                        }
                    }
                    break;
                }
                case 1: {
                    Stage.teachSheet.setFrame(63);
                    for (int i = 0; i < particleDx.length; i++) {
                        // The radius is speed * frame. For example, speed 20 at frame 10 places a
                        // particle 200 units along its angle, scaled by the 10-bit sine and cosine
                        // helpers.
                        Stage.teachSheet.drawFrame(TileMap.toScreenX(GameScreen.player.pixelX) + sinScaled(particleDx[i], particleDy[i] * burstFrame), TileMap.toScreenY(GameScreen.player.pixelY) - 50 + cosScaled(particleDx[i], particleDy[i] * burstFrame), Graphics.HCENTER | Graphics.VCENTER);
                    }
                    burstFrame++;
                    if (burstFrame > 20) {
                        rewardActive = false;
                        LuaState.setbWait(false);
                    }
                    break;
                }
            }
        }

        // Counts banner frames up to 5 and releases the VM on the fifth; type 1 also turns itself
        // off there, while type 0 stays active with a frozen counter.
        if (bannerActive) {
            if (bannerType == 0) {
                if (bannerFrame < 5) {
                    bannerFrame++;
                    if (bannerFrame >= 5) {
                        LuaState.setbWait(false);
                    }
                }
            } else if (bannerFrame <= 5) {
                bannerFrame++;
                if (bannerFrame >= 5) {
                    bannerActive = false;
                    LuaState.setbWait(false);
                }
            }
        }

        // A registered key closes the whole overlay (image, text, rectangle and cursor) and
        // forgets all the keys.
        if ((activeIds.contains(Display2.keyCode + ""))) {
            overlayRect = null;
            overlayImage = null;
            overlayText = null;
            dialogOpen = false;
            activeIds.removeAllElements();
            cursorVisible = false;
        }

        if (overlayImage != null) {
            Display2.g.drawImage(overlayImage, 120, messageY, Graphics.HCENTER | Graphics.TOP);
        }
        if (overlayText != null) {
            MainCanvas.drawOutlinedSprite(overlayText, 0xFFFFFF, 0x0, 120, messageY, 17);
        }
        // The rectangle's tag counts frames modulo 65536; tag / 2 % 2 switches its colour between
        // black and white every two frames.
        if (overlayRect != null) {
            Bounds rect = overlayRect;
            rect.tag++;
            rect.tag &= 65535;
            Display2.g.setColor((rect.tag / 2) % 2 == 1 ? 0 : 0xFFFFFF);
            Display2.g.drawRect(rect.x, rect.y, rect.width, rect.height);

            if (cursorVisible) {
                Stage.teachSheet.setFrame(6);
                Stage.teachSheet.drawFrame(cursorX, cursorY + (Stage.dirOffsets[frameCounter % Stage.dirOffsets.length] << 1), Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        // Advances the shared bannerFrame that opcode 37 waits on.
        if (waitCounterActive) {
            bannerFrame++;
        }
    }

    /**
     * dir 2, 4, 6 or 8 draws a bobbing arrow bubble on the matching side with that digit inside;
     * any other value, such as 5 for the bomb prompt, draws teachSheet frame 8 bobbing upward.
     */
    private void drawBubble(int x, int y, int dir) {
        switch (dir) {
            case 2: {
                y -= Stage.dirOffsets[frameCounter % Stage.dirOffsets.length];
                Stage.uiPicSheetAlt.setFrame(13);
                Stage.uiPicSheetAlt.drawFrame(x, y, Graphics.HCENTER | Graphics.BOTTOM);
                Stage.drawNumber(Stage.uiPicSheetAlt.setFrame(32), x - 2, y - 7, dir, Graphics.HCENTER | Graphics.BOTTOM, 10);
                break;
            }
            case 4: {
                x -= Stage.dirOffsets[frameCounter % Stage.dirOffsets.length];
                Stage.uiPicSheetAlt.setFrame(13);
                Stage.uiPicSheetAlt.drawFrameTransformed(x, y, Graphics.RIGHT | Graphics.VCENTER, 6);
                Stage.drawNumber(Stage.uiPicSheetAlt.setFrame(32), x - 2, y - 3, dir, Graphics.RIGHT | Graphics.VCENTER, 10);
                break;
            }
            case 6: {
                x += Stage.dirOffsets[frameCounter % Stage.dirOffsets.length];
                Stage.uiPicSheetAlt.setFrame(13);
                Stage.uiPicSheetAlt.drawFrameTransformed(x, y, Graphics.LEFT | Graphics.VCENTER, 5);
                Stage.drawNumber(Stage.uiPicSheetAlt.setFrame(32), x + 1, y - 3, dir, Graphics.LEFT | Graphics.VCENTER, 10);
                break;
            }
            case 8: {
                y += Stage.dirOffsets[frameCounter % Stage.dirOffsets.length];
                Stage.uiPicSheetAlt.setFrame(13);
                Stage.uiPicSheetAlt.drawFrameTransformed(x, y, Graphics.TOP | Graphics.HCENTER, 3);
                Stage.drawNumber(Stage.uiPicSheetAlt.setFrame(32), x - 2, y, dir, Graphics.TOP | Graphics.HCENTER, 10);
                break;
            }
            default: {
                y -= Stage.dirOffsets[frameCounter % Stage.dirOffsets.length];
                Stage.teachSheet.setFrame(8);
                Stage.teachSheet.drawFrame(x, y, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            }
        }
    }

    /**
     * Starts a Lua script unless one is already running, in which case the text is queued once and
     * false is returned. A started script pauses the timer in mode 1 and resets every tutorial
     * flag.
     */
    public static boolean runScript(String script) {
        System.out.println(" 脚本运行 " + script);
        // Both scriptRunning and LuaScriptRunner.isRunning() are checked, so a script whose Lua
        // side has finished still blocks new ones until opcode 14, 30 or 42 clears scriptRunning.
        if (scriptRunning || LuaScriptRunner.isRunning()) {       //脚本运行失败时，脚本挂起
            System.out.println("脚本运行失败 ");
            if (pendingScripts == null) {
                pendingScripts = new Vector();
            }
            if (!pendingScripts.contains(script)) {
                pendingScripts.addElement(script);
            }
            return false;
        }
        System.out.println(script);
        if (GameScreen.currentMode == 1) {
            pauseTimer();
        }
        waitCounterActive = false;
        GameScreen.isPaused = false;
        scriptPending = false;
        LuaScriptRunner.running = true;
        LuaScriptRunner.getInstance().runScript(script);
        scriptRunning = true;
        // resetState also sets pendingScripts to null, so starting any script discards the scripts
        // still queued.
        resetState();
        return true;
    }

    /**
     * Marks the Lua side as finished and lets the VM continue; opcodes 5 and 42 use it to end a
     * script from inside.
     */
    public static void finishScript() {
        LuaScriptRunner.running = false;
        LuaState.setbWait(false);
    }

    /**
     * Returns tutorial hints, input locks, camera lock, counters and bursts to their idle values;
     * rewardActive, waitCounterActive, bannerFrame and scriptDone are not touched here.
     */
    private static void resetState() {
        pendingScripts = null;
        bursts = null;
        waitTicks = 0;
        unitsActive = false;
        bannerActive = false;
        flashActive = false;
        cursorLocked = false;
        controlsEnabled = true;
        countDownArmed = true;
        countDown = 0;
        bombReady = false;
        scriptStarted = false;
        stepIndex = 0;
        showMoveHint = false;
        showTargetMarker = false;
        showBombHint = false;
        showHintFlag = false;
        showAvoidHint = false;
        inputEnabled = true;
        showItemHint = false;
        targetCell = 0;
        itemCell = 0;
        dialogOpen = false;
    }

    public static void resumeWait() {
        LuaState.setbWait(false);
    }

    /**
     * Opens story text 1 with limit 1, and a 50 by 30 highlight rectangle at (15, 95) that closes
     * on key code 53 or -5.
     */
    public static void openTutorialDialog() {
        dialogOpen = true;
        startScroll(0, 1, 1);
        // 53 is the MIDP key code for the 5 key; showOverlay adds it a second time, which makes no
        // difference to the contains() test in render.
        activeIds.addElement("53");
        activeIds.addElement("-5");

        Bounds rect = newRect(15, 95, 50, 30);
        showOverlay(53, null, null, rect, 0);
    }

    /**
     * Replaces any overlay already shown, adds the closing key as a string, marks a dialog open,
     * and increments MainCanvas.levelIndex on every call.
     */
    public static void showOverlay(int key, Image image, String text, Bounds bounds, int y) {
        if (activeIds == null) {
            activeIds = new Vector();
        }
        activeIds.addElement(key + "");
        overlayImage = image;
        overlayText = text;
        overlayRect = bounds;

        dialogOpen = true;
        MainCanvas.levelIndex++;

        messageY = y;
    }

    public final void setCursor(int x, int y) { //设置选中框选的东西在哪
        cursorX = x;
        cursorY = y;
        cursorVisible = true;
    }

    /**
     * Item indices 40..46 map to ids 0..6. The first unlock of an id shows its dialog once and
     * pauses the timer if it was running, recording that pause in unlockPending; indices outside
     * that range do nothing.
     */
    public static void unlockItem(int itemIndex) {
        if ((itemIndex - 40) >= 0 && (itemIndex - 40) <= 6) {
            GameScreen.tutorialDone = true;
            int itemId = itemIndex - 40;
            if (unlockedItems[itemId] == 0) {
                if (!timerPaused) {
                    unlockPending = true;
                    pauseTimer();
                }
                unlockedItems[itemId] = 1;
                // Id 6 has its own two-line text and shows an actor in state 46 instead of an icon
                // from iconIds.
                if (itemId == 6) {  //解锁的是星之碎片
                    Actor shardActor = new Actor(MainCanvas.board);
                    shardActor.enterState(46);
                    showDialogWithMenu(new String[]{"星之碎片:", "可以在道具商店中购买道具"}, -1, shardActor);
                } else {
                    String caption = ResourceTables.captions[itemId];
                    String desc = ResourceTables.descriptions[itemId];
                    Image icon = Stage.uiPicSheetAlt.setFrame(iconIds[itemId]);
                    showDialog(new String[]{caption + ":", desc}, -1);
                    Dialogs.icon = icon;
                    if (itemId == 5) {
                        Dialogs.hint = "按3键切换回炸弹";
                    }
                }
            }
        }
    }


    /**
     * Shows at most one new-terrain dialog per call, and only in mode 1 when no dialog, script or
     * overlay is open; the terrain text sprite is loaded on the first call.
     */
    public final void checkNewTerrain() {
        if (GameScreen.currentMode != 1) {
            return;
        }
        if (Dialogs.isOpen()) {
            return;
        }
        if (LuaScriptRunner.isRunning()) {
            return;
        }
        if (dialogOpen) {
            return;
        }
        if (terrainTexts == null) {
            terrainTexts = new Sprite();
            try {
                terrainTexts.load(MainCanvas.resources.getStream(9));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < 2; i++) {
            if (pendingSlots[i] > 0) {// new terrain
                // For example, a slot value of 23 shows terrain text 3 and sets terrainFlags[3];
                // values must lie in 20..25 for terrainFlags.
                int terrainId = pendingSlots[i] - 20;
                menuDialog = new Actor(game);
                menuDialog.enterState(pendingSlots[i]);
                showDialogWithMenu(new String[]{"新地形：", terrainTexts.getText(terrainId)}, -1, menuDialog);
                menuDialog = null;
                terrainFlags[terrainId] = 1;
                pendingSlots[i] = -1;
                break;
            }
        }
    }

    /**
     * Loads both tip images on first use and shows the message in a yes/no dialog with the same
     * panel styling as the other dialogs.
     */
    public static void showTip(String message) {
        if (tipImage == null) {
            try {
                tipImage = Image.createImage("/tip.png");
                tipImage2 = Image.createImage("/tip2.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Dialogs.drawPanel(tipImage, 0xffecd8, 100, 12, 12, tipImage2);
        Dialogs.setPanelColor(0x771907);
        Dialogs.show(message, "是", "否");
    }

    /**
     * Shows the two-line dialog, then gives it a 2-pixel-wide mutable image as its icon, 24 pixels
     * tall for state 46 and 32 otherwise, plus a fresh popup actor copying the given actor's
     * state.
     */
    private static void showDialogWithMenu(String[] tip, int tag, Actor popup) {
        showDialog(tip, -1);
        Dialogs.icon = Image.createImage(2, popup.state == 46 ? 24 : 32);
        Dialogs.popup = new Actor(MainCanvas.board);
        Dialogs.popup.setStateQuick(popup.state);
    }

    /**
     * tip[0] becomes the dialog title and tip[1] its body; the tip images are loaded lazily as in
     * showTip.
     */
    private static void showDialog(String[] tip, int tag) {
        if (tipImage == null) {
            try {
                tipImage = Image.createImage("/tip.png");
                tipImage2 = Image.createImage("/tip2.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Dialogs.drawPanel(tipImage, 0xffecd8, 100, 12, 12, tipImage2);
        Dialogs.setPanelColor(0x771907);
        Dialogs.title = tip[0];
        Dialogs.show(tip[1], tag);
    }

    public static void showTextBox(String tip, int tag) {
        if (tipImage == null) {
            try {
                tipImage = Image.createImage("/tip.png");
                tipImage2 = Image.createImage("/tip2.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Dialogs.drawPanel(tipImage, 0xffecd8, 100, 12, 12, tipImage2);
        Dialogs.setPanelColor(0x771907);
        Dialogs.show(tip, tag);
    }

    /**
     * Draws up to three lines of the text starting at line pageOffset, each lineChars long, always
     * at x 20. Line n is drawn at y + lineHeight * n, so the caller subtracts pageOffset lines
     * from y.
     */
    private static void drawWrappedText(Graphics g, String text, int x, int y, int lineChars, int pageOffset) {
        if (text.length() > lineChars) {
            g.setColor(0x6A0000);
            for (int lineIndex = pageOffset; lineIndex < text.length() / lineChars + 1 && (lineIndex - pageOffset) <= 2; lineIndex++) {
                // The remaining text fitting on one line marks the last line, which ends the loop.
                // For example, 25 characters at 10 per line draw 10, 10 and then 5.
                if (text.substring(lineIndex * lineChars).length() <= lineChars) {
                    Display2.g.drawString(text.substring(lineIndex * lineChars), 20, y + Display2.lineHeight * lineIndex, Graphics.LEFT | Graphics.TOP);
                    return;
                }
                Display2.g.drawString(text.substring(lineIndex * lineChars, (lineIndex + 1) * lineChars), 20, y + Display2.lineHeight * lineIndex, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            g.setColor(0x6A0000);
            Display2.g.drawString(text, 20, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws every line, 14 pixels apart, in colour extra, splitting the text every lineChars
     * characters with no word breaks.
     */
    public static void drawWrapped(Graphics g, String text, int x, int y, int lineChars, int extra) {//每行显示字数
        g.setColor(extra);
        if (text.length() > lineChars) {
            for (int lineIndex = 0; lineIndex < text.length() / lineChars + 1; lineIndex++) {
                if (text.substring(lineIndex * lineChars).length() <= lineChars) {
                    Sprite.drawText(text.substring(lineIndex * lineChars), x, y + lineIndex * 14, Graphics.LEFT | Graphics.TOP, true);
                    return;
                }
                Sprite.drawText(text.substring(lineIndex * lineChars, (lineIndex + 1) * lineChars), x, y + lineIndex * 14, Graphics.LEFT | Graphics.TOP, true);
            }
        } else {
            Sprite.drawText(text, x, y, Graphics.LEFT | Graphics.TOP, true);
        }
    }

    /**
     * Fixed 14 characters per line and 24-pixel spacing, each line centred at x 120 with an
     * outline; the x and style parameters are not read.
     */
    public static void drawWrappedCentered(Graphics g, String text, int x, int y, int style, int color, int colorMode) {
        int lineSpacing = 24;
        int charsPerLine = 14;
        g.setColor(color);
        if (text.length() > charsPerLine) {
            for (int lineIndex = 0; lineIndex < text.length() / charsPerLine + 1; lineIndex++) {
                if (text.substring(lineIndex * charsPerLine).length() <= charsPerLine) {
                    MainCanvas.drawOutlinedSprite(text.substring(lineIndex * charsPerLine), color, colorMode, 120, y + lineSpacing * lineIndex, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                MainCanvas.drawOutlinedSprite(text.substring(lineIndex * charsPerLine, (lineIndex + 1) * charsPerLine), color, colorMode, 120, y + lineSpacing * lineIndex, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            MainCanvas.drawOutlinedSprite(text, color, colorMode, 120, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * scrollStep drives the story box: step 0 splits the text, steps 0..3 slide the box up, the
     * body appears after step 4, and keys page it after step 5. The step keeps counting each frame
     * while scrolling.
     */
    public final void updateScroll() {
        if (!scrolling) {
            return;
        }
        String storyText = textTable.getText(scrollTotal);
        int state = scrollStep;

        String body = storyText;
        // The box is tall enough for three body lines plus 20 pixels of margin.
        int fullHeight = 20 + 3 * Display2.lineHeight;       //框框完整高度
        int slideDistance = fullHeight;    //滑动距离
        if (tipImage == null) {
            try {
                tipImage = Image.createImage("/tip.png");

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // The story text must contain a full-width colon separating name and body; without one,
        // indexOf returns -1 and substring throws.
        if (state == 0) {
            int colonIndex = body.indexOf("：");   //以全角冒号分隔名称与正文
            scrollName = body.substring(0, colonIndex);//第一个 :前是文字名称
            System.out.println("name=" + scrollName);
            scrollBody = body.substring(colonIndex + 1);
            // Ceiling division gives the body line count. For example, 45 characters at 20 per
            // line give 2 + 1 = 3 lines.
            scrollPages = scrollBody.length() / scrollLineChars + (scrollBody.length() % scrollLineChars == 0 ? 0 : 1);//剩余文字的行数
            scrollPage = 0;
            scrollCache = null;
        }

        if (state < 4) {
            // The slide grows by 74/3 pixels per step: steps 1, 2 and 3 give 24, 49 and 74, each
            // capped at the full height.
            slideDistance = (state * 74) / 3;
        }
        if (slideDistance > fullHeight) {
            slideDistance = fullHeight;
        }

        if (state >= 2)
            scrollName.length();
        Dialogs.drawDialogBox(Display2.g, tipImage, 0xffecd8, 100, 0, 320 - slideDistance, 240, fullHeight);

        Stage.uiPicSheetAlt.setFrame(91);
        Stage.uiPicSheetAlt.drawFrame(5, 320 - slideDistance + 6, Graphics.LEFT | Graphics.BOTTOM);

        Display2.g.setColor(0xF4B700);
        Display2.g.drawLine(5, 320 - slideDistance + 5, 90, 320 - slideDistance + 5);  //画一条线
        Display2.g.setColor(0x6A0000);
        Sprite.drawText(scrollName, 46, 320 - slideDistance + 5, Graphics.HCENTER | Graphics.BOTTOM, true);
        if (state > 4) {
            Stage.teachSheet.setFrame(77);
            Stage.teachSheet.drawFrame(240, 320 - slideDistance - 3, Graphics.RIGHT | Graphics.VCENTER);
            // Shifting y up by scrollPage lines cancels drawWrappedText's own offset, so the first
            // visible line of each page sits at the same spot.
            drawWrappedText(Display2.g, scrollBody, 20, 308 - Display2.lineHeight * 3 - scrollPage * Display2.lineHeight, scrollLineChars, scrollPage);//画文字
        }

        // Keys 53, -5, -6 and 1001 advance three lines; when no lines remain beyond the current
        // page, scrolling stops, and update() resumes running commands.
        if (state > 5) {
            if (Display2.keyCode == 53 || Display2.keyCode == -5 || Display2.keyCode == -6 || Display2.keyCode == 1001) {
                if (scrollPage + 3 >= scrollPages) { //一行一行的剧情也结束了
                    scrolling = false;
                } else {
                    scrollPage += 3;
                }
            }
        }
        if (scrolling || scrollTotal >= scrollLimit) {
            scrollStep++;
        }
    }

    /**
     * Reloads the story text table on every call and resets the step counter. The line width is
     * 200 / GameConfig.charWidth; for example, a charWidth of 12 gives 16 characters.
     */
    public static void startScroll(int effect, int textId, int limit) {
        try {
            if (textTable == null) {
                textTable = new Sprite();
            }
            textTable.load(MainCanvas.resources.getStream(7));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        scrollTotal = textId;
        scrollLimit = limit;
        scrollStep = 0;
        scrolling = true;
        scrollLineChars = 200 / GameConfig.charWidth;
    }

    /**
     * The text is queued while updateFloats has not run since the last start or fewer than 6
     * updates have passed. Otherwise it takes the first free slot 40 pixels above the player, or
     * overwrites slot 0 (without resetting its age) when all five are in use.
     */
    public static void addFloatText(String text) {
        if (floatX == null) {
            floatX = new int[5];
            floatY = new int[5];
            floatActive = new boolean[5];
            floatTexts = new String[5];
            floatAge = new int[5];
            floatQueue = new Vector();
        }
        if (!floatReady || floatDelay < 6) {
            floatQueue.addElement(text);
            return;
        }
        floatDelay = 0;
        for (int i = 0; i < 5; i++) {
            if (!floatActive[i]) {
                floatActive[i] = true;
                floatTexts[i] = text;
                floatX[i] = GameScreen.player.pixelX;
                floatY[i] = GameScreen.player.pixelY - 40;
                floatAge[i] = 0;
                floatReady = false;
                return;
            }
        }
        floatActive[0] = true;
        floatTexts[0] = text;
        floatX[0] = GameScreen.player.pixelX;
        floatY[0] = GameScreen.player.pixelY - 40;
        floatReady = false;
    }

    /**
     * Moves each active text up 5 pixels per frame and drops it after 21 frames. After every 6th
     * update since the last start, it starts the oldest queued text.
     */
    public static void updateFloats() {
        if (floatActive == null) {
            return;
        }
        // Setting floatReady here allows the addFloatText call below to place a queued text
        // instead of queuing it again.
        floatReady = true;
        for (int i = 0; i < 5; i++) {
            if (floatActive[i]) {
                floatY[i] -= 5;
                floatAge[i]++;
                if (floatAge[i] > 20) {
                    floatActive[i] = false;
                }
            }
        }
        floatDelay++;
        if (floatDelay < 6) {
            return;
        }
        if (0 < floatQueue.size()) {
            addFloatText(floatQueue.elementAt(0).toString());
            floatQueue.removeElementAt(0);
        }
    }

    /**
     * Each active text is drawn with a one-pixel black outline, then in yellow, then again in red
     * clipped to the upper half of a text line, giving a two-tone fill; the clip is reset to the
     * full 240 by 320 screen.
     */
    public static void drawFloats() {

        if (floatActive == null) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            if (floatActive[i]) {
                String text = floatTexts[i];
                int screenX = TileMap.toScreenX(floatX[i]);
                int screenY = TileMap.toScreenY(floatY[i]);
                int colorMain = 0xF44216;
                int colorEdge = 0xFCDB39;
                int anchor = Graphics.HCENTER | Graphics.BOTTOM;

                // Anchor 33 equals Graphics.HCENTER | Graphics.BOTTOM, the same anchor as the
                // coloured passes.
                Display2.g.setColor(0);
                Sprite.drawText(text, screenX - 1, screenY, 33, true);
                Sprite.drawText(text, screenX + 1, screenY, 33, true);
                Sprite.drawText(text, screenX, screenY - 1, 33, true);
                Sprite.drawText(text, screenX, screenY + 1, 33, true);

                Display2.g.setColor(colorEdge);
                Sprite.drawText(text, screenX, screenY, anchor, true);

                Display2.g.setClip(0, screenY - Display2.lineHeight / 2, 240, Display2.lineHeight / 2);
                Display2.g.setColor(colorMain);
                Sprite.drawText(text, screenX, screenY, anchor, true);
                Display2.g.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Restarting the age at 0 makes drawText show the new text for its 11 frames.
     */
    public final void setText(String text) {
        textAge = 0;
        textToShow = text;
    }

    /**
     * Draws while textAge is 0..10, rising 2 pixels per frame from y 270 to 250.
     */
    public final void drawText() {
        if (textAge > 10) {
            return;
        }
        drawOutlinedText(textToShow, 120, 270 - (textAge << 1), Graphics.HCENTER | Graphics.BOTTOM);
        textAge++;
    }

    // 始终以屏幕中线 x=120、HCENTER|BOTTOM 绘制，x 与 anchor 参数不起作用
    public static void drawOutlinedText(String text, int x, int y, int anchor) {
        // Same layering as drawFloats: a dark outline, a white fill, then yellow over the clipped
        // upper half.
        int shadowColor = 0x4b0000;
        int textColor = 0xffffff;
        int borderColor = 0xfbfa31;
        Display2.g.setColor(shadowColor);
        Sprite.drawText(text, 119, y, Graphics.HCENTER | Graphics.BOTTOM, true);
        Sprite.drawText(text, 121, y, Graphics.HCENTER | Graphics.BOTTOM, true);
        Sprite.drawText(text, 120, y - 1, Graphics.HCENTER | Graphics.BOTTOM, true);
        Sprite.drawText(text, 120, y + 1, Graphics.HCENTER | Graphics.BOTTOM, true);
        Display2.g.setColor(textColor);
        Sprite.drawText(text, 120, y, Graphics.HCENTER | Graphics.BOTTOM, true);
        Display2.g.setClip(0, y - Display2.lineHeight / 2, 240, Display2.lineHeight / 2);
        Display2.g.setColor(borderColor);

        Sprite.drawText(text, 120, y, Graphics.HCENTER | Graphics.BOTTOM, true);
        Display2.g.setClip(0, 0, 240, 320);
    }

    /**
     * A single +360 is added to negative angles, so inputs below -360 stay negative; the >> 10
     * treats Display2.sin as fixed point with 10 fraction bits.
     */
    public static int sinScaled(int degrees, int value) {
        if (degrees < 0) {
            degrees += 360;
        }
        while (degrees >= 360) {
            degrees -= 360;
        }
        return (Display2.sin(degrees) * value) >> 10;
    }

    public static int cosScaled(int degrees, int value) {
        if (degrees < 0) {
            degrees += 360;
        }
        while (degrees >= 360) {
            degrees -= 360;
        }
        return (Display2.cos(degrees) * value) >> 10;
    }

    public static Bounds newRect(int x, int y, int width, int height) {
        Bounds bounds = new Bounds(x, y, width, height);
        return bounds;
    }

    /**
     * Sets both the baseline and the pause start to now, so the elapsed time starts from 0 and the
     * timer runs.
     */
    public static void startTimer() {
        timerPaused = false;
        timerStarted = true;
        pausedTotal = System.currentTimeMillis();
        pauseStart = System.currentTimeMillis();
        timerElapsed = 0L;
    }

    /**
     * A second pause while already paused is ignored, so the first pause start is kept.
     */
    public static void pauseTimer() {
        System.out.println(" pause time");
        if (timerPaused) {
            return;
        }
        timerPaused = true;
        pauseStart = System.currentTimeMillis();
    }

    /**
     * Adds the pause length to the baseline. For example, starting at 1000, pausing at 5000 and
     * resuming at 8000 give a baseline of 4000, so at 10000 the elapsed time is 6000.
     */
    public static void resumeTimer() {
        System.out.println(" ResumeTimer ");
        if (timerPaused) {
            timerPaused = false;
            pausedTotal = pausedTotal + System.currentTimeMillis() - pauseStart;
        }
    }

    /**
     * While paused, or before startTimer, it returns the last value computed, so the elapsed time
     * freezes during pauses.
     */
    public static long getElapsedTime() {
        if (timerStarted && !timerPaused) {
            timerElapsed = System.currentTimeMillis() - pausedTotal;
        }
        return timerElapsed;
    }
}
