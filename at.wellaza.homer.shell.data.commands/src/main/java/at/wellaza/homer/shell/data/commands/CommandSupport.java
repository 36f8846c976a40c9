package at.wellaza.homer.shell.data.commands;

import at.wellaza.homer.processing.data.HumidityService;
import at.wellaza.homer.processing.data.IndoorClimateService;
import at.wellaza.homer.processing.data.RainService;
import at.wellaza.homer.processing.data.TemperatureInsideService;
import at.wellaza.homer.processing.data.TemperatureOutsideService;

import java.io.PrintStream;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.console.Session;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

/**
 * Abstract class providing functionality which will be needed by all commands.
 */
public abstract class CommandSupport implements Action {

    /**
     * The logger instance of this class.
     */
    private static final Logger log = Logger.getLogger(CommandSupport.class);

    /**
     * Titles used for showing which services are currently available or not.
     */
    protected static final String HUMIDITY_SERVICE_TITLE = "Humidity Service";
    /**
     * Each title also prefixes the matching "not available" error below, so renaming one changes
     * both the status line and its error text.
     */
    protected static final String INDOOR_CLIMATE_SERVICE_TITLE = "Indoor Climate Service";
    protected static final String RAIN_SERVICE_TITLE = "Rain Service";
    protected static final String TEMPERATURE_INSIDE_SERVICE_TITLE = "Temperature Inside Service";
    protected static final String TEMPERATURE_OUTSIDE_SERVICE_TITLE = "Temperature Outside Service";

    /**
     * Error prefix string.
     */
    private static final String ERROR_PREFIX = "[ERROR] ";

    /**
     * Error description messages used to clarify what went wrong.
     */
    protected static final String ERROR_UNKNOWN = "Error while executing command";
    /**
     * Built from the titles above so that printStatus and the error output always name a service
     * the same way.
     */
    protected static final String ERROR_HUMIDITY_SERVICE = HUMIDITY_SERVICE_TITLE + " not available";
    protected static final String ERROR_INDOOR_CLIMATE_SERVICE = INDOOR_CLIMATE_SERVICE_TITLE + " not available";
    protected static final String ERROR_RAIN_SERVICE = RAIN_SERVICE_TITLE + " not available";
    protected static final String ERROR_TEMPERATURE_INSIDE_SERVICE = TEMPERATURE_INSIDE_SERVICE_TITLE + " not available";
    protected static final String ERROR_TEMPERATURE_OUTSIDE_SERVICE = TEMPERATURE_OUTSIDE_SERVICE_TITLE + " not available";
    protected static final String ERROR_PARSE = "Unable to parse given argument";

    /**
     * Time formatter used to convert e.g. 20:00 into a DateTime instance.
     */
    public final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");

    /**
     * The parser used to parse a time input e.g. 20:00 into a DateTime instance.
     */
    public final DateTimeFormatter TIME_PARSER = new DateTimeFormatterBuilder().append(null, new DateTimeParser[] { TIME_FORMAT.getParser() }).toFormatter();

    /**
     * OSGi injected references to the available implementations of the services.
     */
    @Reference
    private HumidityService humidityService;

    /**
     * Each service reference may be absent; every caller checks the getter for null before use
     * instead of failing the whole command.
     */
    @Reference
    private IndoorClimateService indoorClimateService;

    @Reference
    private RainService rainService;

    @Reference
    private TemperatureInsideService temperatureInsideService;

    @Reference
    private TemperatureOutsideService temperatureOutsideService;

    /**
     * The current session instance of the karaf shell.
     */
    @Reference
    private Session session;

    /**
     * Creates a new command support instance.
     */
    protected CommandSupport() {
        // nothing to do.
    }

    /**
     * Sets the humidity service instance.
     * @param humidityService Instance of the humidity service.
     */
    public final void setHumidityService(HumidityService humidityService) {
        // Public setter so the reference can also be set outside the @Reference injection, for
        // example by a test or another wiring path.
        this.humidityService = humidityService;
    }

    /**
     * Returns current humidity service instance or null if no service is available.
     * @return The humidity service instance.
     */
    protected final HumidityService getHumidityService() {
        return this.humidityService;
    }

    /**
     * Sets the indoor climate service instance.
     * @param indoorClimateService Instance of the indoor climate service.
     */
    public final void setIndoorClimateService(IndoorClimateService indoorClimateService) {
        this.indoorClimateService = indoorClimateService;
    }

    /**
     * Returns current indoor climate service instance or null if no service is available.
     * @return The indoor climate service instance.
     */
    protected final IndoorClimateService getIndoorClimateService() {
        return this.indoorClimateService;
    }

    /**
     * Passing null marks the rain service as unavailable for printStatus and DataDisplay.
     */
    public final void setRainService(RainService rainService) {
        this.rainService = rainService;
    }

    /**
     * Returns current rain service instance or null if no service is available.
     * @return The rain service instance.
     */
    protected final RainService getRainService() {
        return this.rainService;
    }

    /**
     * Sets the temperature inside service instance.
     * @param temperatureInsideService Instance of the temperature inside service.
     */
    public final void setTemperatureInsideService(TemperatureInsideService temperatureInsideService) {
        this.temperatureInsideService = temperatureInsideService;
    }

    /**
     * Returns current temperature inside service instance or null if no service is available.
     * @return The temperature inside service instance.
     */
    protected final TemperatureInsideService getTemperatureInsideService() {
        return this.temperatureInsideService;
    }

    /**
     * Sets the temperature outside service instance.
     * @param temperatureOutsideService Instance of the temperature outside service.
     */
    public final void setTemperatureOutsideService(TemperatureOutsideService temperatureOutsideService) {
        this.temperatureOutsideService = temperatureOutsideService;
    }

    /**
     * Returns current temperature outside service instance or null if no service is available.
     * @return The temperature outside service instance.
     */
    protected final TemperatureOutsideService getTemperatureOutsideService() {
        return this.temperatureOutsideService;
    }

    /**
     * Sets the current shell session instance.
     * @param session The current shell session instance.
     */
    public final void setSession(Session session) {
        this.session = session;
    }

    /**
     * Returns current shell session instance or null if no session is available.
     * @return The current shell session instance.
     */
    protected final Session getSession() {
        return this.session;
    }

    /**
     * Returns the output stream instance of the current shell session.
     * @return The output stream instance of the current shell session.
     */
    protected final PrintStream getConsole() {
        // Assumes the session was injected; with no session this throws a NullPointerException
        // rather than returning null.
        return session.getConsole();
    }

    /**
     * Prints the current status for the used services.
     */
    protected final void printStatus() {
        // Each service is checked on its own, so one missing service yields an error line while
        // the rest still report "available".
        if (getHumidityService() != null) {
            getConsole().println(HUMIDITY_SERVICE_TITLE + " available");
        } else {
            printError(ERROR_HUMIDITY_SERVICE);
        }
        if (getIndoorClimateService() != null) {
            getConsole().println(INDOOR_CLIMATE_SERVICE_TITLE + " available");
        } else {
            printError(ERROR_INDOOR_CLIMATE_SERVICE);
        }
        if (getRainService() != null) {
            getConsole().println(RAIN_SERVICE_TITLE + " available");
        } else {
            printError(ERROR_RAIN_SERVICE);
        }
        if (getTemperatureInsideService() != null) {
            getConsole().println(TEMPERATURE_INSIDE_SERVICE_TITLE + " available");
        } else {
            printError(ERROR_TEMPERATURE_INSIDE_SERVICE);
        }
        if (getTemperatureOutsideService() != null) {
            getConsole().println(TEMPERATURE_OUTSIDE_SERVICE_TITLE + " available");
        } else {
            printError(ERROR_TEMPERATURE_OUTSIDE_SERVICE);
        }
    }

    /**
     * Prints an error message to the terminal and adds it to the logfile.
     * @param error The error message which should be added.
     */
    protected final void printError(String error) {
        // The console line carries the error prefix but the log entry does not, since the log
        // level already marks it as an error.
        getConsole().println(ERROR_PREFIX + error);
        log.error(error);
    }

    /**
     * Prints an error message to the terminal and adds it to the logfile.
     * @param error The error message which should be added.
     * @param ex The exception which was thrown.
     */
    protected final void printError(String error, Throwable ex) {
        // The stack trace goes to the same console as the message, so the user sees it directly
        // after the error line.
        getConsole().println(ERROR_PREFIX + error);
        ex.printStackTrace(getConsole());
        // Logged with the throwable so the log file keeps the full cause chain as well.
        log.error(error, ex);
    }
}
