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
     * Width of a console, in characters.
     */
    public static final class ConsoleSize {

        private final int width;

        ConsoleSize(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * The size of the session's terminal; 80 columns when the session has no terminal.
     */
    public static ConsoleSize getConsoleSize(Session session) {
        Terminal terminal = (session == null) ? null : session.getTerminal();
        // A terminal that reports zero or a negative width also gets 80 columns, so the graph
        // always has a width to work with.
        if ((terminal == null) || (terminal.getWidth() <= 0)) {
            return new ConsoleSize(80);
        }
        return new ConsoleSize(terminal.getWidth());
    }
}
