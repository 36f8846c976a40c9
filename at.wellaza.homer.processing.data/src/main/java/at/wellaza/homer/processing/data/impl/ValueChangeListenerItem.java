/*
 * Holds one listener registration, with its flat, calculation modes, optional device lists and
 * optional period, together with the last two values computed for it. An owning service computes a
 * value and passes it to setValue. setValue stores the value and, on a separate thread, tells the
 * listener when the value is first set or differs by equals from the one before.
 */
package at.wellaza.homer.processing.data.impl;

import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;
import at.wellaza.homer.processing.data.enumerations.CalculationMode;
import at.wellaza.homer.processing.data.listeners.ValueChangeListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Listener item that manages values and triggers notifications to a {@link ValueChangeListener}.
 * 
 */
final class ValueChangeListenerItem<T> {

    private final ValueChangeListener<T> listener;

    private final CalculationMode calculationMode;

    private final AverageCalculationMode averageCalculationMode;

    /**
     * Boxed from an int in every constructor, so it is never null and callers can compare it with
     * equals.
     */
    private final Integer flatId;

    private final List<Integer> deviceIds;

    private final List<Integer> excludedDeviceIds;

    /**
     * Null in the first two constructors; IndoorClimateServiceImpl takes a null period or time
     * unit to mean a last-value item without a window.
     */
    private final Long period;

    private final TimeUnit timeUnit;

    private T currentValue;

    private T previousValue;

    private DateTime lastUpdate;

    ValueChangeListenerItem(ValueChangeListener<T> listener, CalculationMode calculationMethod,
            AverageCalculationMode averageCalculationMode, int flatId) {

        this.listener = listener;
        this.calculationMode = calculationMethod;
        this.averageCalculationMode = averageCalculationMode;
        this.flatId = flatId;

        this.deviceIds = null;
        this.excludedDeviceIds = null;
        this.period = null;
        this.timeUnit = null;
    }

    ValueChangeListenerItem(ValueChangeListener<T> listener, CalculationMode calculationMethod,
            AverageCalculationMode averageCalculationMode, int flatId, List<Integer> deviceIds,
            List<Integer> excludedDeviceIds) {

        this.listener = listener;
        this.calculationMode = calculationMethod;
        this.averageCalculationMode = averageCalculationMode;
        this.flatId = flatId;
        this.deviceIds = deviceIds;
        this.excludedDeviceIds = excludedDeviceIds;

        this.period = null;
        this.timeUnit = null;
    }

    ValueChangeListenerItem(ValueChangeListener<T> listener, CalculationMode calculationMethod,
            AverageCalculationMode averageCalculationMode, int flatId, List<Integer> deviceIds,
            List<Integer> excludedDeviceIds, long period, TimeUnit timeUnit) {

        this.listener = listener;
        this.calculationMode = calculationMethod;
        this.averageCalculationMode = averageCalculationMode;
        this.flatId = flatId;
        this.deviceIds = deviceIds;
        this.excludedDeviceIds = excludedDeviceIds;
        this.period = period;
        this.timeUnit = timeUnit;
    }

    ValueChangeListener<T> getListener () {

        return listener;
    }

    CalculationMode getCalculationMode () {

        return calculationMode;
    }

    AverageCalculationMode getAverageCalculationMode () {

        return averageCalculationMode;
    }

    Integer getFlatId () {

        return flatId;
    }

    boolean isDeviceIdsSet () {

        return deviceIds != null && !deviceIds.isEmpty();
    }

    /**
     * False for a null id and for an item whose device list is null or empty, so an item without a
     * device list matches no device.
     */
    boolean hasDeviceId(Integer deviceId) {

        if (deviceId != null && isDeviceIdsSet()) {
            return getDeviceIds().contains(deviceId);
        }

        return false;
    }

    List<Integer> getDeviceIds () {

        return deviceIds;
    }

    boolean isExcludedDeviceIdsSet () {

        return excludedDeviceIds != null && !excludedDeviceIds.isEmpty();
    }

    List<Integer> getExcludedDeviceIds () {

        return excludedDeviceIds;
    }

    Long getPeriod () {

        return period;
    }

    TimeUnit getTimeUnit () {

        return timeUnit;
    }

    boolean isCurrentValueSet () {

        return currentValue != null;
    }

    T getCurrentValue () {

        return currentValue;
    }

    void setCurrentValue (T currentValue) {

        this.currentValue = currentValue;
    }

    boolean isPreviousValueSet () {

        return previousValue != null;
    }

    T getPreviousValue () {

        return previousValue;
    }

    void setPreviousValue (T previousValue) {

        this.previousValue = previousValue;
    }

    DateTime getLastUpdate () {

        return lastUpdate;
    }

    void setValue (T value) {

        // Trace: setValue(A) on a fresh item notifies (A, null); setValue(A) again only moves A to
        // previous and notifies nothing; setValue(B) then notifies (B, A). Passing null stores it
        // without notice. The next value B then goes through the first-value branch and is sent
        // with the kept previous value, here (B, A).
        if (isCurrentValueSet()) {
            setPreviousValue(currentValue);
            setCurrentValue(value);

            if (isCurrentValueSet() && !currentValue.equals(previousValue)) {
                // notify listener about changed value
                onValueChangedAsync(currentValue, previousValue);
            }
        }
        else {
            // notify listener about first value set
            setCurrentValue(value);
            onValueChangedAsync(currentValue, previousValue);
        }

        // Updated on every call, whether or not the listener was told.
        lastUpdate = DateTime.now();
    }

    private void onValueChangedAsync (T currentValue, T previousValue) {

        // A null listener or a null value sends nothing, so a first setValue(null) gives no
        // notice.
        if (listener == null || currentValue == null) {
            return;
        }

        // Each notice starts its own thread, so setValue does not wait for the listener, and two
        // quick changes may reach it in either order.
        new Thread(new Runnable() {

            @Override
            public void run () {

                listener.onValueChanged(currentValue, previousValue, calculationMode, flatId);
            }

        }).start();
    }
}
