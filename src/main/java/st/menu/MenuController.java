/*
 * Maps the host's current state code to menu actions: opening a URL through the platform and then
 * ending the app, or showing and answering an exit dialog. handleLaunch and handleBack both read
 * source.getState() when called, so the host decides which branch runs. For state 204,
 * handleLaunch must show the dialog before handleBack can find a result there.
 */
package st.menu;

import engine.core.ui.Device;
import engine.core.ui.Dialogs;
import engine.core.ui.Display2;

import game.STA;

public final class MenuController {
    private boolean requesting;
    private StateSource source;
    private String gameUrl;
    private String logSuffix;

    /**
     * Only the host is supplied; gameUrl and logSuffix are fixed here and never reassigned in the
     * shown code.
     */
    public MenuController(StateSource host) {
        gameUrl = "http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID";
        logSuffix = "\u65B9\u6CD5\u4E3A\u7A7A\uFF0C\u53EF\u80FD\u672C\u6E20\u9053\u4E0D\u9700\u8981\u8BE5\u65B9\u6CD5\uFF0C\u8BF7\u68C0\u67E5\uFF01";
        source = host;
    }

    /**
     * State 201 opens the URL from the GameCenterUrl app property. State 220 first stops the
     * display loop and sound, then opens gameUrl. Any other state does nothing.
     */
    public final void handleLaunch() {
        switch (source.getState()) {
            case 201 -> launchUrl(STA.instance.getAppProperty("GameCenterUrl"));
            case 204 -> {
                Dialogs.show("\u662F\u5426\u786E\u8BA4\u9000\u51FA", "\u786E\u5B9A", "\u53D6\u6D88"); // "是否确认退出", "确定", "取消"
            }
            case 220 -> {
                Display2.setRunning(false);
                Device.stopSound();
                System.out.println("0000000001111111112222222222");
                launchUrl(gameUrl);
            }
            default -> {
            }
        }
    }

    /**
     * Acts only in state 204, and only once the dialog has a result: confirm quits the app, cancel
     * hands control back to the host through handleAction. With no result yet, nothing changes.
     */
    public final void handleBack() {
        switch (source.getState()) {
            case 204 -> {
                if (Dialogs.hasResult()) {
                    if (Dialogs.isConfirmed()) {
                        Display2.quitApp();
                    } else if (Dialogs.isCancelled()) {
                        this.source.handleAction();
                    }
                }
            }
            case 220 -> {
                // no back action in this state
            }
            default -> {
            }
        }
    }

    /**
     * notifyDestroyed follows whether or not the request throws, so every call ends the app;
     * requesting is false while the request runs and true afterwards.
     */
    private void launchUrl(String url) {
        requesting = false;
        try {
            STA.instance.platformRequest(url);
        } catch (Exception ignored) {
            // a failed platform request is ignored; the app quits anyway
        }
        requesting = true;
        STA.instance.notifyDestroyed();
    }

    /**
     * Each of the three log methods prints its own name followed by logSuffix.
     */
    public final void logStartCheckFee() {
        System.out.println(new StringBuffer().append("startCheckFee").append(logSuffix).toString());
    }

    public final void logVisitForum() {
        System.out.println(new StringBuffer().append("visitForum").append(logSuffix).toString());
    }

    public final void logVisitScores() {
        System.out.println(new StringBuffer().append("visitScores").append(logSuffix).toString());
    }

}
