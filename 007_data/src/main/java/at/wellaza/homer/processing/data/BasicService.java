package at.wellaza.homer.processing.data;

import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;
import at.wellaza.homer.processing.data.listeners.ListenerForAverageValueHandler;
import at.wellaza.homer.processing.data.listeners.ListenerForEstimateValueHandler;
import at.wellaza.homer.processing.data.listeners.ListenerForLastValueHandler;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * T is handed to all three listener handler interfaces, so each subinterface fixes the value type
 * those handlers work with.
 */
public interface BasicService<T> extends ListenerForLastValueHandler<T>, ListenerForAverageValueHandler<T>,
        ListenerForEstimateValueHandler<T> {


    /* GET DEVICE IDS */
    List<Integer> getDeviceIds(int deviceId);

    /**
     * A call with a single int resolves to getDeviceIds(int), since Java tries fixed-arity
     * overloads before varargs ones.
     */
    List<Integer> getDeviceIds(int deviceId, int... furtherDeviceIds);

    List<Integer> getDeviceIds(int deviceId, List<Integer> furtherDeviceIds);

    /**
     * A List argument resolves to the List overload below, being the more specific type, so this
     * one is reached only with other collections.
     */
    List<Integer> getDeviceIds(Collection<DBDevice> deviceList);

    List<Integer> getDeviceIds(List<DBDevice> deviceList);

    /**
     * Called with no arguments, this overload receives an empty array.
     */
    List<Integer> getDeviceIds(int... deviceIds);

    /* GET DEVICE VALUE MESSAGES */
    List<DBMessage> getDeviceMessages(int deviceId);

    List<DBMessage> getDeviceMessages(int deviceId, int... furtherDeviceIds);

    List<DBMessage> getDeviceMessages(int deviceId, List<Integer> deviceIds);

    /**
     * timePeriod is counted in timeUnit, e.g. 90 with TimeUnit.MINUTES spans one and a half hours.
     */
    List<DBMessage> getDeviceMessages(int deviceId, long timePeriod, TimeUnit timeUnit);

    List<DBMessage> getDeviceMessages(int deviceId, long timePeriod, TimeUnit timeUnit, int... furtherDeviceIds);

    List<DBMessage> getDeviceMessages(int deviceId, long timePeriod, TimeUnit timeUnit, List<Integer> deviceIds);

    /* GET LAST VALUE FROM DEVICE */
    Double getLastValue(int deviceId);

    Double getLastValue(int deviceId, int... furtherDeviceIds);

    Double getLastValue(int deviceId, List<Integer> deviceIds);

    Double getLastValue(int deviceId, AverageCalculationMode averageCalculationMode);

    Double getLastValue(int deviceId, AverageCalculationMode averageCalculationMode, int... furtherDeviceIds);

    Double getLastValue(int deviceId, AverageCalculationMode averageCalculationMode, List<Integer> deviceIds);

    /* GET CALCULATED AVERAGE VALUE FROM DEVICE */
    Double getValue(int deviceId);

    Double getValue(int deviceId, int... furtherDeviceIds);

    Double getValue(int deviceId, List<Integer> deviceIds);


    Double getValue(int deviceId, long timePeriod, TimeUnit timeUnit);

    Double getValue(int deviceId, long timePeriod, TimeUnit timeUnit, int... furtherDeviceIds);

    Double getValue(int deviceId, long timePeriod, TimeUnit timeUnit, List<Integer> deviceIds);


    Double getValue(int deviceId, AverageCalculationMode averageCalculationMode);

    Double getValue(int deviceId, AverageCalculationMode averageCalculationMode, int... furtherDeviceIds);

    Double getValue(int deviceId, AverageCalculationMode averageCalculationMode, List<Integer> deviceIds);


    /**
     * In every getValue overload the mode comes before the period and unit, and any further device
     * ids come last.
     */
    Double getValue(int deviceId, AverageCalculationMode averageCalculationMode, long timePeriod, TimeUnit timeUnit);

    Double getValue(int deviceId, AverageCalculationMode averageCalculationMode, long timePeriod, TimeUnit timeUnit, int... furtherDeviceIds);

    Double getValue(int deviceId, AverageCalculationMode averageCalculationMode, long timePeriod, TimeUnit timeUnit, List<Integer> deviceIds);

    /* ESTIMATE FUTURE VALUES */

    /*
     * The estimation is done for current time. If you want to estimate values
     * with timestamp in future the call estimateValue(int, DateTime) has to be
     * used.
     */
    public Double estimateValue(int deviceId);

    public Double estimateValue(int deviceId, int... deviceIds);

    public Double estimateValue(int deviceId, List<Integer> deviceIds);

    public Double estimateValue(int deviceId, long duration, TimeUnit unit);

    public Double estimateValue(int deviceId, long duration, TimeUnit unit, int... deviceIds);

    public Double estimateValue(int deviceId, long duration, TimeUnit unit, List<Integer> deviceIds);

    /*
     * The estimation is done for a given timestamp. If any device ids are
     * added to the method parameters data from these devices are included in
     * the estimation.
     */
    public Double estimateValue(int deviceId, DateTime estimationTime);

    public Double estimateValue(int deviceId, DateTime estimationTime, int... deviceIds);

    public Double estimateValue(int deviceId, DateTime estimationTime, List<Integer> deviceIds);

    /**
     * duration is given in unit and is a separate argument from estimationTime.
     */
    public Double estimateValue(int deviceId, DateTime estimationTime, long duration, TimeUnit unit);

    public Double estimateValue(int deviceId, DateTime estimationTime, long duration, TimeUnit unit,
                                int... deviceIds);

    public Double estimateValue(int deviceId, DateTime estimationTime, long duration, TimeUnit unit,
                                List<Integer> deviceIds);
}
