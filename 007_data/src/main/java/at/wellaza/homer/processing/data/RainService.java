package at.wellaza.homer.processing.data;

import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;
import at.wellaza.homer.processing.data.enumerations.RainType;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Adds classification into RainType on top of the Double-valued BasicService methods.
 */
public interface RainService extends BasicService<Double> {

	public RainType getRainType(int deviceId);

	public RainType getRainType(int deviceId, List<Integer> deviceIds);

	public RainType getRainType(int deviceId, int... furtherDeviceIds);

	public RainType getRainType(int deviceId, long timePeriod, TimeUnit timeUnit);

	public RainType getRainType(int deviceId, long timePeriod, TimeUnit timeUnit, int... furtherDeviceIds);

	public RainType getRainType(int deviceId, long timePeriod, TimeUnit timeUnit, List<Integer> deviceIds);

	public RainType getRainType(int deviceId, AverageCalculationMode calculationMode);

	public RainType getRainType(int deviceId, AverageCalculationMode calculationMode, List<Integer> deviceIds);

	public RainType getRainType(int deviceId, AverageCalculationMode calculationMode, int... furtherDeviceIds);

	public RainType getRainType(int deviceId, AverageCalculationMode calculationMode, long timePeriod,
			TimeUnit timeUnit);

	public RainType getRainType(int deviceId, AverageCalculationMode calculationMode, long timePeriod, TimeUnit timeUnit,
			int... furtherDeviceIds);

	public RainType getRainType(int deviceId, AverageCalculationMode calculationMode, long timePeriod, TimeUnit timeUnit,
			List<Integer> deviceIds);

	/**
	 * A Double argument, or a double that boxes to one, picks this overload. An int argument picks
	 * getRainType(int deviceId) instead, so a rain value passed as an int is read as a device id.
	 */
	public RainType getRainType(Double rainValue);
	
	public RainType getRainType(Double rainValue, long timePeriod, TimeUnit timeUnit);
	
}
