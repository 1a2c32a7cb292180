// Stand-in for mosaic.core.detection.Particle (MosaicSuite is not served by Maven Central): a
// spot's position, with the members that this package uses.
package mosaic.core.detection;

/** A detected spot. */
public class Particle {
	/** The spot's position in image coordinates. */
	public float iX, iY;

	/** Creates a spot at (x, y). */
	public Particle(final float x, final float y) {
		iX = x;
		iY = y;
	}
}
