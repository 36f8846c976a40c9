/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.model;

import at.ac.ait.hbs.homer.core.common.enumerations.RoomType;

public class DBRoom extends DBMetaObject {
    private Integer id;
    private Integer flatId;
    private RoomType type = RoomType.UNSPECIFIED;
    private Double height;

    public Integer getId() {
        return id;
    }

    public Integer getFlatId() {
        return flatId;
    }

    public RoomType getType() {
        return type;
    }

    public Double getHeight() {
        return height;
    }
}
