/*
 * Drives three screens chosen by MainCanvas.state: a tile wipe transition (1), a sound on/off
 * prompt (4) and asset loading over a progress backdrop (5), each ending by asking MainCanvas for
 * state 0. Loading runs in steps: render raises loadProgress each frame, updateLoading starts a
 * LoadTask thread on every fifth step, and tickLoader passes the current loadIndex to the host's
 * load method. Static fields carry loader state between the UI thread and the loader threads, and
 * the loader methods synchronize on the class. releaseResources frees whatever the previous state
 * held.
 */
package game;

import engine.core.ui.Device;
import engine.core.ui.Display2;
import engine.core.device.LoadTask;
import engine.core.res.ResourcePack;
import engine.core.util.debug.Logger;
import engine.core.sprite.anim.SpriteData;

import st.Stage;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen
{
    private static MainCanvas host;
    private static ResourcePack loadedAssets = null;

    private Image soundIcon;
    private int drawStep = 0;

    /**
     * Set to -100 once loading finishes, which makes tickLoader stop calling the host.
     */
    private static int loadState = 0;
    private static int loadIndex = 0;
    /**
     * False while a started loader has not yet been stopped through stopLoaderThread.
     */
    private static boolean loadDone = true;
    private static LoadTask loaderThread;
    private static int loadProgress = 0;

    public LoadingScreen(MainCanvas host)
    {
        int[] colors1 = {5898289, 2293861, 1835040, 4259920};
        int[] colors2 = {5374004, 2424927, 2293796, 4259913};
        int[] colors3 = {360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575};
        int[] colors4 = {3801145, 3932220, 5111869, 2752585, 2490440};

        LoadingScreen.host = host;
        loadState = 0;
    }

    /**
     * Only the loading state does work here: it resets the progress and tile counters and loads
     * the asset pack, ignoring a failed load, which leaves loadedAssets null. The player and the
     * UI data loader are created once and kept across later loads.
     */
    public final void startLoading()
    {
        switch (MainCanvas.state)
        {
            case 5:
                Logger.log("Change to loading.", (byte) 1);
                drawStep = 1;
                try
                {
                    loadedAssets = ResourcePack.load("load", 5);
                }
                catch (Exception exc)
                {
                }

                loadProgress = 0;
                loadState = 0;

                if (GameScreen.player == null)
                {
                    GameScreen.player = new Effects();
                }

                if (Stage.uiDataLoader == null)
                {
                    Stage.uiDataLoader = new SpriteData(GameScreen.uiManager, "uidata", 40);
                }
                break;

            default:
                break;
        }
    }

    public final void render()
    {
        switch (MainCanvas.state)
        {
            case 1:
            {
                // shrinking-tile screen transition
                Display2.fillScreen(16777215);
                Display2.g.setColor(0);

                boolean allDone = true;
                int row, col;

                for (col = 0; col < 9; col++)
                {
                    for (row = 0; row < 11; row++)
                    {
                        int cellSpacing = 30;
                        // A cell shrinks as drawStep grows and vanishes once drawStep passes col +
                        // row + 33, so the top-left cell goes at 34 and the bottom-right at 52,
                        // wiping diagonally; sizes are capped at the 30x32 cell and centred in it.
                        int fillW = col + row + cellSpacing - drawStep + 3;
                        int fillH = col + row + 32 - drawStep + 3;

                        if (fillW >= 0 && fillH >= 0)
                        {
                            if (fillW > cellSpacing)
                                fillW = cellSpacing;
                            if (fillH > 32)
                                fillH = 32;

                            int xOffset = (cellSpacing - fillW) >> 1;
                            int yOffset = (32 - fillH) >> 1;

                            Display2.g.fillRect(col * cellSpacing + xOffset, (row << 5) + yOffset, fillW, fillH);

                            // A cell drawn even at zero size keeps the transition running for
                            // another frame.
                            allDone = false;
                        }
                    }
                }

                drawStep++;

                if (allDone)
                {
                    MainCanvas.setPendingState(0);
                }
                return;
            }

            case 4:
            {
                Graphics g = Display2.g;
                Display2.fillScreen(0);

                switch (Display2.keyCode)
                {
                    case -7:
                        MainCanvas.selectedIndex = 0;
                        MainCanvas.setPendingState(0);
                        Device.setVolume(0, 0);
                        MainCanvas.soundOn = false;
                        System.out.println(" 关闭声音");
                        break;

                    case -6:
                    case -5:
                    case 53:
                        // On first run the level is set to 2 and saved; later runs read the saved
                        // level, and 0 becomes 2. Volume is the level times 20, so level 3 gives
                        // 60.
                        if (MainCanvas.firstRun)
                        {
                            MainCanvas.selectedIndex = 2;
                            MainCanvas.saveLevel();
                        }
                        else
                        {
                            MainCanvas.selectedIndex = MainCanvas.loadLevel();
                        }
                        if (MainCanvas.selectedIndex == 0)
                        {
                            MainCanvas.selectedIndex = 2;
                        }
                        MainCanvas.setPendingState(0);
                        Device.setVolume(MainCanvas.selectedIndex * 20, MainCanvas.selectedIndex * 20);
                        MainCanvas.soundOn = true;
                        break;

                    default:
                        break;
                }

                // The icon is loaded once and kept until releaseResources runs after this state is
                // left; a failed load is logged and the prompt is drawn as text only.
                if (soundIcon == null)
                {
                    try
                    {
                        ResourcePack pack = ResourcePack.load("load", 0);
                        soundIcon = pack.getImage(7);
                        pack.release();
                        System.gc();
                    }
                    catch (Exception e)
                    {
                        Logger.log(new StringBuffer().append("err @ create sound pic : ").append(e.getMessage())
                                .toString(), (byte) 3);
                    }
                }

                if (soundIcon != null)
                {
                    g.drawImage(soundIcon, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                }

                // 绘制 "开启声音？" 提示文字
                g.setColor(16777215);
                g.drawString("开启声音？", 120, 165, Graphics.TOP | Graphics.HCENTER);

                // 绘制底部按钮文字: "是" (左) 和 "否" (右)
                MainCanvas.drawText("是", 16777215);
                MainCanvas.drawTextRight("否", 16777215);
                break;
            }

            case 5:
                Display2.fillScreen(0);

                Stage.drawBackdrop(loadProgress);
                loadProgress++;

                updateLoading();
                return;

            default:
                break;
        }
    }

    public final void releaseResources()
    {
        // Frees by the state being left: the prompt icon, or the loading pack followed by a
        // collection pass.
        switch (MainCanvas.prevState)
        {
            case 4:
                soundIcon = null;
                break;

            case 5:
                if (loadedAssets != null)
                {
                    loadedAssets.release();
                    loadedAssets = null;
                    System.gc();
                    return;
                }
                break;

            default:
                break;
        }
    }

    public static void drawPaused()
    {
        Display2.g.setColor(0);
        Display2.g.fillRect(0, 0, 240, 320);

        Display2.g.setColor(16777215);
        Display2.g.drawString("游戏暂停中...", 120, 151, Graphics.TOP | Graphics.HCENTER);

        MainCanvas.drawText("继续游戏", 1048575);
    }

    /**
     * Records the step to load and clears loadDone before the thread starts, so updateLoading
     * holds off until stopLoaderThread marks it done.
     */
    private static synchronized void startLoaderThread(int index)
    {
        loadIndex = index;
        loadDone = false;
        loaderThread = new LoadTask();
        new Thread(loaderThread).start();
    }

    public static synchronized void stopLoaderThread()
    {
        loadDone = true;
        loadIndex = -1;
        loaderThread = null;
    }

    /**
     * An exception from the host load is printed and not rethrown.
     */
    public static final synchronized void tickLoader()
    {
        if (loadState >= -1)
        {
            try
            {
                host.load(loadIndex);
                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private static void updateLoading()
    {
        // Only even animation ticks touch the loader; on those, a step that is a multiple of five
        // starts a new loader, and otherwise an unfinished loader returns early and skips the
        // completion check below.
        if (MainCanvas.animTick % 2 == 0)
        {
            try
            {
                if (loadProgress % 5 == 0)
                {
                    startLoaderThread(loadProgress);
                }
                else if (!loadDone)
                {
                    return;
                }
            }
            catch (Exception e)
            {
                Logger.logDetail("loading err:", e.getMessage(), (byte) 3);
            }
        }

        // Since render raises loadProgress before calling here, completion comes on the frame it
        // reaches 52; -100 then disables tickLoader.
        if (loadProgress >= 52)
        {
            MainCanvas.setPendingState(0);
            loadState = -100;
        }
    }
}
