/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.flat;

import at.ac.ait.hbs.homer.core.common.model.DBMetaObject;

import java.util.ArrayList;
import java.util.List;

public class Flat extends DBMetaObject {
    private Integer id;
    private String description;
    private List<Room> rooms = new ArrayList<Room>();
    private List<Door> doors = new ArrayList<Door>();
    private List<Device> devices = new ArrayList<Device>();

    public List<Room> getRooms() {
        return rooms;
    }

    public List<Door> getDoors() {
        return doors;
    }

    public List<Device> getDevices() {
        return devices;
    }
}
