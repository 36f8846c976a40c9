package at.wellaza.homer.processing.presence;

import at.wellaza.homer.processing.presence.model.ActuatorItem;
import at.wellaza.homer.processing.presence.model.SensorItem;

import java.util.List;
import java.util.Map;

/**
 * Service interface that provides methods to simulation presence. For more informatio please either read the {@link Constants configuration contants} for the specific {@value Constants#CONFIG_PID}-namespace.
 */
public interface PresenceSimulator {

    /**
     * Enables the simulation. Calculating events and triggering actions is started afterwards.
     */
    void enable();

    /**
     * Disables the simulation. Calculating events and triggering actions is stopped afterwards.
     */
    void disable();

    /**
     * Checks if the simulator is activated or deactivated.
     * 
     * @return <tt>true</tt>, if the simulator is activated.
     */
    boolean isEnabled();

    /**
     * Gets the actuator items.
     * 
     * @return A list of all parsed actuator items.
     */
    List<ActuatorItem> getActuatorItems();

    /**
     * Gets the sensor items.
     * 
     * @return A list of all parsed sensor items.
     */
    List<SensorItem> getSensorItems();

    /**
     * Gets the variables and the current value of the element simulation.
     * 
     * @return The map reperesenting the internal variables.
     */
    Map<String, String> getVariables();

    /**
     * Recaclulates the events.
     */
    void recalculate();

    /**
     * Reset all devices to their calculated status.
     */
    void reset();

}
