package at.wellaza.homer.shell.presence.commands;

import at.wellaza.homer.processing.presence.Constants;
import at.wellaza.homer.processing.presence.PresenceSimulator;

import java.io.PrintStream;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.console.Session;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;

/**
 * Base class for the presence commands.
 */
public abstract class CommandSupport implements Action {

    /**
     * The log receives messages without the "[ERROR] " prefix that the console shows.
     */
    private static final Logger log = Logger.getLogger(CommandSupport.class);

    /** Custom error prefix. */
    private static final String ERROR_PREFIX = "[ERROR] ";

    /** Format of the times shown. */
    protected static final DateTimeFormatter TIME_FORMAT = Constants.TIME_FORMAT;

    /** Presence simulator service; optional, so the commands can tell that it is not available. */
    @Reference(optional = true)
    private PresenceSimulator presenceSimulator;

    /** Karaf session. */
    @Reference
    private Session session;

    /**
     * Public so callers such as the tests can wire the simulator and session by hand instead of by
     * Karaf injection.
     */
    public final void setPresenceSimulator(final PresenceSimulator p) {
        this.presenceSimulator = p;
    }

    protected final PresenceSimulator getPresenceSimulator() {
        return this.presenceSimulator;
    }

    public final void setSession(final Session s) {
        this.session = s;
    }

    protected final Session getSession() {
        return this.session;
    }

    /**
     * Reads the console from the session on every call, so the session must be set before any
     * output, and a session set later takes effect at once.
     */
    protected final PrintStream getConsole() {
        return this.session.getConsole();
    }

    /**
     * Prints an error message with the error prefix to the console and to the log.
     */
    protected final void printError(final String s) {
        getConsole().println(ERROR_PREFIX + s);
        log.error(s);
    }

    /**
     * Prints whether the simulator is enabled, or that it is not available.
     */
    protected final void printStatus() {
        // A missing simulator is reported through printError, not as a status line.
        if (this.presenceSimulator == null) {
            printError("Presence simulator not available");
        } else {
            getConsole().println("Presence simulator is " + (this.presenceSimulator.isEnabled() ? "enabled" : "disabled"));
        }
    }
}
