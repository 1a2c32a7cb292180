// Stand-in for imagescience.transform.Translate (ImageScience is not served by Maven Central):
// moves an image in x and y, the interpolation handed on to ImageJ's ImageProcessor.translate.
package imagescience.transform;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import imagescience.image.Image;

/** Translates images by sub-pixel distances. */
public class Translate {

	/**
	 * Returns a copy of the image moved by (dx, dy) pixels; dz must be 0. Scheme 0 is nearest
	 * neighbour, 1 bilinear, higher bicubic. The input stays unchanged.
	 */
	public Image run(final Image image, final double dx, final double dy, final double dz, final int scheme) {
		// A nonzero dz throws in this stub, whereas ImageScience translates in z too.
		if (dz != 0) throw new IllegalArgumentException("Only x and y translations are supported");
		final ImagePlus imp = image.imageplus().duplicate();
		final ImageStack stack = imp.getStack();
		for (int i=1; i<=stack.getSize(); ++i) {
			final ImageProcessor ip = stack.getProcessor(i);
			ip.setInterpolationMethod(scheme == 0 ? ImageProcessor.NEAREST_NEIGHBOR : scheme == 1 ? ImageProcessor.BILINEAR : ImageProcessor.BICUBIC);
			ip.translate(dx, dy);
		}
		return Image.wrap(imp);
	}
}
