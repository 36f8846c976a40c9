/*
 * Exercises the flat export transform command on a copy of flat-export-sample.json in a temporary
 * folder, then reads the written file back with FlatPersistenceManager. command wires a
 * persistence manager and a Session proxy: getConsole writes to the console buffer, and every
 * other Session call returns the given answer, which the command uses as the reply when it asks
 * before overwriting. The private inputFile and outputFile fields are set by reflection.
 */
package at.wellaza.homer.shell.flat.export.processor.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ac.ait.hbs.homer.core.common.flat.Flat;
import at.ac.ait.hbs.homer.core.common.flat.util.FlatPersistenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.karaf.shell.api.console.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlatExportTransformTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    private FlatExportTransform command(File in, File out, String answer) throws Exception {
        FlatExportTransform command = new FlatExportTransform();
        command.setFlatPersistenceManager(new FlatPersistenceManager());
        command.setSession((Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
                (proxy, method, args) -> method.getName().equals("getConsole") ? new PrintStream(console, true) : answer));
        // The fields are looked up by name, so renaming them in FlatExportTransform makes this
        // helper fail with NoSuchFieldException.
        for (String[] field : new String[][] { { "inputFile", in.getPath() }, { "outputFile", out.getPath() } }) {
            Field f = FlatExportTransform.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(command, new File(field[1]));
        }
        return command;
    }

    private File sample() throws Exception {
        File in = tmp.newFile();
        // Each test gets its own copy of the sample in the temporary folder.
        Files.write(in.toPath(), Files.readAllBytes(Paths.get("../karaf/src/main/karaf/etc/flat-export-sample.json")));
        return in;
    }

    @Test
    public void movesCoordinatesAndStripsMetaValues() throws Exception {
        File out = new File(tmp.getRoot(), "out.json");
        FlatExportTransform command = command(sample(), out, null);
        command.stripMeta = true;
        // An offsetX of 10 shifts the x coordinates of devices, areas, doors and rooms by 10,
        // while y stays as read; for example, the first device's x comes out at 12.5.
        command.offsetX = 10;
        command.execute();

        Flat flat = new FlatPersistenceManager().readFlats(out).getFlats().get(0);
        assertEquals(12.5, flat.getDevices().get(0).getLocX(), 0.0);
        assertEquals(12.0, flat.getDevices().get(0).getAreaCoordinates().get(0).getX(), 0.0);
        assertEquals(1.0, flat.getDevices().get(0).getLocY(), 0.0);
        assertEquals(10.0, flat.getDevices().get(1).getLocX(), 0.0);
        assertEquals(15.0, flat.getDoors().get(0).getStart().getX(), 0.0);
        assertEquals(15.0, flat.getRooms().get(0).getCoordinates().get(1).getX(), 0.0);
        assertTrue(flat.getMetaValues().isEmpty() && flat.getDevices().get(0).getMetaValues().isEmpty()
                && flat.getRooms().get(0).getMetaValues().isEmpty() && flat.getDoors().get(0).getMetaValues().isEmpty());
    }

    @Test
    public void stripsDevicesAndDoorsOnlyAfterConfirmedOverwrite() throws Exception {
        // newFile creates an empty out.json, so writing to it goes through the overwrite prompt.
        File out = tmp.newFile("out.json");
        FlatExportTransform refused = command(sample(), out, "no");
        refused.stripDevices = true;
        refused.execute();
        // The answer no leaves the existing empty file untouched.
        assertEquals(0, out.length());

        // A reply of " Y ", with spaces and in upper case, is accepted as confirmation.
        FlatExportTransform confirmed = command(sample(), out, " Y ");
        confirmed.stripDevices = true;
        confirmed.stripDoors = true;
        confirmed.execute();
        Flat flat = new FlatPersistenceManager().readFlats(out).getFlats().get(0);
        assertTrue(flat.getDevices().isEmpty() && flat.getDoors().isEmpty());
        // Rooms are kept, and only devices and doors were stripped.
        assertEquals(2, flat.getRooms().size());
    }

    @Test
    public void reportsMissingAndUnreadableInput() throws Exception {
        // A missing input file is reported on the console rather than thrown.
        command(new File(tmp.getRoot(), "missing.json"), new File(tmp.getRoot(), "out.json"), null).execute();
        assertTrue(console.toString().contains("[ERROR] The given input file doesn't exist"));

        File broken = tmp.newFile("broken.json");
        // Truncated JSON makes parsing fail, which the command also reports as an error line.
        Files.write(broken.toPath(), "{ not json".getBytes());
        command(broken, new File(tmp.getRoot(), "out2.json"), null).execute();
        assertTrue(console.toString().contains("[ERROR] Error while parsing input file"));
    }
}
