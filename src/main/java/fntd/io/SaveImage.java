package fntd.io;

import ij.IJ;
import ij.ImagePlus;

/** Saves images of the FNTD analysis. */
public class SaveImage {

	/** Writes the image, stack or hyperstack as a TIFF file; returns false when that fails. */
	public static boolean saveTIFF(final ImagePlus imp, final String path) {
		// ImageJ's TIFF header keeps hyperstack dimensions, so they survive reopening.
		return IJ.saveAsTiff(imp, path);
	}
}
