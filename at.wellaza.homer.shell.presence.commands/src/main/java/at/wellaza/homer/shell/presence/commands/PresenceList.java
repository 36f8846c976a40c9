/*
 * Implements the presence list shell command, which prints the presence simulator's actuator items
 * either as a table or as a text time graph. execute reads the items once. Without -v it sorts
 * them and prints one table row per item. With -v it groups them by device id and message type and
 * passes the groups to showVisualModePart, either for the whole day or for each of several equal
 * parts of it. showVisualModePart prints a time header from calculateVisualModeHeader and one
 * graph line per group from calculateVisualModeItem, all sized from the console width.
 */
package at.wellaza.homer.shell.presence.commands;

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

@Command(scope = "presence", name = "list", description = "List scheduled items.")
@Service
public class PresenceList extends CommandSupport {
    /**
     * The columns are the device id padded to 3, the message title padded to 15, then the graph.
     * Formatted with three empty strings it yields 20 characters, the width execute subtracts for
     * the graph.
     */
    protected static final String VISUAL_OUTPUT_FORMAT = "%-3s %-15s %s";
    protected static final String UNKNOWN = "---";

    @Option(required = false, name = "-v", aliases = "--visual", description = "Enable the visual mode.", multiValued = false)
    protected boolean visualMode = false;
    /**
     * Has an effect only together with -v, since it is read only inside the visual branch.
     */
    @Option(required = false, name = "-d", aliases = "--visual-detailed", description = "Enable the detailed visual mode.", multiValued = false)
    protected boolean visualModeDetailed = false;
    /**
     * Used only with -d; execute replaces values outside 1 to 24 with 4.
     */
    @Option(required = false, name = "-p", aliases = "--visual-detailed-parts", description = "Parts for the detailed visual mode. A value between 1 and 24.", multiValued = false)
    protected int visualModeDetailedParts = 4;

    @Override
    public Object execute() throws Exception {
        if (getPresenceSimulator() != null) {
            final List<ActuatorItem> actuatorItems = getPresenceSimulator().getActuatorItems();
            if(!visualMode) {
                final ShellTable table = new ShellTable();
                table.column(new Col("Device").alignLeft());
                table.column(new Col("Message").alignLeft());
                table.column(new Col("Start Time").alignLeft());
                table.column(new Col("End Time").alignLeft());
                // This sorts the list returned by the simulator in place. A null message type or end
                // time sorts first.
                Collections.sort(actuatorItems, new SortActuatorItemByDeviceId());
                for (ActuatorItem item : actuatorItems) {
                    final Row row = table.addRow();
                    row.addContent(item.getDevice().getActuatorId());
                    row.addContent(item.getDeviceMessageType() == null ? UNKNOWN : item.getDeviceMessageType().getTitle());
                    row.addContent(item.getStartTime() == null ? UNKNOWN : TIME_FORMAT.print(item.getStartTime()));
                    row.addContent(item.getEndTime() == null ? UNKNOWN : TIME_FORMAT.print(item.getEndTime()));
                }
                table.print(getConsole());
            } else {
                // One column is held back from the console width, and the separator lines use this
                // width.
                Integer width = ConsoleUtil.getConsoleSize(getSession()).getWidth() - 1;
                // The graph gets what the fixed columns leave: an 81 column console gives a width
                // of 80 and a graph of 80 - 20 = 60 columns, header and bars included.
                Integer widthLeftover = width - String.format(VISUAL_OUTPUT_FORMAT, "", "", "").length();
                // sort the items to the devices
                TreeBasedTable<Integer, Integer, List<ActuatorItem>> items = TreeBasedTable.create();
                for(ActuatorItem item : actuatorItems) {
                    // Items are grouped per device id and message type. TreeBasedTable keeps both
                    // keys sorted, so rows come out ordered; a null message type cannot be used as
                    // a key, so the key is its enum position (-1 for none).
                    Integer messageType = item.getDeviceMessageType() == null ? -1 : item.getDeviceMessageType().ordinal();
                    if (!items.contains(item.getDevice().getActuatorId(), messageType)) {
                        items.put(item.getDevice().getActuatorId(), messageType, new ArrayList<ActuatorItem>());
                    }
                    List<ActuatorItem> valueList = items.get(item.getDevice().getActuatorId(), messageType);
                    valueList.add(item);
                }
                // calculate
                if (!visualModeDetailed) {
                    // calculate for whole day
                    LocalTime startTime = Constants.parseTime("00:00");
                    // The end is one millisecond before the start plus a day's seconds, so the
                    // range is inclusive; LocalTime arithmetic wraps past midnight instead of
                    // overflowing.
                    LocalTime endTime = startTime.plusSeconds(Constants.SECONDS_PER_DAY).minusMillis(1);
                    showVisualModePart(widthLeftover, items.values(), startTime, endTime);
                    getConsole().println(StringUtils.repeat("-", width));
                } else {
                    int parts = 4;
                    if (visualModeDetailedParts > 0 && visualModeDetailedParts <= 24) {
                        parts = visualModeDetailedParts;
                    }
                    // calculate for each time part
                    for (int i = 0; i < parts; i++) {
                        // Part i starts i part-lengths after midnight, where a part-length is
                        // SECONDS_PER_DAY / parts with integer division; with 4 parts, part 2
                        // starts two quarter-days after midnight and ends one millisecond before
                        // part 3.
                        LocalTime startTime = Constants.parseTime("00:00").plusSeconds(Constants.SECONDS_PER_DAY / parts * i);
                        LocalTime endTime = startTime.plusSeconds(Constants.SECONDS_PER_DAY / parts).minusMillis(1);
                        showVisualModePart(widthLeftover, items.values(), startTime, endTime);
                        getConsole().println(StringUtils.repeat("-", width));
                    }
                }
            }
        } else {
            printError("Presence simulator not available");
        }
        // Output goes straight to the console, so the command returns no value.
        return null;
    }

    /**
     * Prints one block: a header line with the block's start and end times above the graph column,
     * then one line per non-empty group. Groups come in TreeBasedTable order, by device id and
     * then by message type position.
     */
    private void showVisualModePart(int length, Collection<List<ActuatorItem>> items, LocalTime startTime, LocalTime endTime) {
        // create header
        getConsole().println(String.format(VISUAL_OUTPUT_FORMAT, "", "", calculateVisualModeHeader(length, startTime, endTime)));
        // set the items to the time graph
        for(List<ActuatorItem> valueList : items) {
            if (valueList.size() > 0) {
                // All items in a group share device and message type, so the first item labels the
                // line while the whole list is drawn into the graph.
                ActuatorItem item = valueList.get(0);
                getConsole().println(String.format(VISUAL_OUTPUT_FORMAT,
                        item.getDevice().getActuatorId(),
                        item.getDeviceMessageType() == null ? UNKNOWN : item.getDeviceMessageType().getTitle(),
                        calculateVisualModeItem(length, valueList, startTime, endTime)));
            }
        }
    }

    private String calculateVisualModeHeader(int length, LocalTime startTime, LocalTime endTime) {
        // rightPad pads to a total size, so the start text padded to length minus its own length,
        // followed by the end text, fills exactly length columns when both texts are equally long:
        // with length 60 and 5 character times, 55 + 5 = 60.
        return StringUtils.rightPad(Constants.TIME_FORMAT.print(startTime), length - Constants.TIME_FORMAT.print(startTime).length())
            + Constants.TIME_FORMAT.print(endTime);
    }

    private String calculateVisualModeItem(int length, List<ActuatorItem> items, LocalTime startTime, LocalTime endTime) {
        // Two columns go to the enclosing bars, so the result is length characters long. A length
        // of 2 gives only the two bars; below 2 the array size is negative and creation throws.
        int lengthContent = length - 2;
        char[] result = new char[lengthContent];
        for(int i = 0; i < lengthContent; i++) {
            // Cell i spans startMillis to endMillis, with a step of the range divided by the cell
            // count using integer division: a range of 6000 ms over 60 cells gives a step of 100,
            // so cell 3 spans 300 to 400 ms after the start. Neighbouring cells share their
            // boundary millisecond.
            Integer startMillis = startTime.getMillisOfDay() + ((endTime.getMillisOfDay() - startTime.getMillisOfDay()) / lengthContent) * i;
            Integer endMillis = startTime.getMillisOfDay() + ((endTime.getMillisOfDay() - startTime.getMillisOfDay()) / lengthContent) * (i + 1);
            result[i] = ' ';
            // The last matching item decides the mark: 'x' if an item lies inside the cell, 'X' if
            // it covers the cell, '.' if it starts or ends in the cell. An item without an end
            // time is drawn at its start time.
            for (ActuatorItem item : items) {
                LocalTime itemEndTime = item.getEndTime() == null ? item.getStartTime() : item.getEndTime();
                // The start time is read here without a null check, so each item must have one.
                if (item.getStartTime().getMillisOfDay() >= startMillis && itemEndTime.getMillisOfDay() <= endMillis)
                    result[i] = 'x';
                else if (item.getStartTime().getMillisOfDay() <= startMillis && itemEndTime.getMillisOfDay() >= endMillis)
                    result[i] = 'X';
                else if (item.getStartTime().getMillisOfDay() >= startMillis && item.getStartTime().getMillisOfDay() < endMillis)
                    result[i] = '.';
                else if (itemEndTime.getMillisOfDay() > startMillis && itemEndTime.getMillisOfDay() <= endMillis)
                    result[i] = '.';
            }
        }
        return "|" + new String(result) + "|";
    }

    /**
     * Orders items by device id, then by message type in enum order, then by start time, then by
     * end time. ObjectUtils.compare accepts null message types and end times, but the start time
     * must be set.
     */
    private class SortActuatorItemByDeviceId implements Comparator<ActuatorItem> {
        @Override
        public int compare(ActuatorItem item1, ActuatorItem item2) {
            int result = item1.getDevice().getActuatorId().compareTo(item2.getDevice().getActuatorId());
            if(result == 0) {
                result = ObjectUtils.compare(item1.getDeviceMessageType(), item2.getDeviceMessageType());
                if (result == 0) {
                    result = item1.getStartTime().compareTo(item2.getStartTime());
                    if (result == 0)
                        result = ObjectUtils.compare(item1.getEndTime(), item2.getEndTime());
                }
            }
            return result;
        }
    }
}
