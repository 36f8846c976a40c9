/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.model;

public class DBFlat extends DBMetaObject {
    private Integer id;
    private String address;
    private String description;

    public Integer getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }
}
