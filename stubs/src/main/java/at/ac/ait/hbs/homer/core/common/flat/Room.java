/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.flat;

import at.ac.ait.hbs.homer.core.common.model.DBCoordinate;
import at.ac.ait.hbs.homer.core.common.model.DBMetaObject;

import java.util.ArrayList;
import java.util.List;

public class Room extends DBMetaObject {
    private Integer id;
    private String type;
    private List<DBCoordinate> coordinates = new ArrayList<DBCoordinate>();

    public List<DBCoordinate> getCoordinates() {
        return coordinates;
    }
}
