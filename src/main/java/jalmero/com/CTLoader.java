/*
 * Resolves a filename inside the game directory's medicalimages folder, creating that folder if
 * needed, and opens it as a MedicalImage. A directory becomes a DICOM series and a .nii or .nii.gz
 * file a NIfTI volume. Anything else, a missing path or a path outside the folder raises
 * IOException.
 */
package jalmero.com;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import niftijio.NiftiVolume;

public class CTLoader {

    public static MedicalImage load(String filename) throws IOException {
        Path baseDir = FabricLoader.getInstance().getGameDir()
                .resolve("medicalimages")
                .toAbsolutePath()
                .normalize();
        Files.createDirectories(baseDir);
        Path path = baseDir.resolve(filename).toAbsolutePath().normalize();

        // Normalizing before this prefix check rejects names such as ../x that would leave the
        // base folder.
        if (!path.startsWith(baseDir)) {
            throw new IOException("Invalid path: " + filename);
        }
        if (!Files.exists(path)) {
            throw new IOException("File or directory not found: " + path);
        }

        if (Files.isDirectory(path)) {
            return new MedicalImage(path);
        }

        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        // The extension test is case-insensitive because name was lower-cased with the root
        // locale.
        if (!name.endsWith(".nii") && !name.endsWith(".nii.gz")) {
            throw new IOException("Unsupported medical image format: " + filename);
        }

        NiftiVolume nifti = NiftiVolume.read(path.toString());
        return new MedicalImage(nifti);
    }

}
