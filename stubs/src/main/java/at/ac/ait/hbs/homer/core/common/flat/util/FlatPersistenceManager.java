/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.flat.util;

import at.ac.ait.hbs.homer.core.common.flat.Flats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads and writes the flat export model as a JSON file. */
public class FlatPersistenceManager {
    private final Gson gson = new GsonBuilder().setPrettyPrinting().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /** @return the flats of the file, or null when it cannot be read */
    public Flats readFlats(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, Flats.class);
        } catch (Exception ex) {
            return null;
        }
    }

    /** @return false when the file cannot be written */
    public boolean writeFlats(Flats flats, File file) {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(flats, writer);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
