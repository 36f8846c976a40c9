/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.systemstate;

import at.ac.ait.hbs.homer.core.common.scenario.SystemState;

public interface SystemStateListener {
    void handleSystemStateSet(SystemState state, SystemState stateOld);

    void handleSystemStateRemove(SystemState state);
}
