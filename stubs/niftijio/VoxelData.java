// Stand-in for niftijio, which no registry here serves: the voxels of a NIfTI volume, decoded on access;
// voxel (x, y, z, t) is stored at x + nx*(y + ny*(z + nz*t)).
package niftijio;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VoxelData {
    private final ByteBuffer bytes;
    private final int offset;
    private final int datatype;
    private final int[] size;
    private final double slope;
    private final double intercept;
    private final int width;

    VoxelData(ByteBuffer bytes, int offset, int datatype, int[] size, double slope, double intercept)
            throws IOException {
        this.bytes = bytes;
        this.offset = offset;
        this.datatype = datatype;
        this.size = size;
        this.slope = slope;
        this.intercept = intercept;
        this.width = switch (datatype) {
            case 2, 256 -> 1;     // uint8, int8
            case 4, 512 -> 2;     // int16, uint16
            case 8, 768, 16 -> 4; // int32, uint32, float32
            case 64 -> 8;         // float64
            default -> throw new IOException("Unsupported NIfTI datatype: " + datatype);
        };
    }

    int bytesPerVoxel() {
        return width;
    }

    public int sizeX() {
        return size[0];
    }

    public int sizeY() {
        return size[1];
    }

    public int sizeZ() {
        return size[2];
    }

    public double get(int x, int y, int z, int t) {
        int[] at = {x, y, z, t};
        for (int i = 0; i < 4; i++) {
            if (at[i] < 0 || at[i] >= size[i]) {
                throw new IndexOutOfBoundsException("Voxel (%d, %d, %d, %d) is outside the volume".formatted(x, y, z, t));
            }
        }
        int index = offset + (x + size[0] * (y + size[1] * (z + size[2] * t))) * width;
        double raw = switch (datatype) {
            case 2 -> bytes.get(index) & 0xff;
            case 256 -> bytes.get(index);
            case 4 -> bytes.getShort(index);
            case 512 -> bytes.getShort(index) & 0xffff;
            case 8 -> bytes.getInt(index);
            case 768 -> bytes.getInt(index) & 0xffffffffL;
            case 16 -> bytes.getFloat(index);
            default -> bytes.getDouble(index);
        };
        return raw * slope + intercept;
    }
}
