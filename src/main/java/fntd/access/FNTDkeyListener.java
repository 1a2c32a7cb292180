package fntd.access;

import fntd.FNTDimagePlus;

import ij.IJ;
import ij.gui.ImageWindow;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** On the window of an FNTDimagePlus: → and ← move one slice and show its overlay. */
public class FNTDkeyListener extends KeyAdapter {

	@Override
	public void keyPressed(final KeyEvent e) {
		// Any other key gives 0 and is ignored.
		final int step = e.getKeyCode() == KeyEvent.VK_RIGHT ? 1 : e.getKeyCode() == KeyEvent.VK_LEFT ? -1 : 0;
		if (step == 0) return;
		// The cast holds only for windows showing an FNTDimagePlus.
		final FNTDimagePlus imp = (FNTDimagePlus) ((ImageWindow) e.getComponent()).getImagePlus();
		// Where ImageJ runs, its own key listener moves the slice.
		if (IJ.getInstance() == null) FNTDmouseWheelListener.moveSlice(imp, step);
		else showWhenMoved(imp);
	}

	/** Shows the overlay of imp's position once another thread has moved it (within half a second). */
	static void showWhenMoved(final FNTDimagePlus imp) {
		// Polls up to 50 × 10 ms = 0.5 s. At a stack end no move comes, so the overlay is redrawn
		// after the timeout.
		final int before = imp.getCurrentSlice();
		new Thread(() -> {
			for (int i=0; i<50 && imp.getCurrentSlice() == before; ++i) IJ.wait(10);
			imp.setOverlay();
		}).start();
	}
}
