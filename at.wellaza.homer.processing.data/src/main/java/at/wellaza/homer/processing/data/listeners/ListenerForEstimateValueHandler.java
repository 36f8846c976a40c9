/*
 * Declares subscriptions to an estimated value for one flat, with the same optional time window
 * and device exclusions, as varargs or a List, as the average handler, but without a calculation
 * mode. The interface removes listeners through removeListener or removeListenerForEstimateValue.
 */
package at.wellaza.homer.processing.data.listeners;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface ListenerForEstimateValueHandler<T> {
	
    public void addListenerForEstimateValue(ValueChangeListener<T> listener, int flatId);
    public void addListenerForEstimateValue(ValueChangeListener<T> listener, int flatId, int... excludedDeviceIds);
    public void addListenerForEstimateValue(ValueChangeListener<T> listener, int flatId, List<Integer> excludedDeviceIds);
    public void addListenerForEstimateValue(ValueChangeListener<T> listener, int flatId, long duration, TimeUnit timeUnit);
    public void addListenerForEstimateValue(ValueChangeListener<T> listener, int flatId, long duration, TimeUnit timeUnit, int... excludedDeviceIds);
    public void addListenerForEstimateValue(ValueChangeListener<T> listener, int flatId, long duration, TimeUnit timeUnit, List<Integer> excludedDeviceIds);
    
    public void removeListener(ValueChangeListener<T> listener);
    public void removeListenerForEstimateValue(ValueChangeListener<T> listener);
}
