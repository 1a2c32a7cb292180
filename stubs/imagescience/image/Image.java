// Stand-in for imagescience.image.Image (ImageScience is not served by Maven Central): it only
// wraps an ImageJ image, with the members that this package calls.
package imagescience.image;

import ij.ImagePlus;

/** An image wrapped around an ImageJ image. */
public class Image {
	private final ImagePlus imp;

	private Image(final ImagePlus imp) {
		this.imp = imp;
	}

	/** Wraps the ImageJ image without copying it. */
	public static Image wrap(final ImagePlus imp) {
		return new Image(imp);
	}

	/** Returns the wrapped ImageJ image. */
	public ImagePlus imageplus() {
		return imp;
	}
}
