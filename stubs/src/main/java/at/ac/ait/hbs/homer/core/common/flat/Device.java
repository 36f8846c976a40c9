/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.flat;

import at.ac.ait.hbs.homer.core.common.model.DBCoordinate;
import at.ac.ait.hbs.homer.core.common.model.DBMetaObject;

import java.util.ArrayList;
import java.util.List;

public class Device extends DBMetaObject {
    private Integer id;
    private String type;
    private Double locX;
    private Double locY;
    private Double locZ;
    private List<DBCoordinate> areaCoordinates = new ArrayList<DBCoordinate>();

    public Double getLocX() {
        return locX;
    }

    public void setLocX(Double locX) {
        this.locX = locX;
    }

    public Double getLocY() {
        return locY;
    }

    public void setLocY(Double locY) {
        this.locY = locY;
    }

    public Double getLocZ() {
        return locZ;
    }

    public void setLocZ(Double locZ) {
        this.locZ = locZ;
    }

    public List<DBCoordinate> getAreaCoordinates() {
        return areaCoordinates;
    }
}
