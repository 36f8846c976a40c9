/*
 * Base class for the dash shell commands: holds the injected hardware service and shell session
 * and routes output to the session console. Errors go both to the console with an [ERROR] prefix
 * and to the log4j logger.
 */
package at.wellaza.homer.hwabstraction.amazon.dash.commands;

import at.wellaza.homer.hwabstraction.amazon.dash.AmazonDashHardware;

import java.io.PrintStream;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.console.Session;
import org.apache.log4j.Logger;

public abstract class CommandSupport implements Action {

    private static final Logger log = Logger.getLogger(CommandSupport.class);

    // ------------------------------------------------------------------------

    private static final String ERROR_PREFIX = "[ERROR] ";

    protected static final String ERROR_UNKNOWN = "Error while executing command";
    protected static final String ERROR_AMAZON_DASH_HARDWARE = "Amazon Dash Hardware not available";
    protected static final String ERROR_PARSE = "Unable to parse given argument";

    // ------------------------------------------------------------------------

    @Reference
    private AmazonDashHardware amazonDashHardware;

    @Reference
    private Session session;

    // ------------------------------------------------------------------------

    protected CommandSupport() {
        // empty
    }

    /**
     * Public setters let the references be assigned without Karaf's injection.
     */
    public final void setAmazonDashHardware(AmazonDashHardware amazonDashHardware) {
        this.amazonDashHardware = amazonDashHardware;
    }

    // ------------------------------------------------------------------------

    protected final AmazonDashHardware getAmazonDashHardware() {
        return amazonDashHardware;
    }

    public final void setSession(Session session) {
        this.session = session;
    }

    protected final Session getSession() {
        return session;
    }

    // ------------------------------------------------------------------------

    protected final PrintStream getConsole() {
        // The print helpers in this class go through here, so the session must be set before any
        // output; a null session would throw here.
        return session.getConsole();
    }

    protected final void printLine(String value) {
        getConsole().println(value);
    }

    /**
     * The console gets the prefixed text while the log gets the bare message.
     */
    protected final void printError(String error) {
        getConsole().println(ERROR_PREFIX + error);
        log.error(error);
    }

    protected final void printError(String error, Throwable ex) {
        getConsole().println(ERROR_PREFIX + error);
        // The stack trace is written to the console as well as to the log.
        ex.printStackTrace(getConsole());
        log.error(error, ex);
    }

}
