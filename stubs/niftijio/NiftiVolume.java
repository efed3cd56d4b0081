// Stand-in for niftijio, which no registry here serves: reads a single-file NIfTI-1 volume (.nii, or
// .nii.gz), in either byte order.
package niftijio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

public class NiftiVolume {
    private static final int HEADER_SIZE = 348;

    public final VoxelData data;

    private NiftiVolume(VoxelData data) {
        this.data = data;
    }

    public static NiftiVolume read(String filename) throws IOException {
        byte[] bytes = Files.readAllBytes(Path.of(filename));
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                bytes = gzip.readAllBytes();
            }
        }
        if (bytes.length < HEADER_SIZE) throw new IOException("Not a NIfTI-1 file: " + filename);
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (header.getInt(0) != HEADER_SIZE) header.order(ByteOrder.BIG_ENDIAN);
        String magic = new String(bytes, 344, 4, StandardCharsets.US_ASCII);
        if (header.getInt(0) != HEADER_SIZE || !magic.equals("n+1\0")) {
            throw new IOException("Not a NIfTI-1 file: " + filename);
        }
        // dim[0] is the number of dimensions, dim[1..4] the sizes of x, y, z and t
        int[] size = new int[4];
        for (int i = 0; i < 4; i++) {
            size[i] = i < header.getShort(40) ? Math.max(1, header.getShort(42 + 2 * i)) : 1;
        }
        int datatype = header.getShort(70);
        int offset = (int) header.getFloat(108);
        float slope = header.getFloat(112);
        float intercept = header.getFloat(116);
        // A slope of 0 (or, as some writers leave it, NaN) means that the stored values are the values.
        if (slope == 0 || !Float.isFinite(slope)) {
            slope = 1;
            intercept = 0;
        } else if (!Float.isFinite(intercept)) {
            intercept = 0;
        }
        VoxelData data = new VoxelData(header, offset, datatype, size, slope, intercept);
        long needed = offset + (long) data.bytesPerVoxel() * size[0] * size[1] * size[2] * size[3];
        if (bytes.length < needed) throw new IOException("NIfTI file is cut short: " + filename);
        return new NiftiVolume(data);
    }
}
