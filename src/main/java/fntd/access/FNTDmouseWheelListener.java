package fntd.access;

import fntd.FNTDimagePlus;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/** Moves an FNTDimagePlus one slice a wheel notch and shows that slice's overlay. */
public class FNTDmouseWheelListener implements MouseWheelListener {
	private final FNTDimagePlus imp;

	/** Listens for the image imp. */
	public FNTDmouseWheelListener(final FNTDimagePlus imp) {
		this.imp = imp;
	}

	@Override
	public void mouseWheelMoved(final MouseWheelEvent e) {
		// Negative rotations move to earlier slices. A fast wheel moves several slices at once.
		moveSlice(imp, e.getWheelRotation());
	}

	/** Moves imp by step slices, within the stack, and shows the overlay there. */
	static void moveSlice(final FNTDimagePlus imp, final int step) {
		// The slice is clamped to 1..nSlices: at slice 5 of 5, step 1 stays at 5.
		imp.setPosition(imp.getChannel(), Math.max(1, Math.min(imp.getNSlices(), imp.getSlice() + step)), imp.getFrame());
		imp.setOverlay();
	}
}
