// Stand-in for dcm4che, which no registry here serves: reads a DICOM Part 10 file (128-byte preamble,
// "DICM", the file meta group in Explicit VR Little Endian) whose data set is in Implicit or Explicit VR
// Little Endian. Sequences are stepped over.
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class DicomInputStream extends FilterInputStream {
    /** NO steps over bulk data (OB, OW, UN, ...) instead of reading it. */
    public enum IncludeBulkData { NO }

    private static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";
    private static final String EXPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2.1";
    private static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;
    private static final int ITEM_DELIMITATION = 0xFFFEE00D;
    private static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;
    private static final Set<String> LONG_LENGTH_VRS =
            Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
    private static final Set<String> BULK_VRS = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "UN");
    // Implicit VR data sets don't name their VRs: those of the tags read are these.
    private static final Map<Integer, String> IMPLICIT_VRS = Map.of(
            Tag.SamplesPerPixel, "US", Tag.Rows, "US", Tag.Columns, "US", Tag.BitsAllocated, "US",
            Tag.PixelRepresentation, "US", Tag.InstanceNumber, "IS", Tag.ImagePositionPatient, "DS",
            Tag.ImageOrientationPatient, "DS", Tag.RescaleIntercept, "DS", Tag.RescaleSlope, "DS");

    private IncludeBulkData includeBulkData;
    private boolean explicitVr = true;
    private long position;
    private int tag;
    private String vr;
    private long length;

    public DicomInputStream(File file) throws IOException {
        this(new BufferedInputStream(new FileInputStream(file)));
    }

    /** Reads the preamble and the file meta group; the data set follows. */
    public DicomInputStream(InputStream in) throws IOException {
        super(in);
        try {
            byte[] prefix = in.readNBytes(132);
            if (prefix.length < 132 || !new String(prefix, 128, 4, StandardCharsets.US_ASCII).equals("DICM")) {
                throw new IOException("Not a DICOM file: no DICM prefix");
            }
            position = 132;
            Attributes meta = new Attributes();
            if (!readHeader() || tag != Tag.FileMetaInformationGroupLength) {
                throw new IOException("Not a DICOM file: no file meta group length");
            }
            meta.setValue(tag, vr, bytes(length));
            long end = position + meta.getInt(tag, 0);
            while (position < end && readHeader()) meta.setValue(tag, vr, bytes(length));
            String syntax = meta.getString(Tag.TransferSyntaxUID);
            if (EXPLICIT_VR_LITTLE_ENDIAN.equals(syntax)) explicitVr = true;
            else if (IMPLICIT_VR_LITTLE_ENDIAN.equals(syntax)) explicitVr = false;
            else throw new IOException("Unsupported DICOM transfer syntax: " + syntax);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    public void setIncludeBulkData(IncludeBulkData includeBulkData) {
        this.includeBulkData = includeBulkData;
    }

    /** The value length of the pixel data that readDatasetUntilPixelData stopped at; -1 when it found none. */
    public long length() {
        return length;
    }

    /** Reads the data set up to the pixel data, whose value is what this stream reads next. */
    public Attributes readDatasetUntilPixelData() throws IOException {
        Attributes attributes = new Attributes();
        while (readHeader()) {
            if (tag == Tag.PixelData) return attributes;
            if (length == UNDEFINED_LENGTH) skipItems();
            else if (vr.equals("SQ") || includeBulkData == IncludeBulkData.NO && BULK_VRS.contains(vr)) stepOver(length);
            else attributes.setValue(tag, vr, bytes(length));
        }
        length = -1;
        return attributes;
    }

    /** Steps over the items of a sequence of undefined length, up to its delimitation. */
    private void skipItems() throws IOException {
        boolean wasExplicit = explicitVr;
        // The items of an UN value of undefined length are in Implicit VR.
        if ("UN".equals(vr)) explicitVr = false;
        while (readElementHeader() != SEQUENCE_DELIMITATION) {
            if (length != UNDEFINED_LENGTH) {
                stepOver(length);
                continue;
            }
            while (readElementHeader() != ITEM_DELIMITATION) {
                if (length == UNDEFINED_LENGTH) skipItems();
                else stepOver(length);
            }
        }
        explicitVr = wasExplicit;
    }

    private int readElementHeader() throws IOException {
        if (!readHeader()) throw cutShort();
        return tag;
    }

    /** Reads the tag, VR and length of the next element; false at the end of the stream. */
    private boolean readHeader() throws IOException {
        int first = in.read();
        if (first < 0) return false;
        position++;
        int group = first | u8() << 8;
        tag = group << 16 | u8() | u8() << 8;
        if (group == 0xFFFE) {
            vr = null;
            length = u32();
        } else if (explicitVr) {
            vr = new String(bytes(2), StandardCharsets.US_ASCII);
            if (LONG_LENGTH_VRS.contains(vr)) {
                stepOver(2);
                length = u32();
            } else {
                length = u8() | u8() << 8;
            }
        } else {
            vr = IMPLICIT_VRS.getOrDefault(tag, "UN");
            length = u32();
        }
        return true;
    }

    private int u8() throws IOException {
        int b = in.read();
        if (b < 0) throw cutShort();
        position++;
        return b;
    }

    private long u32() throws IOException {
        return (u8() | u8() << 8 | u8() << 16 | (long) u8() << 24);
    }

    private byte[] bytes(long count) throws IOException {
        byte[] value = in.readNBytes((int) count);
        if (value.length < count) throw cutShort();
        position += count;
        return value;
    }

    private void stepOver(long count) throws IOException {
        try {
            in.skipNBytes(count);
        } catch (EOFException e) {
            throw cutShort();
        }
        position += count;
    }

    private static IOException cutShort() {
        return new EOFException("DICOM file is cut short");
    }
}
