/*
 * Wraps either a NIfTI volume or a directory of DICOM files behind one voxel accessor. The DICOM
 * constructor reads every file's header once and sorts the slices by position. It sets sizeX to
 * the slice count and takes sizeY and sizeZ from the first slice's rows and columns. get then
 * decodes pixel data lazily, keeping only the last decoded slice in a one-entry cache, and applies
 * that slice's rescale slope and intercept.
 */
package jalmero.com;

import java.awt.image.Raster;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import niftijio.NiftiVolume;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReader;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReaderSpi;
import org.dcm4che3.io.DicomInputStream;

public class MedicalImage {
    public final int sizeX;
    public final int sizeY;
    public final int sizeZ;

    private final boolean dicom;
    private final NiftiVolume niftiImg;
    private final List<DicomSlice> dicomSlices;

    // Projects the slice position onto the slice normal; falls back to the instance number.
    private static double getSlicePosition(Attributes attrs) {
        double[] o = attrs.getDoubles(Tag.ImageOrientationPatient);
        double[] p = attrs.getDoubles(Tag.ImagePositionPatient);
        if (o == null || o.length != 6 || p == null || p.length != 3) {
            return attrs.getInt(Tag.InstanceNumber, 0);
        }
        double rx = o[0], ry = o[1], rz = o[2];
        double cx = o[3], cy = o[4], cz = o[5];
        // Crossing the row and column direction cosines gives the slice normal; e.g. row (1,0,0)
        // and column (0,1,0) give (0,0,1), so the position is just p[2].
        double nx = ry * cz - rz * cy;
        double ny = rz * cx - rx * cz;
        double nz = rx * cy - ry * cx;
        return p[0] * nx + p[1] * ny + p[2] * nz;
    }

    private static List<DicomSlice> loadDicomSeries(Path dir) throws IOException {
        List<DicomSlice> slices = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                try (DicomInputStream dis = new DicomInputStream(f.toFile())) {
                    // Only headers are parsed here; bulk pixel data is skipped so scanning a large
                    // series stays cheap.
                    dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
                    Attributes attr = dis.readDatasetUntilPixelData();
                    // Missing Rows or Columns default to 0; slope 1 and intercept 0 leave raw
                    // values unchanged.
                    int rows = attr.getInt(Tag.Rows, 0);
                    int cols = attr.getInt(Tag.Columns, 0);
                    double slope = attr.getDouble(Tag.RescaleSlope, 1.0);
                    double intercept = attr.getDouble(Tag.RescaleIntercept, 0.0);
                    double pos = getSlicePosition(attr);
                    slices.add(new DicomSlice(f, rows, cols, slope, intercept, pos));
                }
            }
        }
        // Ascending position defines the x index order that get and getDicomRaster use.
        slices.sort(Comparator.comparingDouble(DicomSlice::position));
        return slices;
    }

    /**
     * One-slice cache shared by all get calls; -1 means nothing is cached yet.
     */
    private int cachedLayer = -1;
    private Raster cachedRaster = null;

    private Raster getDicomRaster(int layer) throws IOException {
        if (cachedLayer == layer && cachedRaster != null) return cachedRaster;
        DicomSlice slice = dicomSlices.get(layer);
        ImageReaderSpi spi = new DicomImageReaderSpi();
        // A new reader is made on each cache miss, and the finally block disposes it whether or
        // not readRaster throws; the cache changes only after a successful read.
        DicomImageReader reader = (DicomImageReader) spi.createReaderInstance();
        try (ImageInputStream iis = ImageIO.createImageInputStream(slice.path().toFile())) {
            reader.setInput(iis);
            cachedRaster = reader.readRaster(0, null);
            cachedLayer = layer;
            return cachedRaster;
        } finally {
            reader.dispose();
        }
    }

    public MedicalImage(NiftiVolume img) {
        this.niftiImg = img;
        this.dicomSlices = null;
        this.dicom = false;
        this.sizeX = img.data.sizeX();
        this.sizeY = img.data.sizeY();
        this.sizeZ = img.data.sizeZ();
    }

    public MedicalImage(Path dicomDir) throws IOException {
        this.niftiImg = null;
        this.dicom = true;
        this.dicomSlices = loadDicomSeries(dicomDir);
        if (dicomSlices.isEmpty()) {
            throw new IOException("No DICOM slices found");
        }
        DicomSlice first = dicomSlices.getFirst();
        // For DICOM, x selects the slice, y the row and z the column; only the first slice's rows
        // and columns set the sizes.
        this.sizeX = dicomSlices.size();
        this.sizeY = first.rows();
        this.sizeZ = first.columns();
    }

    public double get(int x, int y, int z) throws IOException {
        if (!dicom) {
            // The fourth index is fixed at 0.
            return niftiImg.data.get(x, y, z, 0);
        }
        DicomSlice slice = dicomSlices.get(x);
        Raster raster = getDicomRaster(x);
        // Raster samples are addressed as (column, row, band), hence z before y, reading band 0;
        // e.g. raw 1000 with slope 1 and intercept -1024 returns -24.
        double raw = raster.getSampleDouble(z, y, 0);
        return raw * slice.slope() + slice.intercept();
    }
}
