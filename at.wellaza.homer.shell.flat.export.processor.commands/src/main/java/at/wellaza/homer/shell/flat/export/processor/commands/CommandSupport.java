package at.wellaza.homer.shell.flat.export.processor.commands;

import at.ac.ait.hbs.homer.core.common.flat.util.FlatPersistenceManager;

import java.io.PrintStream;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.console.Session;
import org.apache.log4j.Logger;

/**
 * Base class for commands.
 */
public abstract class CommandSupport implements Action {
	/**
	 * Logger.
	 */
	private static final Logger log = Logger.getLogger(CommandSupport.class);

	/**
	 * Custom error prefix.
	 */
	private static final String ERROR_PREFIX = "[ERROR] ";

	/** Default unknown error message. */
	protected static final String ERROR_UNKNOWN = "Error while executing command";

	/** Flat persistence manager not available. */
	protected static final String ERROR_FLAT_PERSISTENCE_MANAGER = "FlatPersistenceManager not available";

	/** Given argument could not be parsed. */
	protected static final String ERROR_PARSE = "Unable to parse given argument";

	/**
	 * Flat persistence manager service.
	 */
	@Reference
	private FlatPersistenceManager flatPersistenceManager;

	/**
	 * Karaf session.
	 */
	@Reference
	private Session session;

	/**
	 * Default constructor.
	 */
	protected CommandSupport() {
	}

	// ----------
	// properties
	// ----------

	/**
	 * Sets the flat persistence manager service.
	 * 
	 * @param f the flat persistence manager service
	 */
	public final void setFlatPersistenceManager(final FlatPersistenceManager f) {
		this.flatPersistenceManager = f;
	}

	/**
	 * Returns the flat persistence manager service.
	 * 
	 * @return the flat persistence manager service
	 */
	protected final FlatPersistenceManager getFlatPersistenceManager() {
		return this.flatPersistenceManager;
	}

	/**
	 * Sets the Karaf session.
	 * 
	 * @param s the Karaf session
	 */
	public final void setSession(final Session s) {
		this.session = s;
	}

	/**
	 * Returns the Karaf session.
	 * 
	 * @return the Karaf session
	 */
	protected final Session getSession() {
		return this.session;
	}

	/**
	 * Returns the print stream of the current session.
	 * 
	 * @return the print stream of the current session
	 */
	protected final PrintStream getConsole() {
		// Goes through the session injected by Karaf or set through setSession, so calling this
		// before either has happened fails with a NullPointerException.
		return this.session.getConsole();
	}

	// ------------------
	// convenience method
	// ------------------

	/**
	 * Prints a message to the output stream and the log file while adding a line
	 * separator at the end of the message.
	 * 
	 * @param s the message
	 */
	protected final void print(final String s) {
		// Console first, then log, so the user sees the message even if logging is slow; the log
		// gets the message at debug level only.
		getConsole().println(s);
		log.debug(s);
	}

	/**
	 * Prints an error message to the output stream and the log file while adding a
	 * line separator at the end of the message.
	 * <p>
	 * A custom error prefix is applied.
	 * 
	 * @see CommandSupport#ERROR_PREFIX
	 * 
	 * @param s the error message
	 */
	protected final void printError(final String s) {
		// The prefix marks errors on the console only; the log entry keeps the plain message
		// because the error level already marks it.
		getConsole().println(ERROR_PREFIX + s);
		log.error(s);
	}

	/**
	 * Prints an error message as well as the exception to the output stream and
	 * the log file while adding line separators at the message's/exception's end.
	 * <p>
	 * A custom error prefix is applied.
	 * 
	 * @see CommandSupport#ERROR_PREFIX
	 * 
	 * @param s the error message
	 * @param t the exception
	 */
	protected final void printError(final String s, final Throwable t) {
		getConsole().println(ERROR_PREFIX + s);
		// The stack trace goes to the same session console as the message, so the user sees both
		// together.
		t.printStackTrace(getConsole());
		// A null throwable would already have failed at printStackTrace, so t must not be null.
		log.error(s, t);
	}

}
