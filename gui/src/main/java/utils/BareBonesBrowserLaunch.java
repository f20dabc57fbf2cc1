package utils;

import gui.Tray;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a page in the user's web browser: through the desktop when Java supports it, otherwise
 * through the system's opener command.
 */
public class BareBonesBrowserLaunch {

    /**
     * Errors are logged, not thrown. Only the desktop path parses the URL as a URI; the command
     * fallbacks pass the raw string on.
     */
    public static void openURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", url});
            } else if (os.contains("mac")) {
                Runtime.getRuntime().exec(new String[]{"open", url});
            } else {
                Runtime.getRuntime().exec(new String[]{"xdg-open", url});
            }
        } catch (Exception ex) {
            Tray.LOG(ex.toString());
        }
    }
}
