package at.wellaza.homer.processing.data;

import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;
import at.wellaza.homer.processing.data.enumerations.RainType;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Adds classification into RainType on top of the Double-valued BasicService methods.
 */
public interface RainService extends BasicService<Double> {

	public RainType getRainType(int flatId);

	public RainType getRainType(int flatId, List<Integer> excludedDeviceIds);

	public RainType getRainType(int flatId, int... excludedDeviceIds);

	public RainType getRainType(int flatId, long timePeriod, TimeUnit timeUnit);

	public RainType getRainType(int flatId, long timePeriod, TimeUnit timeUnit, int... excludedDeviceIds);

	public RainType getRainType(int flatId, long timePeriod, TimeUnit timeUnit, List<Integer> excludedDeviceIds);

	public RainType getRainType(int flatId, AverageCalculationMode calculationMode);

	public RainType getRainType(int flatId, AverageCalculationMode calculationMode, List<Integer> excludedDeviceIds);

	public RainType getRainType(int flatId, AverageCalculationMode calculationMode, int... excludedDeviceIds);

	public RainType getRainType(int flatId, AverageCalculationMode calculationMode, long timePeriod,
			TimeUnit timeUnit);

	public RainType getRainType(int flatId, AverageCalculationMode calculationMode, long timePeriod, TimeUnit timeUnit,
			int... excludedDeviceIds);

	public RainType getRainType(int flatId, AverageCalculationMode calculationMode, long timePeriod, TimeUnit timeUnit,
			List<Integer> excludedDeviceIds);

	/**
	 * A Double argument, or a double that boxes to one, picks this overload. An int argument picks
	 * getRainType(int flatId) instead, so a rain value passed as an int is read as a flat id.
	 */
	public RainType getRainType(Double rainValue);
	
	public RainType getRainType(Double rainValue, long timePeriod, TimeUnit timeUnit);
	
}
