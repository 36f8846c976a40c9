/*
 * Serves the readings (data1) of one device type and message type from DataAccess in three forms:
 * each device's newest reading averaged over the flat, the average of all readings in a period,
 * and a linear-regression estimate at a given time. Each family of overloads ends in one method
 * taking every parameter; the shorter ones fill in defaults from Constants, and int varargs become
 * lists through Util. handleEvent is the push path: a matching device message recomputes, under
 * the listeners lock, the value of every registered listener item for that device's flat that does
 * not exclude the device. setDataAccess must be called before any query or event; subclasses
 * supply init and destroy.
 */
package at.wellaza.homer.processing.data.impl;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.event.util.EventUtil;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.wellaza.homer.processing.data.BasicService;
import at.wellaza.homer.processing.data.Constants;
import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;
import at.wellaza.homer.processing.data.enumerations.CalculationMode;
import at.wellaza.homer.processing.data.listeners.ValueChangeListener;
import at.wellaza.homer.processing.data.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Base of the data services: the readings ({@code data1}) of one device type and message type in a
 * flat. The first int of each method is the flat id, further ids are devices left out.
 */
public abstract class BasicServiceImpl implements BasicService<Double>, EventHandler {

    private static final Logger log = Logger.getLogger(BasicServiceImpl.class);

    /**
     * These two fixed values filter both incoming events and stored messages, so a subclass serves
     * one reading kind only.
     */
    private final DeviceType deviceType;
    private final DeviceMessageType deviceMessageType;
    /**
     * Guarded by synchronizing on the list itself, both when items are added and while handleEvent
     * walks them.
     */
    private final List<ValueChangeListenerItem<Double>> listeners = new ArrayList<>();

    /**
     * Null until setDataAccess is called; every query and handleEvent dereference it.
     */
    private DataAccess dataAccess;

    protected BasicServiceImpl (DeviceType deviceType, DeviceMessageType deviceMessageType) {
        this.deviceType = deviceType;
        this.deviceMessageType = deviceMessageType;
    }

    public abstract void init ();

    public abstract void destroy ();

    public void setDataAccess (DataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    /**
     * Each new reading of this service's type recomputes the listener items of the reading's flat.
     */
    @Override
    public void handleEvent (Event event) {
        // Other topics and events missing required properties are dropped before the MESSAGE
        // property is read and cast.
        if (!EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICE_MESSAGE) || !EventUtil.isEventComplete(event)) {
            return;
        }
        DBMessage message = (DBMessage) event.getProperty(EventProperties.MESSAGE.name());
        // A device id that the data does not know gives null, and the next check drops the event.
        DBDevice device = dataAccess.getDevicesAsMap().get(message.getDeviceId());
        if (!deviceMessageType.equals(message.getMessageType()) || device == null || !device.isType(deviceType)) {
            return;
        }
        // The lock is held while each item is recomputed against DataAccess, so adding a listener
        // from another thread waits for that to finish.
        synchronized (listeners) {
            for (ValueChangeListenerItem<Double> item : listeners) {
                // An item matches when its flat is the device's flat and the device is not in its
                // exclusion list; e.g. an item for flat 1 excluding [3] ignores readings from
                // device 3 but recomputes on device 2, still leaving device 3's data out.
                if (item.getFlatId().equals(device.getFlatId())
                        && !(item.isExcludedDeviceIdsSet() && item.getExcludedDeviceIds().contains(device.getId()))) {
                    item.setValue(calculate(item));
                }
            }
        }
    }

    private Double calculate (ValueChangeListenerItem<Double> item) {
        // Items registered without a period (all last-value items, and average or estimate items
        // given none) fall back to the default period and unit.
        long period = item.getPeriod() == null ? Constants.DEFAULT_PERIOD : item.getPeriod();
        TimeUnit unit = item.getTimeUnit() == null ? Constants.DEFAULT_UNIT : item.getTimeUnit();
        switch (item.getCalculationMode()) {
            case LAST:
                // LAST ignores the period; it takes each device's newest reading from all history.
                return getLastValue(item.getFlatId(), item.getAverageCalculationMode(), item.getExcludedDeviceIds());
            case AVERAGE:
                return getValue(item.getFlatId(), item.getAverageCalculationMode(), period, unit, item.getExcludedDeviceIds());
            // Every mode other than LAST and AVERAGE, ESTIMATE among them, is estimated at the
            // current time.
            default:
                return estimateValue(item.getFlatId(), DateTime.now(), period, unit, item.getExcludedDeviceIds());
        }
    }

    /**
     * The readings of one device in the period up to now, oldest first.
     */
    protected List<DBMessage> getMessagesForPeriod (long period, TimeUnit timeUnit, int deviceId) {
        return getMessagesSince(Util.getTimestampForPeriod(period, timeUnit), deviceId);
    }

    private List<DBMessage> getMessagesSince (DateTime since, int deviceId) {
        List<DBMessage> result = new ArrayList<>();
        for (DBMessage message : dataAccess.getMessagesByDeviceIdSince(deviceId, since)) {
            // Only readings of this message type that have a data1 pass, so values() and the
            // regression never receive a null.
            if (deviceMessageType.equals(message.getMessageType()) && message.getData1() != null) {
                result.add(message);
            }
        }
        return result;
    }

    private static List<Double> values (List<DBMessage> messages) {
        List<Double> result = new ArrayList<>();
        for (DBMessage message : messages) {
            result.add(message.getData1());
        }
        return result;
    }

    /* GET DEVICE IDS */

    @Override
    public List<Integer> getDeviceIds (int flatId) {
        // Device ids of this service's type in the flat; the overloads below that take devices or
        // ids only extract ids and are given no device type.
        return Util.getDeviceIds(dataAccess, deviceType, flatId);
    }

    @Override
    public List<Integer> getDeviceIds (int flatId, int... excludedDeviceIds) {
        return Util.getDeviceIds(dataAccess, deviceType, flatId, excludedDeviceIds);
    }

    @Override
    public List<Integer> getDeviceIds (int flatId, List<Integer> excludedDeviceIds) {
        return Util.getDeviceIds(dataAccess, deviceType, flatId, excludedDeviceIds);
    }

    @Override
    public List<Integer> getDeviceIds (Collection<DBDevice> deviceList) {
        return Util.getDeviceIds(deviceList);
    }

    @Override
    public List<Integer> getDeviceIds (List<DBDevice> deviceList) {
        return Util.getDeviceIds(deviceList);
    }

    @Override
    public List<Integer> getDeviceIds (int... deviceIds) {
        return Util.getDeviceIds(deviceIds);
    }

    /* GET DEVICE VALUE MESSAGES */

    @Override
    public List<DBMessage> getDeviceMessages (int flatId) {
        // The cast picks the List overload, since null would also fit the int varargs form; null
        // means no device is excluded.
        return getDeviceMessages(flatId, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, (List<Integer>) null);
    }

    @Override
    public List<DBMessage> getDeviceMessages (int flatId, int... excludedDeviceIds) {
        return getDeviceMessages(flatId, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public List<DBMessage> getDeviceMessages (int flatId, List<Integer> excludedDeviceIds) {
        return getDeviceMessages(flatId, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, excludedDeviceIds);
    }

    @Override
    public List<DBMessage> getDeviceMessages (int flatId, long timePeriod, TimeUnit timeUnit) {
        return getDeviceMessages(flatId, timePeriod, timeUnit, (List<Integer>) null);
    }

    @Override
    public List<DBMessage> getDeviceMessages (int flatId, long timePeriod, TimeUnit timeUnit, int... excludedDeviceIds) {
        return getDeviceMessages(flatId, timePeriod, timeUnit, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public List<DBMessage> getDeviceMessages (int flatId, long timePeriod, TimeUnit timeUnit, List<Integer> excludedDeviceIds) {
        List<DBMessage> result = new ArrayList<>();
        // Messages are gathered device by device, then one sort by timestamp merges them into a
        // single chronological list; List.sort is stable, so equal timestamps keep device order.
        for (Integer deviceId : getDeviceIds(flatId, excludedDeviceIds)) {
            result.addAll(getMessagesForPeriod(timePeriod, timeUnit, deviceId));
        }
        result.sort((a, b) -> a.getTimestamp().compareTo(b.getTimestamp()));
        return result;
    }

    /* GET LAST VALUE FROM DEVICE */

    @Override
    public Double getLastValue (int flatId) {
        return getLastValue(flatId, Constants.DEFAULT_MODE, (List<Integer>) null);
    }

    @Override
    public Double getLastValue (int flatId, int... excludedDeviceIds) {
        return getLastValue(flatId, Constants.DEFAULT_MODE, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public Double getLastValue (int flatId, List<Integer> excludedDeviceIds) {
        return getLastValue(flatId, Constants.DEFAULT_MODE, excludedDeviceIds);
    }

    @Override
    public Double getLastValue (int flatId, AverageCalculationMode mode) {
        return getLastValue(flatId, mode, (List<Integer>) null);
    }

    @Override
    public Double getLastValue (int flatId, AverageCalculationMode mode, int... excludedDeviceIds) {
        return getLastValue(flatId, mode, Util.getDeviceIds(excludedDeviceIds));
    }

    /**
     * Each device's newest reading, averaged over the flat; null when no device has a reading.
     */
    @Override
    public Double getLastValue (int flatId, AverageCalculationMode mode, List<Integer> excludedDeviceIds) {
        List<Double> values = new ArrayList<>();
        for (Integer deviceId : getDeviceIds(flatId, excludedDeviceIds)) {
            // The epoch start as the lower bound takes every stored reading; the last element is
            // used as the newest, which relies on DataAccess returning them oldest first.
            List<DBMessage> messages = getMessagesSince(new DateTime(0L), deviceId);
            // Devices with no reading are skipped, so the average covers only devices with data:
            // newest readings of 21.0 and 23.0 plus a silent third device give Util.average([21.0,
            // 23.0], mode).
            if (!messages.isEmpty()) {
                values.add(messages.get(messages.size() - 1).getData1());
            }
        }
        log.debug("getLastValue: flat " + flatId + ": " + values);
        return values.isEmpty() ? null : Util.average(values, mode);
    }

    /* GET CALCULATED AVERAGE VALUE FROM DEVICE */

    @Override
    public Double getValue (int flatId) {
        return getValue(flatId, Constants.DEFAULT_MODE, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, (List<Integer>) null);
    }

    @Override
    public Double getValue (int flatId, int... excludedDeviceIds) {
        return getValue(flatId, Constants.DEFAULT_MODE, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public Double getValue (int flatId, List<Integer> excludedDeviceIds) {
        return getValue(flatId, Constants.DEFAULT_MODE, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, excludedDeviceIds);
    }

    @Override
    public Double getValue (int flatId, long timePeriod, TimeUnit timeUnit) {
        return getValue(flatId, Constants.DEFAULT_MODE, timePeriod, timeUnit, (List<Integer>) null);
    }

    @Override
    public Double getValue (int flatId, long timePeriod, TimeUnit timeUnit, int... excludedDeviceIds) {
        return getValue(flatId, Constants.DEFAULT_MODE, timePeriod, timeUnit, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public Double getValue (int flatId, long timePeriod, TimeUnit timeUnit, List<Integer> excludedDeviceIds) {
        return getValue(flatId, Constants.DEFAULT_MODE, timePeriod, timeUnit, excludedDeviceIds);
    }

    @Override
    public Double getValue (int flatId, AverageCalculationMode mode) {
        return getValue(flatId, mode, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, (List<Integer>) null);
    }

    @Override
    public Double getValue (int flatId, AverageCalculationMode mode, int... excludedDeviceIds) {
        return getValue(flatId, mode, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public Double getValue (int flatId, AverageCalculationMode mode, List<Integer> excludedDeviceIds) {
        return getValue(flatId, mode, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, excludedDeviceIds);
    }

    @Override
    public Double getValue (int flatId, AverageCalculationMode mode, long timePeriod, TimeUnit timeUnit) {
        return getValue(flatId, mode, timePeriod, timeUnit, (List<Integer>) null);
    }

    @Override
    public Double getValue (int flatId, AverageCalculationMode mode, long timePeriod, TimeUnit timeUnit, int... excludedDeviceIds) {
        return getValue(flatId, mode, timePeriod, timeUnit, Util.getDeviceIds(excludedDeviceIds));
    }

    /**
     * The average of every reading in the period; null when there is none.
     */
    @Override
    public Double getValue (int flatId, AverageCalculationMode mode, long timePeriod, TimeUnit timeUnit, List<Integer> excludedDeviceIds) {
        // Every reading counts, so a device reporting more often weighs more: three readings of
        // 20.0 from one device and one of 24.0 from another average the list [20.0, 20.0, 20.0,
        // 24.0].
        List<Double> values = values(getDeviceMessages(flatId, timePeriod, timeUnit, excludedDeviceIds));
        return values.isEmpty() ? null : Util.average(values, mode);
    }

    /* ESTIMATE FUTURE VALUES */

    @Override
    public Double estimateValue (int flatId) {
        return estimateValue(flatId, DateTime.now(), Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, (List<Integer>) null);
    }

    @Override
    public Double estimateValue (int flatId, int... excludedDeviceIds) {
        return estimateValue(flatId, DateTime.now(), Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public Double estimateValue (int flatId, List<Integer> excludedDeviceIds) {
        return estimateValue(flatId, DateTime.now(), Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, excludedDeviceIds);
    }

    @Override
    public Double estimateValue (int flatId, long duration, TimeUnit unit) {
        return estimateValue(flatId, DateTime.now(), duration, unit, (List<Integer>) null);
    }

    @Override
    public Double estimateValue (int flatId, long duration, TimeUnit unit, int... excludedDeviceIds) {
        return estimateValue(flatId, DateTime.now(), duration, unit, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public Double estimateValue (int flatId, long duration, TimeUnit unit, List<Integer> excludedDeviceIds) {
        return estimateValue(flatId, DateTime.now(), duration, unit, excludedDeviceIds);
    }

    @Override
    public Double estimateValue (int flatId, DateTime estimationTime) {
        return estimateValue(flatId, estimationTime, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, (List<Integer>) null);
    }

    @Override
    public Double estimateValue (int flatId, DateTime estimationTime, int... excludedDeviceIds) {
        return estimateValue(flatId, estimationTime, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public Double estimateValue (int flatId, DateTime estimationTime, List<Integer> excludedDeviceIds) {
        return estimateValue(flatId, estimationTime, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT, excludedDeviceIds);
    }

    @Override
    public Double estimateValue (int flatId, DateTime estimationTime, long duration, TimeUnit unit) {
        return estimateValue(flatId, estimationTime, duration, unit, (List<Integer>) null);
    }

    @Override
    public Double estimateValue (int flatId, DateTime estimationTime, long duration, TimeUnit unit, int... excludedDeviceIds) {
        return estimateValue(flatId, estimationTime, duration, unit, Util.getDeviceIds(excludedDeviceIds));
    }

    /**
     * The linear trend of the readings in the period, taken at the estimation time; null with fewer
     * than two readings.
     */
    @Override
    public Double estimateValue (int flatId, DateTime estimationTime, long duration, TimeUnit unit, List<Integer> excludedDeviceIds) {
        SimpleRegression regression = new SimpleRegression();
        for (DBMessage message : getDeviceMessages(flatId, duration, unit, excludedDeviceIds)) {
            // x is the timestamp in epoch milliseconds and y the reading; e.g. 20.0 at 0 ms and
            // 21.0 at 60000 ms predict 22.0 at 120000 ms.
            regression.addData(message.getTimestamp().getMillis(), message.getData1());
        }
        // Fewer than two points fit no line; with two or more readings at the same timestamp the
        // regression has no slope and predict gives NaN rather than null.
        if (regression.getN() < 2) {
            return null;
        }
        return regression.predict(estimationTime.getMillis());
    }

    /* LISTENERS */

    private void addListener (ValueChangeListenerItem<Double> item) {
        synchronized (listeners) {
            listeners.add(item);
        }
    }

    @Override
    public void addListenerForLastValue (ValueChangeListener<Double> listener, AverageCalculationMode mode, int flatId) {
        // A last-value item carries no exclusions and no period, so every reading in the flat
        // triggers it.
        addListener(new ValueChangeListenerItem<>(listener, CalculationMode.LAST, mode, flatId));
    }

    @Override
    public void addListenerForAverageValue (ValueChangeListener<Double> listener, AverageCalculationMode mode, int flatId) {
        addListenerForAverageValue(listener, mode, flatId, (List<Integer>) null);
    }

    @Override
    public void addListenerForAverageValue (ValueChangeListener<Double> listener, AverageCalculationMode mode, int flatId, int... excludedDeviceIds) {
        addListenerForAverageValue(listener, mode, flatId, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public void addListenerForAverageValue (ValueChangeListener<Double> listener, AverageCalculationMode mode, int flatId, List<Integer> excludedDeviceIds) {
        // No period is stored, so calculate uses the default period and unit for this item.
        addListener(new ValueChangeListenerItem<>(listener, CalculationMode.AVERAGE, mode, flatId, null, excludedDeviceIds));
    }

    @Override
    public void addListenerForAverageValue (ValueChangeListener<Double> listener, AverageCalculationMode mode, int flatId, long duration, TimeUnit timeUnit) {
        addListenerForAverageValue(listener, mode, flatId, duration, timeUnit, (List<Integer>) null);
    }

    @Override
    public void addListenerForAverageValue (ValueChangeListener<Double> listener, AverageCalculationMode mode, int flatId, long duration, TimeUnit timeUnit,
            int... excludedDeviceIds) {
        addListenerForAverageValue(listener, mode, flatId, duration, timeUnit, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public void addListenerForAverageValue (ValueChangeListener<Double> listener, AverageCalculationMode mode, int flatId, long duration, TimeUnit timeUnit,
            List<Integer> excludedDeviceIds) {
        addListener(new ValueChangeListenerItem<>(listener, CalculationMode.AVERAGE, mode, flatId, null, excludedDeviceIds, duration, timeUnit));
    }

    @Override
    public void addListenerForEstimateValue (ValueChangeListener<Double> listener, int flatId) {
        addListenerForEstimateValue(listener, flatId, (List<Integer>) null);
    }

    @Override
    public void addListenerForEstimateValue (ValueChangeListener<Double> listener, int flatId, int... excludedDeviceIds) {
        addListenerForEstimateValue(listener, flatId, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public void addListenerForEstimateValue (ValueChangeListener<Double> listener, int flatId, List<Integer> excludedDeviceIds) {
        // Estimate items always carry the default averaging mode; the estimate branch of calculate
        // does not use it.
        addListener(new ValueChangeListenerItem<>(listener, CalculationMode.ESTIMATE, Constants.DEFAULT_MODE, flatId, null, excludedDeviceIds));
    }

    @Override
    public void addListenerForEstimateValue (ValueChangeListener<Double> listener, int flatId, long duration, TimeUnit timeUnit) {
        addListenerForEstimateValue(listener, flatId, duration, timeUnit, (List<Integer>) null);
    }

    @Override
    public void addListenerForEstimateValue (ValueChangeListener<Double> listener, int flatId, long duration, TimeUnit timeUnit, int... excludedDeviceIds) {
        addListenerForEstimateValue(listener, flatId, duration, timeUnit, Util.getDeviceIds(excludedDeviceIds));
    }

    @Override
    public void addListenerForEstimateValue (ValueChangeListener<Double> listener, int flatId, long duration, TimeUnit timeUnit,
            List<Integer> excludedDeviceIds) {
        addListener(new ValueChangeListenerItem<>(listener, CalculationMode.ESTIMATE, Constants.DEFAULT_MODE, flatId, null, excludedDeviceIds, duration,
                timeUnit));
    }

    @Override
    public void removeListener (ValueChangeListener<Double> listener) {
        ListenerUtil.removeListener(listeners, listener);
    }

    @Override
    public void removeListenerForLastValue (ValueChangeListener<Double> listener) {
        ListenerUtil.removeListener(listeners, listener, CalculationMode.LAST);
    }

    @Override
    public void removeListenerForAverageValue (ValueChangeListener<Double> listener) {
        ListenerUtil.removeListener(listeners, listener, CalculationMode.AVERAGE);
    }

    @Override
    public void removeListenerForEstimateValue (ValueChangeListener<Double> listener) {
        ListenerUtil.removeListener(listeners, listener, CalculationMode.ESTIMATE);
    }

}
