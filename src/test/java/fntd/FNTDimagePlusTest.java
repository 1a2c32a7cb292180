/*
 * Checks that FNTDimagePlus draws track markers into a flattened copy, keeps each slice's overlay
 * tied to that slice, and maps every channel, slice and frame to its own plane. The first test
 * reuses FNTDtracksTest's five-slice stack and linking parameters.
 */
package fntd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fntd.tracking.FNTDtracks;
import fntd.tracking.FNTDtracksTest;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.process.FloatProcessor;

import org.junit.Test;

public class FNTDimagePlusTest {

	@Test
	public void flattenDrawsTheMarkers() throws FNTDexception {
		final ImagePlus imp = FNTDtracksTest.stack();
		final FNTDtracks ft = FNTDtracksTest.link(new FNTDtracks(imp, 3, 0.0, 0.3, 0.0, 2));
		final FNTDimagePlus fip = new FNTDimagePlus(imp, ft);
		final ImagePlus flat = fip.flattenImage();
		assertEquals(5, flat.getStackSize());
		// The green square of the track at (20.5, 30.5).
		assertArrayEquals(new int[] {0, 255, 0}, flat.getStack().getProcessor(3).getPixel(15, 30, null));
		// addOverlay keeps every slice's markers, each tied to its slice.
		int n = 0;
		// getOverlay takes a zero-based slice, so k = 0..4 sums the markers of all five slices for
		// comparison with the combined overlay.
		for (int k=0; k<5; ++k) n += fip.getOverlay(k, 0, 0).size();
		final Overlay all = fip.addOverlay().getOverlay();
		assertEquals(n, all.size());
		// The last marker carries position 5, so the combined overlay uses one-based slice
		// positions and ends with the last slice.
		assertEquals(5, all.get(n - 1).getPosition());
	}

	@Test
	public void twoChannelsKeepTheirPlanes() throws FNTDexception {
		final ImageStack is = new ImageStack(2, 2);
		// Each plane holds its own one-based stack index, so reading pixel 0 tells which plane is
		// shown.
		for (int i=1; i<=12; ++i) is.addSlice(new FloatProcessor(2, 2, new float[] {i, i, i, i}));
		final ImagePlus imp = new ImagePlus("", is);
		// Two channels, three slices and two frames make the twelve planes.
		imp.setDimensions(2, 3, 2);
		final FNTDimagePlus fip = new FNTDimagePlus(imp, null);
		for (int i=1; i<=12; ++i) {
			// convertIndexToPosition gives {channel, slice, frame}, in the order setPosition takes
			// them.
			final int[] czt = imp.convertIndexToPosition(i);
			fip.setPosition(czt[0], czt[1], czt[2]);
			assertEquals(i, fip.getProcessor().getf(0), 0);
		}
	}
}
