// Stand-in for dcm4che, which no registry here serves: decodes the raster of a DICOM file with one sample
// a pixel, 8 or 16 bits allocated, signed where PixelRepresentation is 1.
package org.dcm4che3.imageio.plugins.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

/**
 * Unlike dcm4che's reader, which also decodes colour and multi-frame images and answers size,
 * image and metadata queries, this stub serves only readRaster for one single-sample image.
 */
public class DicomImageReader extends ImageReader {
    protected DicomImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    @Override
    public boolean canReadRaster() {
        return true;
    }

    /** Column x, row y of the raster is the pixel's stored value. */
    @Override
    public Raster readRaster(int imageIndex, ImageReadParam param) throws IOException {
        // imageIndex and param are ignored here, whereas dcm4che reads the frame that imageIndex
        // names.
        ImageInputStream iis = (ImageInputStream) getInput();
        DicomInputStream dicom = new DicomInputStream(new BufferedInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                return iis.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return iis.read(b, off, len);
            }
        }));
        Attributes attributes = dicom.readDatasetUntilPixelData();
        int rows = attributes.getInt(Tag.Rows, 0);
        int columns = attributes.getInt(Tag.Columns, 0);
        int bits = attributes.getInt(Tag.BitsAllocated, 0);
        boolean signed = attributes.getInt(Tag.PixelRepresentation, 0) == 1;
        if (attributes.getInt(Tag.SamplesPerPixel, 1) != 1) {
            throw new IOException("Only DICOM images with one sample a pixel are supported");
        }
        if (bits != 8 && bits != 16) throw new IOException("Unsupported DICOM bits allocated: " + bits);
        if (rows <= 0 || columns <= 0) throw new IOException("DICOM image has no rows or columns");
        int count = rows * columns;
        if (dicom.length() < (long) count * bits / 8) throw new IOException("DICOM pixel data is missing or cut short");
        ByteBuffer data = ByteBuffer.wrap(dicom.readNBytes(count * bits / 8)).order(ByteOrder.LITTLE_ENDIAN);
        if (data.capacity() < count * bits / 8) throw new IOException("DICOM pixel data is cut short");
        int[] samples = new int[count];
        for (int i = 0; i < count; i++) {
            if (bits == 8) samples[i] = signed ? data.get(i) : data.get(i) & 0xff;
            else samples[i] = signed ? data.getShort(2 * i) : data.getShort(2 * i) & 0xffff;
        }
        WritableRaster raster = Raster.createBandedRaster(DataBuffer.TYPE_INT, columns, rows, 1, null);
        raster.setSamples(0, 0, columns, rows, 0, samples);
        return raster;
    }

    @Override
    public int getNumImages(boolean allowSearch) {
        // Always 1 in this stub, where dcm4che gives the number of frames in the file.
        return 1;
    }

    @Override
    public int getWidth(int imageIndex) {
        // dcm4che answers this, and read, from the data set; this stub throws instead.
        throw new UnsupportedOperationException("Only readRaster is supported");
    }

    @Override
    public int getHeight(int imageIndex) {
        throw new UnsupportedOperationException("Only readRaster is supported");
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) {
        throw new UnsupportedOperationException("Only readRaster is supported");
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) {
        throw new UnsupportedOperationException("Only readRaster is supported");
    }

    @Override
    public IIOMetadata getStreamMetadata() {
        // Null in this stub, where dcm4che returns the file's DICOM metadata.
        return null;
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }
}
