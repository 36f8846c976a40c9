/*
 * Derives a comfort class for each flat from humidity and inside-temperature values and pushes it
 * to registered listeners when it changes. init fills a cache of flat ids from DataAccess and then
 * subscribes this object to both services for every cached flat. A configuration-change event
 * repeats that unsubscribe, reload and resubscribe cycle. A change in either reading reaches
 * onValueChanged, which on a fresh thread recomputes the class for each listener item of that
 * flat.
 */
package at.wellaza.homer.processing.data.impl;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.event.util.EventUtil;
import at.ac.ait.hbs.homer.core.common.model.DBFlat;
import at.wellaza.homer.processing.data.Constants;
import at.wellaza.homer.processing.data.HumidityService;
import at.wellaza.homer.processing.data.IndoorClimateService;
import at.wellaza.homer.processing.data.TemperatureInsideService;
import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;
import at.wellaza.homer.processing.data.enumerations.CalculationMode;
import at.wellaza.homer.processing.data.enumerations.IndoorClimateType;
import at.wellaza.homer.processing.data.listeners.ValueChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Implementation of the {@link IndoorClimateService} interface.
 * 
 */
public final class IndoorClimateServiceImpl implements IndoorClimateService, ValueChangeListener<Double>, EventHandler {

    private static final Logger log = Logger.getLogger(IndoorClimateServiceImpl.class);

    private DataAccess dataAccess;

    private HumidityService humidityService;

    private TemperatureInsideService temperatureInsideService;

    private final Map<Integer /* flatId */, DBFlat> flatCache = new HashMap<>();

    /**
     * Guarded by synchronizing on the list itself in addListenerForLastValue and
     * recalculateIfNecessary; each item keeps the last class sent to its listener.
     */
    private List<ValueChangeListenerItem<IndoorClimateType>> listeners = new ArrayList<>();

    public void init () {

        log.info("Initialize " + this.getClass().getSimpleName() + "...");

        // The cache must be filled before addListeners, which subscribes only the flats found in
        // it; in the other order nothing would be subscribed.
        updateFlatCache();

        addListeners();
    }

    public void destroy () {

        log.info("Destroy " + this.getClass().getSimpleName() + "...");

        removeListeners();
    }

    public void setDataAccess (DataAccess dataAccess) {

        this.dataAccess = dataAccess;
    }

    public final void setHumidityService (HumidityService humidityService) {

        this.humidityService = humidityService;
    }

    public final void setTemperatureInsideService (TemperatureInsideService temperatureInsideService) {

        this.temperatureInsideService = temperatureInsideService;
    }

    @Override
    public void handleEvent (Event event) {

        try {
            if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE)) {
                log.debug("Reloading flat cache");
                // Dropping all subscriptions before reloading means flats gone from the new
                // configuration stop being watched, while the following addListeners subscribes
                // the flats now present. Anything thrown is caught below and logged, so it does
                // not leave handleEvent.
                removeListeners();
                updateFlatCache();
                addListeners();
            }
        }
        catch (Throwable ex) {
            log.error("Error while processing incoming event", ex);
        }
    }

    @Override
    public final void addListenerForLastValue (ValueChangeListener<IndoorClimateType> listener, AverageCalculationMode mode,
            int flatId) {

        // The check and the add happen under one lock, so they cannot interleave with another
        // registration or with a recomputation.
        synchronized (listeners) {
            if (!ListenerUtil.containsListener(listeners, listener)) {
                listeners.add(new ValueChangeListenerItem<>(listener, CalculationMode.LAST, mode, flatId));
            }
        }
    }

    @Override
    public final void removeListenerForLastValue (ValueChangeListener<IndoorClimateType> listener) {

        ListenerUtil.removeListener(listeners, listener, CalculationMode.LAST);
    }

    @Override
    public final void removeListener(ValueChangeListener<IndoorClimateType> listener) {

        ListenerUtil.removeListener(listeners, listener);
    }

    @Override
    public final IndoorClimateType getIndoorClimateType (int flatId) {

        return getIndoorClimateType(flatId, Constants.DEFAULT_MODE);
    }

    @Override
    public final IndoorClimateType getIndoorClimateType (int flatId, AverageCalculationMode mode) {

        // Both readings use the same flat and mode; if either service returns null the result is
        // UNKNOWN.
        Double humidityValue = humidityService.getLastValue(flatId, mode);
        Double temperatureValue = temperatureInsideService.getLastValue(flatId, mode);

        return getIndoorClimateType(humidityValue, temperatureValue);
    }

    @Override
    public final IndoorClimateType getIndoorClimateType (int flatId, long calculationPeriod, TimeUnit timeUnit) {

        return getIndoorClimateType(flatId, Constants.DEFAULT_MODE, calculationPeriod, timeUnit);
    }

    @Override
    public final IndoorClimateType getIndoorClimateType (int flatId, AverageCalculationMode mode, long calculationPeriod,
            TimeUnit timeUnit) {

        Double humidityValue = humidityService.getValue(flatId, mode, calculationPeriod, timeUnit);
        Double temperatureValue = temperatureInsideService.getValue(flatId, mode, calculationPeriod, timeUnit);

        return getIndoorClimateType(humidityValue, temperatureValue);
    }

    private void addListeners () {

        synchronized (flatCache) {
            for (Integer flatId : flatCache.keySet()) {
                // MEAN is used for every flat whatever mode outside listeners asked for, because
                // onValueChanged ignores the value passed and recomputes from both services.
                humidityService.addListenerForLastValue(this, AverageCalculationMode.MEAN, flatId);
                temperatureInsideService.addListenerForLastValue(this, AverageCalculationMode.MEAN, flatId);
            }
        }
    }

    private void removeListeners () {

        humidityService.removeListenerForLastValue(this);
        temperatureInsideService.removeListenerForLastValue(this);
    }

    private final IndoorClimateType getIndoorClimateType (Double humidityValue, Double temperatureValue) {

        if (humidityValue == null || temperatureValue == null) {
            return IndoorClimateType.UNKNOWN;
        }

        // Both bounds of each comfort range are inclusive, so temperature 25.0 with humidity 40.0
        // is COMFORTABLE. Outside that box humidity alone decides: humidity 75 with temperature 30
        // is WET. Humidity 55 with temperature 28 falls through to UNKNOWN, as do NaN values,
        // since every comparison with NaN is false.
        if (temperatureValue >= 10.0
                && temperatureValue <= 25.0
                && humidityValue >= 40.0
                && humidityValue <= 70.0) {
            return IndoorClimateType.COMFORTABLE;
        }

        if (humidityValue > 70.0) {
            return IndoorClimateType.WET;
        }

        if (humidityValue < 40.0) {
            return IndoorClimateType.DRY;
        }

        return IndoorClimateType.UNKNOWN;
    }

    @Override
    public void onValueChanged (final Double value, Double previousValue, CalculationMode mode, final Integer flatId) {

        // Recomputation runs on its own named thread so the notifying service is not held up while
        // it waits for the listeners lock; one thread is started per change notification.
        new Thread(new Runnable() {

            @Override
            public void run () {

                recalculateIfNecessary(flatId);
            }

        }, this.getClass().getSimpleName() + ".Recalculation").start();
    }

    private void recalculateIfNecessary (final Integer flatId) {

        synchronized (listeners) {
            for (ValueChangeListenerItem<IndoorClimateType> item : listeners) {
                // Items of other flats are left untouched; setValue on a matching item notifies
                // its listener only when the class is first set or changes.
                if (item.getFlatId().equals(flatId)) {
                    // items registered for the last value carry no period
                    if (item.getPeriod() == null || item.getTimeUnit() == null) {
                        item.setValue(getIndoorClimateType(flatId, item.getAverageCalculationMode()));
                    }
                    else {
                        item.setValue(getIndoorClimateType(flatId,
                                                           item.getPeriod(),
                                                           item.getTimeUnit()));
                    }
                }
            }
        }
    }

    private void updateFlatCache () {

        synchronized (flatCache) {
            // Clearing and refilling under the cache lock keeps addListeners, which locks the same
            // map, from iterating a half-filled cache.
            flatCache.clear();
            flatCache.putAll(dataAccess.getFlatsAsMap());
            log.debug("Flats in cache: " + flatCache.size());
        }
    }
}
