/* Stand-in for the HOMER core's system state blackboard: states (name = value) from its configuration PID. */
package at.ac.ait.hbs.homer.core.stub;

import at.ac.ait.hbs.homer.core.common.enumerations.SystemStateType;
import at.ac.ait.hbs.homer.core.common.scenario.SystemState;
import at.ac.ait.hbs.homer.core.common.systemstate.SystemStateBlackboard;
import at.ac.ait.hbs.homer.core.common.systemstate.SystemStateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.cm.ManagedService;

public class CoreSystemStateBlackboard implements SystemStateBlackboard, ManagedService {
    private final Map<String, SystemState> states = new HashMap<String, SystemState>();
    private final List<SystemStateListener> listeners = new CopyOnWriteArrayList<SystemStateListener>();
    private int nextId = 1;

    /** Sets every state of the configuration that is new or changed and removes the states it no longer holds. */
    @Override
    public synchronized void updated(Dictionary<String, ?> properties) {
        Map<String, String> wanted = new HashMap<String, String>();
        if (properties != null) {
            for (String name : Collections.list(properties.keys())) {
                if (!name.startsWith("service.") && !name.startsWith("felix.")) {
                    wanted.put(name, String.valueOf(properties.get(name)).trim());
                }
            }
        }
        for (String name : new ArrayList<String>(states.keySet())) {
            if (!wanted.containsKey(name)) {
                SystemState removed = states.remove(name);
                for (SystemStateListener listener : listeners) {
                    listener.handleSystemStateRemove(removed);
                }
            }
        }
        for (Map.Entry<String, String> entry : wanted.entrySet()) {
            SystemState old = states.get(entry.getKey());
            if (old == null || !old.getValue().equals(entry.getValue())) {
                SystemState state = new SystemState(old == null ? nextId++ : old.getId(), entry.getKey(), entry.getValue(),
                        old == null ? entry.getValue() : old.getDefaultValue(), SystemStateType.STRING, true, true);
                states.put(entry.getKey(), state);
                for (SystemStateListener listener : listeners) {
                    listener.handleSystemStateSet(state, old);
                }
            }
        }
    }

    @Override
    public void addListener(SystemStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(SystemStateListener listener) {
        listeners.remove(listener);
    }
}
