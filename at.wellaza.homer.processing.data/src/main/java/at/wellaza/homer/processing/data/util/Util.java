/*
 * Static helpers for data processing that resolve the device ids of a flat and device type minus
 * excluded ids, and turn a duration into a start timestamp. They also combine values by mean or
 * median with commons-math and round to a set number of decimals. Each helper is self-contained
 * and keeps no state between calls.
 */
package at.wellaza.homer.processing.data.util;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.joda.time.DateTime;

public class Util {
    
    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * methods.
     */
    private Util(){}
    
    public static final List<Integer> getDeviceIds(DataAccess dataAccess, DeviceType deviceType, int flatId) {
        // The map's key set is copied into a new ArrayList, so callers can change the list without
        // touching the map.
        return new ArrayList<>(dataAccess.getDevicesByFlatIdAndDeviceTypeAsMap(flatId, deviceType).keySet());
    }
    
    public static final List<Integer> getDeviceIds(DataAccess dataAccess, DeviceType deviceType, int flatId, List<Integer> excludedDeviceIds) {
        List<Integer> result = new ArrayList<>(dataAccess.getDevicesByFlatIdAndDeviceTypeAsMap(flatId, deviceType).keySet());
        // A null exclusion list removes nothing, and removeAll drops every occurrence of each
        // excluded id.
        if (excludedDeviceIds != null)
            result.removeAll(excludedDeviceIds);
        return result;
    }
    
    public static final List<Integer> getDeviceIds(DataAccess dataAccess, DeviceType deviceType, int flatId, int... excludedDeviceIds) {
        List<Integer> result = new ArrayList<>(dataAccess.getDevicesByFlatIdAndDeviceTypeAsMap(flatId, deviceType).keySet());
        // The varargs array is null only when null is passed explicitly; an empty call with no ids
        // selects the three-argument overload instead.
        if (excludedDeviceIds != null)
            result.removeAll(getDeviceIds(excludedDeviceIds));
        return result;
    }
    
    public static final List<Integer> getDeviceIds(Collection<DBDevice> devices) {
        List<Integer> result = new ArrayList<>();
        for (DBDevice device : devices) result.add(device.getId());
        return result;
    }
    
    public static final List<Integer> getDeviceIds(List<DBDevice> devices) {
        // The cast selects the Collection overload; without it the call would pick this List
        // overload and recurse forever.
        return getDeviceIds((Collection<DBDevice>)devices);
    }
    
    public static final List<Integer> getDeviceIds(int... devices) {
        List<Integer> result = new ArrayList<>();
        for (int device : devices) result.add(device);
        return result;
    }
    
    public static final DateTime getTimestampForPeriod(long duration, TimeUnit timeUnit) {
        if (timeUnit == null)
            return null;
        // A null TimeUnit means no window and gives null. For example, duration 2 with HOURS
        // subtracts 7,200,000 ms from now.
        return DateTime.now().minus(timeUnit.toMillis(duration));
    }
    
    public static final Double average(Collection<Double> values, AverageCalculationMode mode) {
        
        switch (mode) {
            case MEAN: return mean(values);
            case MEDIAN: return median(values);
            // Any mode other than MEAN or MEDIAN yields NaN instead of throwing.
            default: return Double.NaN;
        }
    }
    
    public static final double mean(Collection<Double> values) {
        DescriptiveStatistics stats = new DescriptiveStatistics();
        // Add the data from the collection
        if (!values.isEmpty()) {
            for( Double mark : values ) {
                stats.addValue(mark);
            }
        }
        // With no values added, DescriptiveStatistics returns NaN.
        return stats.getMean();
    }
    
    public static final double median(Collection<Double> values) {
        DescriptiveStatistics stats = new DescriptiveStatistics();
        // Add the data from the collection
        if (!values.isEmpty()) {
            for( Double mark : values ) stats.addValue(mark);
        }
        // The 50th percentile is the median, and commons-math interpolates on even counts, so {1,
        // 2, 3, 4} gives 2.5. An empty input gives NaN.
        return stats.getPercentile(50);
    }
    
    public static Float round(Float f) {
        return round(f, 2);
    }
    
    public static Float round(Float f, int decimalPlace) {
        // Both null and NaN map to NaN, so a null input never comes back as null.
        if (f==null || Float.isNaN(f))
            return Float.NaN;
        
        // Building from the string keeps the short decimal form, so 2.675f rounds half-up to 2.68;
        // the float's exact binary value, 2.67499…, would round to 2.67.
        BigDecimal bd = new BigDecimal(Float.toString(f));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }
    
    public static Double round(Double d) {
        return round(d, 2);
    }
    
    public static Double round(Double d, int decimalPlace) {
        if (d==null || Double.isNaN(d))
            return Double.NaN;
        
        // Building from the string keeps the decimal form, so 1.005 gives 1.01 instead of 1.00.
        // HALF_UP rounds away from zero, so -1.005 gives -1.01.
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }
}
