/*
 * Declares a subscription to the last value of a single device, keyed by deviceId rather than
 * flat, with an AverageCalculationMode, plus two removal methods.
 */
package at.wellaza.homer.processing.data.listeners;

import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;

public interface ListenerForLastValueHandler<T> {
    
    public void addListenerForLastValue(ValueChangeListener<T> listener, AverageCalculationMode mode, int deviceId);
    
    public void removeListener(ValueChangeListener<T> listener);
    public void removeListenerForLastValue(ValueChangeListener<T> listener);
}
