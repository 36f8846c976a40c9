package at.wellaza.homer.shell.presence.commands.util;

import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.api.console.Terminal;

/**
 * Console helpers.
 */
public final class ConsoleUtil {

    private ConsoleUtil() {
    }

    /**
     * Width and height of a console, in characters; the commands read the width.
     */
    public static final class ConsoleSize {

        private final int width;

        private final int height;

        ConsoleSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * The size of the session's terminal; 80 x 24 when the session has no terminal.
     */
    public static ConsoleSize getConsoleSize(Session session) {
        Terminal terminal = (session == null) ? null : session.getTerminal();
        if ((terminal == null) || (terminal.getWidth() <= 0)) {
            return new ConsoleSize(80, 24);
        }
        return new ConsoleSize(terminal.getWidth(), terminal.getHeight());
    }
}
