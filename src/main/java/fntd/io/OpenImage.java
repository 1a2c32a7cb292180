package fntd.io;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.io.Opener;

import org.apache.commons.io.FilenameUtils;

/** Opens images for the FNTD analysis. */
public class OpenImage {

	/**
	 * Opens the image at the path without showing it and makes it ImageJ's current image. Zeiss
	 * .lsm files are read as the TIFF files they are. Returns null when the file cannot be opened.
	 */
	public static ImagePlus open(final String path) {
		// The test is case-insensitive, so .LSM is read as TIFF too.
		final ImagePlus imp = path.toLowerCase().endsWith(".lsm")
				? new Opener().openTiff(FilenameUtils.getFullPath(path), FilenameUtils.getName(path))
				: IJ.openImage(path);
		// Makes imp current for this thread only, without a window.
		if (imp != null) WindowManager.setTempCurrentImage(imp);
		return imp;
	}
}
