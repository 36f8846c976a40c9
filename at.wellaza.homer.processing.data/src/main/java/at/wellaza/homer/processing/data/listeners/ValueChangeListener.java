/*
 * Callback receiving the old and new value, the CalculationMode, and a boxed Integer count that
 * can be null.
 */
package at.wellaza.homer.processing.data.listeners;

import at.wellaza.homer.processing.data.enumerations.CalculationMode;

public interface ValueChangeListener<T> {
    
    public void onValueChanged(T oldValue, T newValue, CalculationMode calculationMode, Integer count);
}
