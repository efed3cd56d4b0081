/*
 * Holds one DICOM file's dimensions, rescale factors and sort position.
 */
package jalmero.com;

import java.nio.file.Path;

public record DicomSlice(Path path, int rows, int columns, double slope, double intercept, double position) { }
