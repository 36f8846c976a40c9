/*
 * Rain intensity levels, each with a fixed id from 0 to 5; getById maps an id back to its level or
 * returns null for an id not listed.
 */
package at.wellaza.homer.processing.data.enumerations;

public enum RainType {
    UNKNOWN(0), NONE(1), LIGHT(2), MODERATE(3), HEAVY(4), VIOLENT(5);

    private Integer id;

    private RainType(Integer id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static RainType getById(Integer id) {
        for (RainType t : values()) {
            if (id.equals(t.getId())) {
                return t;
            }
        }
        return null;
    }
}
