package fntd.access;

import fntd.FNTDimagePlus;

import ij.gui.ImageCanvas;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** On a click on the image, shows the current position's overlay and gives the keys back to the window. */
public class FNTDmouseListener extends MouseAdapter {
	private final ImageCanvas ic;

	/** Listens on the canvas of an FNTDimagePlus. */
	public FNTDmouseListener(final ImageCanvas ic) {
		this.ic = ic;
	}

	/**
	 * Any click redraws the overlay, even one that moves no slice.
	 */
	@Override
	public void mouseClicked(final MouseEvent e) {
		((FNTDimagePlus) ic.getImage()).setOverlay();
		// The click gave the canvas the focus; FNTDkeyListener listens on the window.
		ic.getParent().requestFocus();
	}
}
