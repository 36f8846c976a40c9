/*
 * Reads flats from the input file through the flat persistence manager, edits every flat in place
 * according to the options, and writes the whole set to the output file. The execute method checks
 * the service and both files, asks before overwriting an existing output file, then does the edits
 * per flat: clearing devices and doors, stripping meta values, and shifting coordinates. The
 * private helpers change the given devices, rooms and doors directly, so the edited flats are what
 * gets written. The z offset is applied only to device locations; rooms, doors and area
 * coordinates are shifted in x and y only.
 */
package at.wellaza.homer.shell.flat.export.processor.commands;

import at.ac.ait.hbs.homer.core.common.flat.Device;
import at.ac.ait.hbs.homer.core.common.flat.Door;
import at.ac.ait.hbs.homer.core.common.flat.Flat;
import at.ac.ait.hbs.homer.core.common.flat.Flats;
import at.ac.ait.hbs.homer.core.common.flat.Room;
import at.ac.ait.hbs.homer.core.common.flat.util.FlatPersistenceManager;
import at.ac.ait.hbs.homer.core.common.model.DBCoordinate;

import java.awt.geom.Point2D;
import java.io.File;

import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.completers.FileOrUriCompleter;

/**
 * Command for transforming (raw) flats.
 */
@Command(scope = "homer", name = "flat-export-transform", description = "Transforms an exported flat according to the specified criteria.")
@Service
public class FlatExportTransform extends CommandSupport {

	/** Strip device data. */
	@Option(required = false, name = "-d", aliases = { "--devices" }, description = "Strip devices.", multiValued = false)
	protected boolean stripDevices = false;

	/** Strip door data. */
	@Option(required = false, name = "-o", aliases = { "--doors" }, description = "Strip doors.", multiValued = false)
	protected boolean stripDoors = false;

	/** Strip meta data. */
	@Option(required = false, name = "-m", aliases = { "--metavalues" }, description = "Strip meta values.", multiValued = false)
	protected boolean stripMeta = false;

	/** Coodinate offset X. */
	@Option(required = false, name = "-x", aliases = { "--coordinate-offset-x" }, description = "Specifies the offset for the x part of a coordinate.", multiValued = false)
	protected int offsetX = 0;

	/** Coodinate offset Y. */
	@Option(required = false, name = "-y", aliases = { "--coordinate-offset-y" }, description = "Specifies the offset for the y part of a coordinate.", multiValued = false)
	protected int offsetY = 0;

	/** Coodinate offset Z. */
	@Option(required = false, name = "-z", aliases = { "--coordinate-offset-z" }, description = "Specifies the offset for the z part of a coordinate.", multiValued = false)
	protected int offsetZ = 0;

	/**
	 * Input filename.
	 */
	@Argument(required = true, index = 0, name = "input-file", description = "Input filename", multiValued = false)
	@Completion(FileOrUriCompleter.class)
	private File inputFile;

	/**
	 * Output filename.
	 */
	@Argument(required = true, index = 1, name = "output-file", description = "Output filename", multiValued = false)
	@Completion(FileOrUriCompleter.class)
	private File outputFile;

	/**
	 * Default constructor.
	 */
	public FlatExportTransform() {
	}

	/** {@inheritDoc} */
	@Override
	public Object execute() throws Exception {
		// The service comes in through the Reference field of the base class; if it is null,
		// nothing is read and only the error at the end is printed.
		FlatPersistenceManager fpm = getFlatPersistenceManager();
		if (fpm != null) {
			// check input file
			if (inputFile == null) {
				printError("Error processing filename for input file");
			}
			if (!inputFile.exists()) {
				printError("The given input file doesn't exist");
				return null;
			}

			// check output file
			if (outputFile == null) {
				printError("Error processing filename for output file");
			}
			// Any answer other than "yes" or "y", ignoring case and surrounding blanks, ends the
			// command without writing. For example, " Y " goes on, while "no" or an empty line
			// stops.
			if (outputFile.exists()) {

				// request confirmation
				String prompt = String.format("Do you want to overwrite the file '%s'? (yes/no): ",
						outputFile.getAbsoluteFile());
				String response = getSession().readLine(prompt, null);
				if (!response.trim().equalsIgnoreCase("yes") && !response.trim().equalsIgnoreCase("y")) {
					return null;
				}
			}

			// A null result is reported as a parse error, and no output file is written.
			Flats flats = fpm.readFlats(inputFile);
			if (flats == null) {
				printError("Error while parsing input file");
				return null;
			}

			// Devices and doors are cleared before the meta and offset steps, so the later loops
			// over those lists find them empty and skip them.
			for (Flat f : flats.getFlats()) {

				if (this.stripDevices) {
					f.getDevices().clear();
				}

				if (this.stripDoors) {
					f.getDoors().clear();
				}

				if (this.stripMeta) {
					f.removeAllMetaValues();
					for (Device d : f.getDevices()) {
						d.removeAllMetaValues();
					}
					for (Room r : f.getRooms()) {
						r.removeAllMetaValues();
					}
					for (Door d : f.getDoors()) {
						d.removeAllMetaValues();
					}
				}

				// The whole block is skipped when all offsets are zero, so device locations that
				// are null stay null instead of being set to zero.
				if (this.offsetX != 0 || this.offsetY != 0 || this.offsetZ != 0) {
					for (Device d : f.getDevices()) {
						processCoordinatesDevice(d, this.offsetX, this.offsetY, this.offsetZ);
					}
					for (Room r : f.getRooms()) {
						processCoordinatesRoom(r, this.offsetX, this.offsetY);
					}
					for (Door d : f.getDoors()) {
						processCoordinatesDoor(d, this.offsetX, this.offsetY);
					}
				}

			}

			// The boolean result of writeFlats decides whether success or an error is printed.
			if (fpm.writeFlats(flats, outputFile)) {
				print("Written result to '" + outputFile.getAbsoluteFile() + "'");
			} else {
				printError("Error while writing output file");
			}
		} else {
			printError(ERROR_FLAT_PERSISTENCE_MANAGER);
		}
		return null;
	}

	/**
	 * Changes the coordinate object in place; an offset of zero leaves that axis untouched and
	 * calls no setter.
	 */
	private final void processDBCoordinate(DBCoordinate p, int offsetX, int offsetY) {
		if (offsetX != 0) {
			p.setX(p.getX() + offsetX);

		}
		if (offsetY != 0) {
			p.setY(p.getY() + offsetY);
		}
	}

	/**
	 * A null location counts as zero. With offsetX 5, a null locX becomes 5.0 and a locX of 2.5
	 * becomes 7.5. Area coordinates get only the x and y offsets.
	 */
	private final void processCoordinatesDevice(Device device, int offsetX, int offsetY, int offsetZ) {
		if (offsetX != 0) {
			if (device.getLocX() != null) {
				device.setLocX(device.getLocX() + offsetX);
			} else {
				device.setLocX((double) offsetX);
			}
		}
		if (offsetY != 0) {
			if (device.getLocY() != null) {
				device.setLocY(device.getLocY() + offsetY);
			} else {
				device.setLocY((double) offsetY);
			}
		}
		if (offsetZ != 0) {
			if (device.getLocZ() != null) {
				device.setLocZ(device.getLocZ() + offsetZ);
			} else {
				device.setLocZ((double) offsetZ);
			}
		}
		for (DBCoordinate p : device.getAreaCoordinates()) {
			processDBCoordinate(p, offsetX, offsetY);
		}
	}

	/**
	 * Start and end are replaced by new points rather than changed in place. They are shifted even
	 * when one of the two offsets is zero, since adding zero keeps that value.
	 */
	private final void processCoordinatesDoor(Door door, int offsetX, int offsetY) {
		Point2D p = new Point2D.Double(door.getStart().getX() + offsetX, door.getStart().getY() + offsetY);
		door.setStart(p);

		p = new Point2D.Double(door.getEnd().getX() + offsetX, door.getEnd().getY() + offsetY);
		door.setEnd(p);

	}

	/**
	 * Each outline coordinate of the room is shifted in place, in x and y only.
	 */
	private final void processCoordinatesRoom(Room room, int offsetX, int offsetY) {
		for (DBCoordinate p : room.getCoordinates()) {
			processDBCoordinate(p, offsetX, offsetY);
		}
	}

}
