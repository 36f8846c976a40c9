/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.flat;

import java.util.ArrayList;
import java.util.List;

/** The flat export model: every exported flat. */
public class Flats {
    private List<Flat> flats = new ArrayList<Flat>();

    public List<Flat> getFlats() {
        return flats;
    }
}
