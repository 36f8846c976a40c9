/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.flat;

import at.ac.ait.hbs.homer.core.common.model.DBCoordinate;
import at.ac.ait.hbs.homer.core.common.model.DBMetaObject;

import java.awt.geom.Point2D;

public class Door extends DBMetaObject {
    private DBCoordinate start;
    private DBCoordinate end;

    public Point2D getStart() {
        return start == null ? null : new Point2D.Double(start.getX(), start.getY());
    }

    public void setStart(Point2D p) {
        start = toCoordinate(p);
    }

    public Point2D getEnd() {
        return end == null ? null : new Point2D.Double(end.getX(), end.getY());
    }

    public void setEnd(Point2D p) {
        end = toCoordinate(p);
    }

    private static DBCoordinate toCoordinate(Point2D p) {
        DBCoordinate c = new DBCoordinate();
        c.setX(p.getX());
        c.setY(p.getY());
        return c;
    }
}
