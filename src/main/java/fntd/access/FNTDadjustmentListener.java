package fntd.access;

import fntd.FNTDimagePlus;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/** Shows the overlay of the position that a channel, slice or frame scrollbar moves to. */
public class FNTDadjustmentListener implements AdjustmentListener {
	private final FNTDimagePlus imp;

	/** Listens for the image imp. */
	public FNTDadjustmentListener(final FNTDimagePlus imp) {
		this.imp = imp;
	}

	/**
	 * Waits for the scrollbar's move through showWhenMoved before redrawing the overlay.
	 */
	@Override
	public void adjustmentValueChanged(final AdjustmentEvent e) {
		// The StackWindow moves the image on a thread of its own.
		FNTDkeyListener.showWhenMoved(imp);
	}
}
