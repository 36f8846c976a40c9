/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum RoomType {
    UNSPECIFIED(0, "Unspecified"), LIVING_ROOM(1, "Living room"), KITCHEN(2, "Kitchen"), BEDROOM(3, "Bedroom"), BATHROOM(4, "Bathroom"), OUTSIDE(5, "Outside");

    private final int value;
    private final String title;

    RoomType(int value, String title) {
        this.value = value;
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }
}
