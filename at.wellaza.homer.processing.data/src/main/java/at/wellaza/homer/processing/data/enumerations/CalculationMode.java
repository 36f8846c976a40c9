/*
 * Enumerates LAST, AVERAGE and ESTIMATE with ids 0, 1 and 3; getById scans values(), so getById(2)
 * returns null and a null id throws NullPointerException.
 */
package at.wellaza.homer.processing.data.enumerations;

public enum CalculationMode {
    LAST(0), AVERAGE(1), ESTIMATE(3);

    private Integer id;

    private CalculationMode(Integer id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static CalculationMode getById(Integer id) {
        for (CalculationMode t : values()) {
            if (id.equals(t.getId())) {
                return t;
            }
        }
        return null;
    }
}
