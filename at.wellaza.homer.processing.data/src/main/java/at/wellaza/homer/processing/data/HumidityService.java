/*
 * Binds BasicService's T to Double and declares no methods of its own.
 */
package at.wellaza.homer.processing.data;

public interface HumidityService extends BasicService<Double> {

}
