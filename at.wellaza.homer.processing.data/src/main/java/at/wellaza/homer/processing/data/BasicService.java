/*
 * Declares overloaded queries that, for a flat id, return device ids, device messages, or a single
 * Double reading taken as the last value, an average or an estimate. Every query keyed by a flat
 * id comes in three forms: plain, with excluded device ids as int varargs, and with them as a
 * List. Options always appear in the same order: flat id, then AverageCalculationMode or
 * estimation DateTime, then a span given as a long and a TimeUnit, then exclusions. The type
 * parameter T reaches only the inherited listener-handler interfaces; every query here returns
 * Double or a List whatever T is.
 */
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

public interface BasicService<T> extends ListenerForLastValueHandler<T>, ListenerForAverageValueHandler<T>,
        ListenerForEstimateValueHandler<T> {


    /* GET DEVICE IDS */
    List<Integer> getDeviceIds(int flatId);

    /**
     * A call with one int, such as getDeviceIds(3), resolves to the fixed-arity overload above,
     * because Java prefers a fixed-arity match over varargs.
     */
    List<Integer> getDeviceIds(int flatId, int... excludedDeviceIds);

    List<Integer> getDeviceIds(int flatId, List<Integer> excludedDeviceIds);

    /**
     * A List argument picks the List overload below as the more specific type; any other
     * Collection, such as a Set, lands here.
     */
    List<Integer> getDeviceIds(Collection<DBDevice> deviceList);

    List<Integer> getDeviceIds(List<DBDevice> deviceList);

    List<Integer> getDeviceIds(int... deviceIds);

    /* GET DEVICE VALUE MESSAGES */
    List<DBMessage> getDeviceMessages(int flatId);

    List<DBMessage> getDeviceMessages(int flatId, int... excludedDeviceIds);

    List<DBMessage> getDeviceMessages(int flatId, List<Integer> excludedDeviceIds);

    /**
     * The span is timePeriod counted in timeUnit, e.g. 60 with TimeUnit.MINUTES is one hour;
     * dropping the TimeUnit, as in getDeviceMessages(4, 60), instead matches the varargs overload
     * and passes 60 as an excluded device id.
     */
    List<DBMessage> getDeviceMessages(int flatId, long timePeriod, TimeUnit timeUnit);

    List<DBMessage> getDeviceMessages(int flatId, long timePeriod, TimeUnit timeUnit, int... excludedDeviceIds);

    List<DBMessage> getDeviceMessages(int flatId, long timePeriod, TimeUnit timeUnit, List<Integer> excludedDeviceIds);

    /* GET LAST VALUE FROM DEVICE */
    Double getLastValue(int flatId);

    /**
     * getLastValue has no span overloads, unlike getDeviceMessages and getValue; its variants
     * differ only by mode and exclusions.
     */
    Double getLastValue(int flatId, int... excludedDeviceIds);

    Double getLastValue(int flatId, List<Integer> excludedDeviceIds);

    Double getLastValue(int flatId, AverageCalculationMode averageCalculationMode);

    Double getLastValue(int flatId, AverageCalculationMode averageCalculationMode, int... excludedDeviceIds);

    Double getLastValue(int flatId, AverageCalculationMode averageCalculationMode, List<Integer> excludedDeviceIds);

    /* GET CALCULATED AVERAGE VALUE FROM DEVICE */
    Double getValue(int flatId);

    Double getValue(int flatId, int... excludedDeviceIds);

    Double getValue(int flatId, List<Integer> excludedDeviceIds);


    Double getValue(int flatId, long timePeriod, TimeUnit timeUnit);

    /**
     * The varargs follow the span, so getValue(4, 60, TimeUnit.MINUTES, 9, 12) passes 9 and 12 as
     * excludedDeviceIds with a span of one hour.
     */
    Double getValue(int flatId, long timePeriod, TimeUnit timeUnit, int... excludedDeviceIds);

    Double getValue(int flatId, long timePeriod, TimeUnit timeUnit, List<Integer> excludedDeviceIds);


    Double getValue(int flatId, AverageCalculationMode averageCalculationMode);

    Double getValue(int flatId, AverageCalculationMode averageCalculationMode, int... excludedDeviceIds);

    Double getValue(int flatId, AverageCalculationMode averageCalculationMode, List<Integer> excludedDeviceIds);


    Double getValue(int flatId, AverageCalculationMode averageCalculationMode, long timePeriod, TimeUnit timeUnit);

    Double getValue(int flatId, AverageCalculationMode averageCalculationMode, long timePeriod, TimeUnit timeUnit, int... excludedDeviceIds);

    Double getValue(int flatId, AverageCalculationMode averageCalculationMode, long timePeriod, TimeUnit timeUnit, List<Integer> excludedDeviceIds);

    /* ESTIMATE FUTURE VALUES */

    /*
     * The estimation is done for current time. If you want to estimate values
     * with timestamp in future the call estimateValue(int, DateTime) has to be
     * used.
     */
    public Double estimateValue(int flatId);

    public Double estimateValue(int flatId, int... excludedDeviceIds);

    public Double estimateValue(int flatId, List<Integer> excludedDeviceIds);

    public Double estimateValue(int flatId, long duration, TimeUnit unit);

    public Double estimateValue(int flatId, long duration, TimeUnit unit, int... excludedDeviceIds);

    public Double estimateValue(int flatId, long duration, TimeUnit unit, List<Integer> excludedDeviceIds);

    /*
     * The estimation is done for a given timestamp. If any device ids are
     * added to the method parameters data from these devices are left out of
     * the estimation.
     */
    public Double estimateValue(int flatId, DateTime estimationTime);

    public Double estimateValue(int flatId, DateTime estimationTime, int... excludedDeviceIds);

    public Double estimateValue(int flatId, DateTime estimationTime, List<Integer> excludedDeviceIds);

    public Double estimateValue(int flatId, DateTime estimationTime, long duration, TimeUnit unit);

    public Double estimateValue(int flatId, DateTime estimationTime, long duration, TimeUnit unit,
                                int... excludedDeviceIds);

    public Double estimateValue(int flatId, DateTime estimationTime, long duration, TimeUnit unit,
                                List<Integer> excludedDeviceIds);
}
