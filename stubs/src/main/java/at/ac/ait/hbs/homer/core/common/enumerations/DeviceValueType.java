/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum DeviceValueType {
    BOOLEAN, INTEGER, DOUBLE, STRING
}
