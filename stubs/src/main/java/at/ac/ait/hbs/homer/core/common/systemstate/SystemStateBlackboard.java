/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.systemstate;

public interface SystemStateBlackboard {
    void addListener(SystemStateListener listener);

    void removeListener(SystemStateListener listener);
}
