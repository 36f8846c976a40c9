/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.exception;

public class ConfigurationValueTypeMismatchException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigurationValueTypeMismatchException(String message) {
        super(message);
    }
}
