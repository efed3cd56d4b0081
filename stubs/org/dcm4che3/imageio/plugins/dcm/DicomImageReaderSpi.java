// Stand-in for dcm4che, which no registry here serves: makes DicomImageReaders, which read from an
// ImageInputStream.
package org.dcm4che3.imageio.plugins.dcm;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Unlike dcm4che's provider, this sets no format names, suffixes or MIME types, so ImageIO can
 * find it only by the content of an input.
 */
public class DicomImageReaderSpi extends ImageReaderSpi {
    public DicomImageReaderSpi() {
        inputTypes = new Class<?>[] {ImageInputStream.class};
        pluginClassName = DicomImageReader.class.getName();
    }

    /** A DICOM Part 10 file has "DICM" after its 128-byte preamble. */
    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        if (!(source instanceof ImageInputStream iis)) return false;
        byte[] prefix = new byte[132];
        iis.mark();
        try {
            iis.readFully(prefix);
            return new String(prefix, 128, 4, StandardCharsets.US_ASCII).equals("DICM");
        } catch (EOFException e) {
            return false;
        } finally {
            iis.reset();
        }
    }

    @Override
    public ImageReader createReaderInstance(Object extension) {
        return new DicomImageReader(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "DICOM image reader";
    }
}
