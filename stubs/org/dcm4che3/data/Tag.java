// Stand-in for dcm4che, which no registry here serves: the DICOM tags that are read, as (group << 16 | element).
package org.dcm4che3.data;

/**
 * dcm4che's Tag holds a constant for every standard DICOM tag; this stub holds only the ones that
 * are read.
 */
public final class Tag {
    public static final int FileMetaInformationGroupLength = 0x00020000;
    public static final int TransferSyntaxUID = 0x00020010;
    public static final int InstanceNumber = 0x00200013;
    public static final int ImagePositionPatient = 0x00200032;
    public static final int ImageOrientationPatient = 0x00200037;
    public static final int SamplesPerPixel = 0x00280002;
    public static final int Rows = 0x00280010;
    public static final int Columns = 0x00280011;
    public static final int BitsAllocated = 0x00280100;
    public static final int PixelRepresentation = 0x00280103;
    public static final int RescaleIntercept = 0x00281052;
    public static final int RescaleSlope = 0x00281053;
    public static final int PixelData = 0x7FE00010;

    private Tag() {
    }
}
