/*
 * Builds synthetic images of Gaussian spots and checks spot detection, linking, critical-distance
 * flags, trajectories and the properties table. stack and link are public, so other tests see the
 * same spots and linking parameters.
 */
package fntd.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.FNTDexception;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Vector;

import org.junit.Test;

public class FNTDtracksTest {

	/** Adds a Gaussian spot of amplitude a and width s at (x, y). */
	public static void spot(final ImageProcessor ip, final double x, final double y, final double a, final double s) {
		// The Gaussian is added at pixel centres (i + .5), so a spot at 20.5 peaks on pixel 20 and
		// overlapping spots add up.
		for (int j=0; j<ip.getHeight(); ++j)
			for (int i=0; i<ip.getWidth(); ++i)
				ip.setf(i, j, ip.getf(i, j) + (float) (a * Math.exp(-((i + .5 - x) * (i + .5 - x) + (j + .5 - y) * (j + .5 - y)) / (2 * s * s))));
	}

	/**
	 * Five slices: a still track, one drifting by 0.25 px a slice, one missing in slice 2, a spot
	 * too steep to link, a lone spot in slice 2 and a close pair in slice 4.
	 */
	public static ImagePlus stack() {
		final ImageStack is = new ImageStack(128, 128);
		for (int z=0; z<5; ++z) {
			final FloatProcessor fp = new FloatProcessor(128, 128);
			spot(fp, 20.5, 30.5, 1000, 1);
			spot(fp, 60.5 + .25 * z, 60.5, 1000, 1);
			if (z != 2) spot(fp, 100.5, 100.5, 1000, 1);
			// At 3 px a slice the link angle is atan(3 * 0.5 / 0.5) ≈ 72°, above the 20° limit, so
			// this spot stays unlinked; the 0.25 px drift gives ≈ 14°.
			spot(fp, 80.5 + 3 * z, 20.5, 1000, 1);
			if (z == 2) spot(fp, 100.5, 20.5, 1000, 1);
			// The pair is 5 px apart, under the critical distance of 7.
			if (z == 4) for (int i=0; i<2; ++i) spot(fp, 30.5 + 5 * i, 100.5, 1000, 1);
			is.addSlice(fp);
		}
		return new ImagePlus("tracks", is);
	}

	public static FNTDtracks link(final FNTDtracks ft) {
		return FNTDtracks.linkParticles(ft, 4, 10, 7.0, 1.0, 1.0, 0.5, 0.5, 20.0, 3, true, 1.0, 15.0);
	}

	@Test
	public void detectsAndLinksSpots() throws FNTDexception {
		final FNTDtracks ft = link(new FNTDtracks(stack(), 3, 0.0, 0.3, 0.0, 2));
		// Spots come in raster order: the steep spot on row 20 first, then the still, drifting and
		// gapped spots.
		assertArrayEquals(new double[] {80.5, 20.5, 60.5, 100.5}, ft.getX(0, 0, 0), .1);
		assertArrayEquals(new double[] {20.5, 30.5, 60.5, 100.5}, ft.getY(0, 0, 0), .1);
		// Tracks are numbered in the order they start; the steep spot gets 0.
		assertArrayEquals(new int[] {0, 1, 2, 3}, ft.getTrackNo(0, 0, 0));
		// Slice 2 in raster order holds the steep spot, the lone spot, the still spot and the
		// drifting spot; the lone spot is one slice long, under the minimum of 3, so it gets 0.
		assertArrayEquals(new int[] {0, 0, 1, 2}, ft.getTrackNo(2, 0, 0));
		// In slice 4 the pair sits at indices 3 and 4, between the drifting spot and the gapped
		// spot on row 100.
		assertArrayEquals(new boolean[] {false, false, false, true, true, false}, ft.getBelowCriticalDistance(4, 0, 0));
		final Vector<FNTDtracks.Trajectory> tracks = ft.toTrajectories(0, 0);
		assertEquals(3, tracks.size());
		// The drifting spot ends at 60.5 + 4 * 0.25 = 61.5.
		assertEquals(61.5, tracks.get(1).existing_particles.get(4).iX, .1);
		// The gap of two slices is within the link range of 4, so that track keeps its four spots.
		assertEquals(4, tracks.get(2).existing_particles.size());
	}

	@Test
	public void propertiesGrowWithBrightnessAndWidth() throws FNTDexception {
		final FloatProcessor fp = new FloatProcessor(64, 64);
		spot(fp, 20.5, 20.5, 100, 1);
		spot(fp, 40.5, 40.5, 200, 1.5);
		final ImagePlus imp = new ImagePlus("", fp);
		final double[][] p = new FNTDtracks(imp, 3, 0.0, 0.3, 0.0, 1).getProperties(imp, 6.0, false, false);
		assertEquals(17, p.length);
		// Rows 9, 15 and 16 are sum and the x and y spreads; the brighter, wider spot comes later
		// in raster order, in column 1.
		for (final int row : new int[] {9, 15, 16}) assertTrue(p[row][1] > p[row][0]);
	}

	@Test(expected = FNTDexception.class)
	public void blankImageHasNoSpotsAndNullThrows() throws FNTDexception {
		final ImagePlus blank = new ImagePlus("", new FloatProcessor(32, 32));
		// With every pixel 0, no pixel exceeds the level, so the table has 17 empty rows; this
		// must pass before the null image raises the expected exception.
		assertEquals(0, new FNTDtracks(blank, 3, 0.0, 0.3, 0.0, 1).getProperties(blank, 6.0, false, false)[0].length);
		new FNTDtracks(null, 3, 0.0, 0.3, 0.0, 1);
	}
}
