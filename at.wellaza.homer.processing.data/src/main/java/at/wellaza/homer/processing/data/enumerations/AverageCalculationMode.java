/*
 * Enumerates MEAN and MEDIAN with integer ids 0 and 1; getById scans values(), returns null for an
 * unknown id such as 2, and throws NullPointerException for a null id.
 */
package at.wellaza.homer.processing.data.enumerations;

public enum AverageCalculationMode {
    MEAN(0), MEDIAN(1);

    private Integer id;

    private AverageCalculationMode(Integer id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static AverageCalculationMode getById(Integer id) {
        for (AverageCalculationMode t : values()) {
            if (id.equals(t.getId())) {
                return t;
            }
        }
        return null;
    }
}
