/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import de.prinelix.error.ITUException;

public final class FileUtil {

	private FileUtil() {
	}

	/** Copies src to dest; an existing dest is replaced only if overwrite is set. */
	public static void copyfile(File src, File dest, boolean overwrite) throws ITUException {
		try {
			if (overwrite) {
				Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.copy(src.toPath(), dest.toPath());
			}
		} catch (IOException e) {
			throw new ITUException("Datei kann nicht kopiert werden: " + src + " -> " + dest, e);
		}
	}
}
