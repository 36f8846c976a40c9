/*
 * Enumerates four climate classes with ids 0 to 3; getById scans values() and returns null, not
 * UNKNOWN, for an id like 4, while a null id throws NullPointerException.
 */
package at.wellaza.homer.processing.data.enumerations;

public enum IndoorClimateType {

    UNKNOWN(0), WET(1), COMFORTABLE(2), DRY(3);

    private Integer id;

    private IndoorClimateType(Integer id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static IndoorClimateType getById(Integer id) {
        for (IndoorClimateType t : values()) {
            if (id.equals(t.getId())) {
                return t;
            }
        }
        return null;
    }
}
