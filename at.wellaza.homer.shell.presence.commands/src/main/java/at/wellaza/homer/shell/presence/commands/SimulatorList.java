/*
 * Lists the presence simulator's scheduled actuator items either as a table or as text timelines
 * sized to the console. In table mode the items are sorted and printed one row each, with device,
 * message title, and start and end times. In visual mode they are grouped by device id and message
 * type into a sorted table, and each group becomes one bar whose character slots show where its
 * items fall in a time range. The day is drawn either as one range or as -p equal segments, each
 * with its own time header and separator line.
 */
package at.wellaza.homer.shell.presence.commands;

import at.ac.ait.hbs.homer.core.common.enumerations.MetaKey;
import at.wellaza.homer.processing.presence.Constants;
import at.wellaza.homer.processing.presence.model.ActuatorItem;
import at.wellaza.homer.shell.presence.commands.util.ConsoleUtil;

import com.google.common.collect.TreeBasedTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.Col;
import org.apache.karaf.shell.support.table.Row;
import org.apache.karaf.shell.support.table.ShellTable;
import org.joda.time.LocalTime;

@Command(scope = "presence", name = "simulator-list", description = "List scheduled items.")
@Service
public class SimulatorList extends CommandSupport {
    protected static final String VISUAL_OUTPUT_FORMAT = "%-3s %-15s %s";
    protected static final String UNKNOWN = "---";

    /**
     * Switches from the table to the timeline output; -d and -p only take effect when this is set.
     */
    @Option(required = false,
            name = "-v",
            aliases = "--visual",
            description = "Enable the visual mode.",
            multiValued = false)
    protected boolean visualMode = false;

    @Option(required = false,
            name = "-d",
            aliases = "--visual-detailed",
            description = "Enable the detailed visual mode.",
            multiValued = false)
    protected boolean visualModeDetailed = false;

    /**
     * Values outside 1 to 24 are ignored in execute, which then uses 4 parts.
     */
    @Option(required = false,
            name = "-p",
            aliases = "--visual-detailed-parts",
            description = "Parts for the detailed visual mode. A value between 1 and 24.",
            multiValued = false)
    protected int visualModeDetailedParts = 4;

    @Override
    public Object execute() throws Exception {
        if (this.getPresenceSimulator() != null) {
            List<ActuatorItem> actuatorItems = this.getPresenceSimulator().getActuatorItems();

            if (!this.visualMode) {
                ShellTable table = new ShellTable();
                table.column(new Col("Device").alignLeft());
                table.column(new Col("Message").alignLeft());
                table.column(new Col("Start Time").alignLeft());
                table.column(new Col("End Time").alignLeft());

                // Orders rows by device id, then message type, start time and end time, using the
                // comparator at the end of this class.
                Collections.sort(actuatorItems, new SortActuatorItemByDeviceId());
                Row row;
                for (ActuatorItem item : actuatorItems) {
                    row = table.addRow();
                    // The device label, when present, follows the id in the same cell, for example
                    // "12 Kitchen".
                    if (item.getDevice().hasMetaValue(MetaKey.DEVICE_LABEL)) {
                        row.addContent(item.getDevice().getId() + " " + item.getDevice().getStringMetaValue(MetaKey.DEVICE_LABEL));
                    } else {
                        row.addContent(item.getDevice().getId());
                    }
                    row.addContent(item.getDeviceMessageType() == null ? UNKNOWN : item.getDeviceMessageType().getTitle());
                    row.addContent(item.getStartTime() == null ? UNKNOWN : TIME_FORMAT.print(item.getStartTime()));
                    row.addContent(item.getEndTime() == null ? UNKNOWN : TIME_FORMAT.print(item.getEndTime()));
                }
                table.print(this.getConsole());
            } else {
                // One column less than the console is used. With empty strings the format yields 3
                // + 1 + 15 + 1 = 20 characters, so an 80-column console gives width 79 and a bar
                // area of 59.
                Integer width = ConsoleUtil.getConsoleSize(this.getSession()).getWidth() - 1;
                Integer widthLeftover = width - String.format(VISUAL_OUTPUT_FORMAT, "", "", "").length();
                // Rows are ordered by device id and columns by message type. A null message type
                // cannot be used as a key, so the key is its enum position (-1 for none).
                TreeBasedTable<Integer, Integer, List<ActuatorItem>> items = TreeBasedTable.create();
                List<ActuatorItem> valueList;
                LocalTime startTime;
                LocalTime endTime;

                for (ActuatorItem item : actuatorItems) {
                    Integer messageType = (item.getDeviceMessageType() == null) ? -1 : item.getDeviceMessageType().ordinal();
                    // Each new device and message type pair gets its own list, so that every item
                    // of that pair lands in the same bar.
                    if (!items.contains(item.getDevice().getId(), messageType)) {
                        items.put(item.getDevice().getId(), messageType, new ArrayList<ActuatorItem>());
                    }
                    valueList = items.get(item.getDevice().getId(), messageType);
                    valueList.add(item);
                }

                if (!this.visualModeDetailed) {
                    // The whole range ends one millisecond before 00:00 plus SECONDS_PER_DAY, so
                    // start and end stay on the same LocalTime day.
                    startTime = Constants.parseTime("00:00");
                    endTime = startTime.plusSeconds(Constants.SECONDS_PER_DAY).minusMillis(1);
                    this.showVisualModePart(widthLeftover, items.values(), startTime, endTime);
                    this.getConsole().println(StringUtils.repeat("-", width));
                } else {
                    // Segment i starts at i times SECONDS_PER_DAY / parts. For a day of 86400
                    // seconds and 4 parts, the segments start at 00:00, 06:00, 12:00 and 18:00,
                    // and each ends 1 ms before the next.
                    int parts = 4;
                    if ((this.visualModeDetailedParts > 0) && (this.visualModeDetailedParts <= 24)) {
                        parts = this.visualModeDetailedParts;
                    }

                    for (int i = 0; i < parts; i++) {
                        startTime = Constants.parseTime("00:00").plusSeconds((Constants.SECONDS_PER_DAY / parts) * i);
                        endTime = startTime.plusSeconds(Constants.SECONDS_PER_DAY / parts).minusMillis(1);
                        this.showVisualModePart(widthLeftover, items.values(), startTime, endTime);
                        this.getConsole().println(StringUtils.repeat("-", width));
                    }
                }
            }
        } else {
            this.printError("Presence simulator not available");
        }

        return null;
    }

    /**
     * Prints one header line, then one bar per group in the table's row-then-column order, so bars
     * are grouped by device id and ordered by message type ordinal.
     */
    private void showVisualModePart(int length, Collection<List<ActuatorItem>> items, LocalTime startTime, LocalTime endTime) {
        this.getConsole().println(String.format(VISUAL_OUTPUT_FORMAT,
                "", "",
                this.calculateVisualModeHeader(length, startTime, endTime)));

        for (List<ActuatorItem> valueList : items) {
            if (valueList.size() > 0) {
                // Every item in a list shares its device id and message type key, so the first one
                // supplies the label columns.
                ActuatorItem item = valueList.get(0);
                this.getConsole().println(String.format(VISUAL_OUTPUT_FORMAT,
                        item.getDevice().getId(),
                        item.getDeviceMessageType() == null ? UNKNOWN : item.getDeviceMessageType().getTitle(),
                        this.calculateVisualModeItem(length, valueList, startTime, endTime)));
            }
        }
    }

    private String calculateVisualModeHeader(int length, LocalTime startTime, LocalTime endTime) {
        // Pads the start time to length minus its own width, then appends the end time. When both
        // print with equal width, the header is exactly length characters and lines up with the
        // bar below.
        String result = StringUtils.rightPad(Constants.TIME_FORMAT.print(startTime), length - Constants.TIME_FORMAT.print(startTime).length());
        result += Constants.TIME_FORMAT.print(endTime);

        return result;
    }

    /**
     * Builds a timeline bar: 'x' marks an item inside a slot, 'X' an item covering the whole slot,
     * '.' an item starting or ending within the slot.
     */
    private String calculateVisualModeItem(int length, List<ActuatorItem> items, LocalTime startTime, LocalTime endTime) {
        // Two characters are reserved for the '|' borders added at the end.
        int lengthContent = length - 2;
        char[] result = new char[lengthContent];
        Integer startMillis;
        Integer endMillis;

        for (int i = 0; i < lengthContent; i++) {
            // The slot width is the millisecond span divided by the slot count, using integer
            // division. A 6-hour segment (21599999 ms) over 57 slots gives 378947 ms per slot, and
            // slot i covers start + 378947·i to start + 378947·(i+1), so neighbouring slots share
            // a boundary.
            startMillis = startTime.getMillisOfDay() + ((endTime.getMillisOfDay() - startTime.getMillisOfDay()) / lengthContent) * i;
            endMillis = startTime.getMillisOfDay() + ((endTime.getMillisOfDay() - startTime.getMillisOfDay()) / lengthContent) * (i + 1);
            result[i] = ' ';
            for (ActuatorItem item : items) {
                // An item without an end time is drawn at its start time.
                LocalTime itemEndTime = (item.getEndTime() == null) ? item.getStartTime() : item.getEndTime();
                // Items are checked in list order and every match overwrites the slot, so the last
                // matching item decides the character. A slot no item touches stays blank.
                if ((item.getStartTime().getMillisOfDay() >= startMillis) && (itemEndTime.getMillisOfDay() <= endMillis)) {
                    result[i] = 'x';
                } else if ((item.getStartTime().getMillisOfDay() <= startMillis) && (itemEndTime.getMillisOfDay() >= endMillis)) {
                    result[i] = 'X';
                } else if ((item.getStartTime().getMillisOfDay() >= startMillis) && (item.getStartTime().getMillisOfDay() < endMillis)) {
                    result[i] = '.';
                } else if ((itemEndTime.getMillisOfDay() > startMillis) && (itemEndTime.getMillisOfDay() <= endMillis)) {
                    result[i] = '.';
                }
            }
        }

        return "|" + (new String(result)) + "|";
    }

    /**
     * Compares by device id, then by message type in enum order, then by start time, then by end
     * time.
     */
    private class SortActuatorItemByDeviceId implements Comparator<ActuatorItem> {
        @Override
        public int compare(ActuatorItem item1, ActuatorItem item2) {
            // A null message type or end time sorts first.
            int result = item1.getDevice().getId().compareTo(item2.getDevice().getId());

            if (result == 0) {
                result = ObjectUtils.compare(item1.getDeviceMessageType(), item2.getDeviceMessageType());
                if (result == 0) {
                    result = item1.getStartTime().compareTo(item2.getStartTime());
                    if (result == 0) {
                        result = ObjectUtils.compare(item1.getEndTime(), item2.getEndTime());
                    }
                }
            }

            return result;
        }
    }
}
