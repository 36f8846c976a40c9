/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.event;

/** Names of the event properties (a property is stored under the constant's name). */
public enum EventProperties {
    MESSAGE, DEVICE, DEVICE_MESSAGE_TYPE, DEVICE_VALUE, TAG
}
