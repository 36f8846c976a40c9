/*
 * Prints a shell table for one flat with a reading from each of the five data services. The
 * reading is either the latest value or a value over a recent period. The execute method parses
 * the optional unit and takes the period branch only when the period is positive and a unit was
 * parsed. It then adds the matching value column header and queries the services in a fixed order.
 * A missing service prints an error line straight to the console instead of adding a row. Rows are
 * built through the printRow overloads, and the table is printed only at the end.
 */
package at.wellaza.homer.shell.data.commands;

import at.wellaza.homer.processing.data.util.Util;
import at.wellaza.homer.shell.data.commands.completers.FlatCompleter;
import at.wellaza.homer.shell.data.commands.completers.PeriodCompleter;
import at.wellaza.homer.shell.data.commands.completers.TimeUnitCompleter;

import java.util.concurrent.TimeUnit;

import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.Col;
import org.apache.karaf.shell.support.table.Row;
import org.apache.karaf.shell.support.table.ShellTable;

/**
 * Command which prints the values from different services.
 */
@Command(scope = "data", name = "display", description = "Show values provided by given services.")
@Service
public class DataDisplay extends CommandSupport {

    /**
     * The arguments which can be passed to the command.
     */
    @Argument(index = 0, name = "flat", description = "The flat id which should be used.", required = true, multiValued = false)
    @Completion(FlatCompleter.class)
    Integer flatId;

    /**
     * Optional period length; it is ignored unless it is positive and a unit is also given.
     */
    @Argument(index = 1, name = "period", description = "The desired period.", required = false, multiValued = false)
    @Completion(PeriodCompleter.class)
    Integer period;

    /**
     * Must be the exact name of a TimeUnit constant, such as HOURS.
     */
    @Argument(index = 2, name = "unit", description = "The desired time unit.", required = false, multiValued = false)
    @Completion(TimeUnitCompleter.class)
    String sUnit;

    public Object execute() throws Exception {
        final ShellTable table = new ShellTable();
        table.column(new Col("Service").alignLeft());

        TimeUnit unit = null;
        // A null or empty unit leaves unit null, which forces the latest-value branch below.
        if( sUnit != null && !sUnit.isEmpty() )
        {
            // valueOf matches constant names exactly and is case-sensitive. trim only strips
            // surrounding spaces, so "hours" throws IllegalArgumentException out of execute before
            // anything is printed.
            unit = TimeUnit.valueOf(sUnit.trim());
        }

        // Example: period 3 with unit HOURS gives the header "Value [Last 3 HOURS]". A period of
        // 0, a negative period or a missing period falls to the latest-value branch even when a
        // unit was given.
        if( period != null && period > 0 && unit != null )
        {
            table.column(new Col("Value [Last " + period + " " + unit.name() + "]").alignLeft());
            if (getHumidityService() != null) {
                printRow(table, HUMIDITY_SERVICE_TITLE, Util.round(getHumidityService().getValue(flatId, period, unit)));
            } else {
                printError(ERROR_HUMIDITY_SERVICE);
            }
            if (getIndoorClimateService() != null) {
                // The climate type is shown as its text rather than a rounded number, so it uses
                // the String overload of printRow.
                printRow(table, INDOOR_CLIMATE_SERVICE_TITLE, getIndoorClimateService().getIndoorClimateType(flatId, period, unit).toString());
            } else {
                printError(ERROR_INDOOR_CLIMATE_SERVICE);
            }
            if (getRainService() != null) {
                // The rounded value is also passed on to classify the rain type, so the type is
                // derived from the same number that is shown, giving text like "value [type]".
                Double value = Util.round(getRainService().getValue(flatId, period, unit));
                printRow(table, RAIN_SERVICE_TITLE, value + " [" + getRainService().getRainType(value, period, unit) + "]");
            } else {
                printError(ERROR_RAIN_SERVICE);
            }
            if (getTemperatureInsideService() != null) {
                printRow(table, TEMPERATURE_INSIDE_SERVICE_TITLE, Util.round(getTemperatureInsideService().getValue(flatId, period, unit)));
            } else {
                printError(ERROR_TEMPERATURE_INSIDE_SERVICE);
            }
            if (getTemperatureOutsideService() != null) {
                printRow(table, TEMPERATURE_OUTSIDE_SERVICE_TITLE, Util.round(getTemperatureOutsideService().getValue(flatId, period, unit)));
            } else {
                printError(ERROR_TEMPERATURE_OUTSIDE_SERVICE);
            }
        }
        else {
            // Fallback branch: each service is asked only for its latest value for the flat.
            table.column(new Col("Last Value").alignLeft());
            if (getHumidityService() != null) {
                printRow(table, HUMIDITY_SERVICE_TITLE, Util.round(getHumidityService().getLastValue(flatId)));
            } else {
                printError(ERROR_HUMIDITY_SERVICE);
            }
            if (getIndoorClimateService() != null) {
                printRow(table, INDOOR_CLIMATE_SERVICE_TITLE, getIndoorClimateService().getIndoorClimateType(flatId).toString());
            } else {
                printError(ERROR_INDOOR_CLIMATE_SERVICE);
            }
            if (getRainService() != null) {
                Double value = Util.round(getRainService().getLastValue(flatId));
                // Same pattern as the period branch: the rounded latest value is reused for the
                // classification.
                printRow(table, RAIN_SERVICE_TITLE, value + " [" + getRainService().getRainType(value) + "]");
            } else {
                printError(ERROR_RAIN_SERVICE);
            }
            if (getTemperatureInsideService() != null) {
                printRow(table, TEMPERATURE_INSIDE_SERVICE_TITLE, Util.round(getTemperatureInsideService().getLastValue(flatId)));
            } else {
                printError(ERROR_TEMPERATURE_INSIDE_SERVICE);
            }
            if (getTemperatureOutsideService() != null) {
                printRow(table, TEMPERATURE_OUTSIDE_SERVICE_TITLE, Util.round(getTemperatureOutsideService().getLastValue(flatId)));
            } else {
                printError(ERROR_TEMPERATURE_OUTSIDE_SERVICE);
            }
        }

        // The table is printed after every service was queried, so any error lines appear above
        // it.
        table.print(getConsole());

        return null;
    }

    /**
     * A null reading becomes the literal text "null", so an available service still gets a row.
     */
    private Row printRow(ShellTable table, String service, Double value) {
        if( value != null ) {
            return printRow(table, service, Double.toString(value));
        }
        return printRow(table, service, "null");
    }

    /**
     * A row is added only when both table and service are non-null; otherwise nothing is added and
     * null is returned. A null value is still added as content.
     */
    private Row printRow(ShellTable table, String service, String value) {
        if( table != null && service != null ) {
            Row row = table.addRow();
            row.addContent(service);
            row.addContent(value);
            return row;
        }
        return null;
    }
}
