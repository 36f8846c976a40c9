package at.wellaza.homer.processing.data.impl;

import at.wellaza.homer.processing.data.enumerations.CalculationMode;
import at.wellaza.homer.processing.data.listeners.ValueChangeListener;

import java.util.List;

/**
 * Lookup and removal of listeners in a list of listener items; each call holds the list's monitor.
 */
final class ListenerUtil {

    private ListenerUtil() {
    }

    static <T> boolean containsListener(List<ValueChangeListenerItem<T>> items, ValueChangeListener<T> listener) {
        // Locks the list itself, the same monitor the services take when they iterate or add.
        synchronized (items) {
            for (ValueChangeListenerItem<T> item : items) {
                // Listeners are matched by identity, so a distinct but equal listener object is
                // not found; the removals below match the same way.
                if (item.getListener() == listener) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Removes every registration of the listener. */
    static <T> void removeListener(List<ValueChangeListenerItem<T>> items, ValueChangeListener<T> listener) {
        synchronized (items) {
            items.removeIf(item -> item.getListener() == listener);
        }
    }

    /** Removes the registrations of the listener for the given calculation mode only. */
    static <T> void removeListener(List<ValueChangeListenerItem<T>> items, ValueChangeListener<T> listener, CalculationMode mode) {
        synchronized (items) {
            items.removeIf(item -> item.getListener() == listener && item.getCalculationMode() == mode);
        }
    }
}
