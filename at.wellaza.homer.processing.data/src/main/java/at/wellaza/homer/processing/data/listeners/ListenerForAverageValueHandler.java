/*
 * Declares how a ValueChangeListener subscribes to an averaged value for one flat, with an
 * AverageCalculationMode picking how values are combined. The overloads add an optional time
 * window, given as a duration with a TimeUnit, and device ids to leave out, given as varargs or a
 * List. The interface has two removal methods: a general removeListener and one only for average
 * subscriptions.
 */
package at.wellaza.homer.processing.data.listeners;

import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface ListenerForAverageValueHandler<T> {

    public void addListenerForAverageValue(ValueChangeListener<T> listener, AverageCalculationMode mode, int flatId);
    public void addListenerForAverageValue(ValueChangeListener<T> listener, AverageCalculationMode mode, int flatId, int... excludedDeviceIds);
    public void addListenerForAverageValue(ValueChangeListener<T> listener, AverageCalculationMode mode, int flatId, List<Integer> excludedDeviceIds);
    public void addListenerForAverageValue(ValueChangeListener<T> listener, AverageCalculationMode mode, int flatId, long duration, TimeUnit timeUnit);
    public void addListenerForAverageValue(ValueChangeListener<T> listener, AverageCalculationMode mode, int flatId, long duration, TimeUnit timeUnit, int... excludedDeviceIds);
    public void addListenerForAverageValue(ValueChangeListener<T> listener, AverageCalculationMode mode, int flatId, long duration, TimeUnit timeUnit, List<Integer> excludedDeviceIds);
    
    public void removeListener(ValueChangeListener<T> listener);
    public void removeListenerForAverageValue(ValueChangeListener<T> listener);
}
