/*
 * Declares queries mapping a flat id to an IndoorClimateType, optionally with an
 * AverageCalculationMode and a span given as a long and TimeUnit, mode first when both appear. It
 * inherits only the last-value listener handler, typed by IndoorClimateType, not BasicService's
 * average and estimate handlers.
 */
package at.wellaza.homer.processing.data;

import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;
import at.wellaza.homer.processing.data.enumerations.IndoorClimateType;
import at.wellaza.homer.processing.data.listeners.ListenerForLastValueHandler;

import java.util.concurrent.TimeUnit;

public interface IndoorClimateService extends ListenerForLastValueHandler<IndoorClimateType>{

	/**
	 * Takes the flat id; no overload accepts further device ids.
	 */
	public IndoorClimateType getIndoorClimateType(int flatId);

	public IndoorClimateType getIndoorClimateType(int flatId, long timePeriod, TimeUnit timeUnit);

	public IndoorClimateType getIndoorClimateType(int flatId, AverageCalculationMode calculationMode);

	public IndoorClimateType getIndoorClimateType(int flatId, AverageCalculationMode calculationMode,
			long timePeriod, TimeUnit timeUnit);

}
