package at.wellaza.homer.processing.data;

import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;
import at.wellaza.homer.processing.data.enumerations.IndoorClimateType;
import at.wellaza.homer.processing.data.listeners.ListenerForLastValueHandler;

import java.util.concurrent.TimeUnit;

/**
 * Listeners here are typed by IndoorClimateType, not Double, and this interface does not extend
 * BasicService.
 */
public interface IndoorClimateService extends ListenerForLastValueHandler<IndoorClimateType>{

	/**
	 * Takes a single humidity sensor id; no overload accepts further device ids.
	 */
	public IndoorClimateType getIndoorClimateType(int humiditySensorId);

	public IndoorClimateType getIndoorClimateType(int humiditySensorId, long timePeriod, TimeUnit timeUnit);

	public IndoorClimateType getIndoorClimateType(int humiditySensorId, AverageCalculationMode calculationMode);

	public IndoorClimateType getIndoorClimateType(int humiditySensorId, AverageCalculationMode calculationMode,
			long timePeriod, TimeUnit timeUnit);

}
