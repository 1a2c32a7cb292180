/*
 * Runs Test's entry points on files written into the working directory. FileConverter is fed .lsm
 * files sharing a prefix and is expected to write one time series for each prefix. SplitAndShift
 * must fail with an FNTDexception while its input is missing and must write a statistics table
 * once it exists. main must show a tracking image whose markers follow the mouse wheel and the
 * arrow keys.
 */
package fntd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fntd.tracking.FNTDtracksTest;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The entry points of Test, run in surefire's scratch working directory. */
public class TestTest {

	@org.junit.Test
	public void fileConverterWritesOneTimeSeriesAGroup() {
		// The directory that FileConverter is expected to read.
		final String dir = "D:/workspaces/LSM/LET/";
		new File(dir).mkdirs();
		final String[] names = {"abc123_a.lsm", "abc123_b.lsm", "abc123_c.lsm", "xyz789_a.lsm", "xyz789_b.lsm", "notes.tif"};
		for (int i=0; i<names.length; ++i) {
			final ByteProcessor bp = new ByteProcessor(8, 8);
			// Each file's pixels hold its one-based index, so the frame order of a group can be
			// checked.
			bp.set(i + 1);
			IJ.saveAsTiff(new ImagePlus("", bp), dir + names[i]);
			// IJ.saveAsTiff stores the file under a .tif name, so it is renamed back to its .lsm
			// name; for notes.tif the replace changes nothing.
			new File(dir + names[i].replace(".lsm", ".tif")).renameTo(new File(dir + names[i]));
		}
		Test.FileConverter();
		final ImagePlus abc = IJ.openImage(dir + "abc123_3snaps.tif");
		// getDimensions gives width, height, channels, slices and frames: the three abc123 files
		// become three frames of one slice.
		assertArrayEquals(new int[] {8, 8, 1, 1, 3}, abc.getDimensions());
		for (int t=1; t<=3; ++t) assertEquals(t, abc.getStack().getProcessor(t).get(0));
		assertEquals(2, IJ.openImage(dir + "xyz789_2snaps.tif").getNFrames());
	}

	@org.junit.Test
	public void splitAndShiftWritesStatistics() throws Exception {
		// Deleting the input first makes the call fail with FNTDtracks' "could not be opened"
		// message.
		new File("hm1117-12C-91_14MeVu-FXR.tif").delete();
		try {
			Test.SplitAndShift();
			fail();
		} catch (final FNTDexception e) {
			assertTrue(e.getMessage().contains("could not be opened"));
		}
		final FloatProcessor fp = new FloatProcessor(128, 128);
		// Twenty-five spots on a 5 x 5 grid, 25 px apart, centred from 12.5 to 112.5.
		for (int i=0; i<25; ++i) FNTDtracksTest.spot(fp, 12.5 + 25 * (i % 5), 12.5 + 25 * (i / 5), 1000, 1.2);
		IJ.saveAsTiff(new ImagePlus("", fp), "hm1117-12C-91_14MeVu-FXR.tif");
		Test.SplitAndShift();
		final List<String> lines = Files.readAllLines(Paths.get("Testo.out"));
		// A header line plus 33 rows, so row 17 is the middle one.
		assertEquals(34, lines.size());
		final double[] first = row(lines.get(1)), middle = row(lines.get(17)), last = row(lines.get(33));
		assertEquals(-2.0, first[0], 0);
		assertEquals(2.0, last[0], 0);
		// The middle row has a positive second column and a smaller fourth column than both end
		// rows.
		assertTrue(middle[1] > 0 && middle[3] < first[3] && middle[3] < last[3]);
	}

	private static double[] row(final String line) {
		return java.util.Arrays.stream(line.split("\t")).mapToDouble(Double::parseDouble).toArray();
	}

	@org.junit.Test
	public void mainShowsTracksThatFollowWheelAndKeys() throws Exception {
		assertEquals("Connection to FNTD java package established.", Test.message());
		IJ.saveAsTiff(FNTDtracksTest.stack(), "an0005_tracking_image.tiff");
		Test.main(new String[0]);
		final int[] ids = WindowManager.getIDList();
		// The newest window is taken to be the image that main showed.
		final FNTDimagePlus fip = (FNTDimagePlus) WindowManager.getImage(ids[ids.length - 1]);
		assertMarkers(fip, 1);
		// One notch with rotation 1 moves FNTDmouseWheelListener forward one slice and sets that
		// slice's overlay.
		fip.getCanvas().dispatchEvent(new MouseWheelEvent(fip.getCanvas(), MouseWheelEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		assertMarkers(fip, 2);
		// With no ImageJ main window, FNTDkeyListener moves the slice itself before returning, so
		// the check can follow at once.
		fip.getWindow().getKeyListeners()[0].keyPressed(new KeyEvent(fip.getWindow(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
		assertMarkers(fip, 3);
	}

	/** The image is at the slice, and its overlay has a marker on each spot there. */
	private static void assertMarkers(final FNTDimagePlus fip, final int slice) {
		assertEquals(slice, fip.getSlice());
		// getX and getY take a zero-based slice, while getSlice is one-based.
		final double[] x = fip.ft.getX(slice - 1, 0, 0), y = fip.ft.getY(slice - 1, 0, 0);
		final Roi[] rois = fip.getOverlay().toArray();
		// Marker i encloses spot i, so the overlay lists the spot markers first, in spot order.
		for (int i=0; i<x.length; ++i) assertTrue(rois[i].getBounds().contains(x[i], y[i]));
		// At least one line follows the spot markers.
		assertTrue(rois.length > x.length && rois[x.length].isLine());
	}
}
