// Stand-in for dcm4che, which no registry here serves: the elements of a DICOM data set, by tag, with
// their values as they were encoded (little endian).
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntToDoubleFunction;

public class Attributes {
    private record Element(String vr, byte[] value) { }

    private final Map<Integer, Element> elements = new HashMap<>();

    public void setValue(int tag, String vr, byte[] value) {
        elements.put(tag, new Element(vr, value));
    }

    /** A text value without its padding; null when the tag is absent. */
    public String getString(int tag) {
        Element element = elements.get(tag);
        return element == null ? null
                : new String(element.value(), StandardCharsets.US_ASCII).replace("\0", "").strip();
    }

    public int getInt(int tag, int defaultValue) {
        double[] values = getDoubles(tag);
        return values == null ? defaultValue : (int) values[0];
    }

    public double getDouble(int tag, double defaultValue) {
        double[] values = getDoubles(tag);
        return values == null ? defaultValue : values[0];
    }

    /** All values of a numeric element (text ones are split at \); null when absent, empty or not numeric. */
    public double[] getDoubles(int tag) {
        Element element = elements.get(tag);
        if (element == null) return null;
        ByteBuffer value = ByteBuffer.wrap(element.value()).order(ByteOrder.LITTLE_ENDIAN);
        double[] values = switch (element.vr()) {
            case "DS", "IS" -> {
                String text = getString(tag);
                yield text.isEmpty() ? new double[0]
                        : Arrays.stream(text.split("\\\\")).mapToDouble(v -> Double.parseDouble(v.strip())).toArray();
            }
            case "US" -> read(value, 2, i -> value.getShort(i) & 0xffff);
            case "SS" -> read(value, 2, value::getShort);
            case "UL" -> read(value, 4, i -> value.getInt(i) & 0xffffffffL);
            case "SL" -> read(value, 4, value::getInt);
            case "FL" -> read(value, 4, value::getFloat);
            case "FD" -> read(value, 8, value::getDouble);
            default -> new double[0];
        };
        return values.length == 0 ? null : values;
    }

    private static double[] read(ByteBuffer value, int width, IntToDoubleFunction at) {
        double[] values = new double[value.capacity() / width];
        for (int i = 0; i < values.length; i++) values[i] = at.applyAsDouble(i * width);
        return values;
    }
}
