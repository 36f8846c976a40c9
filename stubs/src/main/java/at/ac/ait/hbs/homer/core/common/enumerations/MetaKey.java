/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.enumerations;

/** Keys of device meta values; a meta value is stored under the constant's name. */
public enum MetaKey {
    DEVICE_LABEL, DEVICE_HARDWAREID, DEVICE_HARDWAREID2, DEVICE_COMMENTS
}
