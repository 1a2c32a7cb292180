/*
 * Wraps an image as a hyperstack together with tracking results and prepares one overlay per
 * channel, frame and slice. The constructor fills each overlay with spot markers and with lines
 * joining consecutive particles of each trajectory, and setOverlay shows the overlay for the
 * current position. show attaches the package's key, mouse, wheel and scrollbar listeners, then
 * displays the current overlay. addOverlay merges every position into one position-tagged overlay,
 * flattenImage burns each position's overlay into a new stack, and updateOverlay rebuilds the
 * spots of a single position from the tracks.
 */
package fntd;

import fntd.access.FNTDadjustmentListener;
import fntd.access.FNTDkeyListener;
import fntd.access.FNTDmouseListener;
import fntd.access.FNTDmouseWheelListener;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.ScrollbarWithLabel;
import ij.plugin.HyperStackConverter;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import mosaic.core.detection.Particle;

/**	An overloading of the ImagePlus ImageJ class. It bundles an analyzed hyperstack with
 * the tracking information as a FNTDtracks object and shows it as per-position overlays.
 */
public class FNTDimagePlus extends ImagePlus {
	/**
	 * Set from FNTDtracks.duplicate of the constructor argument; null when none is given, and then
	 * every overlay entry stays null.
	 */
	FNTDtracks ft = null;
	/**
	 * Marker size in image coordinates: spot ovals use it directly, while boxes around tracked
	 * spots add 2.
	 */
	int trackOverlayDiameter = 8;
	/**
	 * Indexed [channel][frame][slice], all 0-based, while the helper methods take (slice, frame,
	 * channel); the whole array is null after the one-argument constructor.
	 */
	public Overlay overlays[][][];
	
	public FNTDimagePlus(final ImagePlus orgImp, final FNTDtracks orgFt) throws FNTDexception {
		super (orgImp.getTitle(), orgImp.getImageStack());
		// Only runs when there is more than one channel or frame; the dimensions come from the
		// source image in xyczt order.
		if (orgImp.getNChannels()>1 || orgImp.getNFrames()>1) HyperStackConverter.toHyperStack(this, orgImp.getNChannels(), orgImp.getNSlices(), orgImp.getNFrames(), "xyczt", "grayscale");
		if (orgFt !=null) this.ft = FNTDtracks.duplicate(orgFt);
		// Allocated before the null check, so position lookups can index it even when there are no
		// tracks.
		overlays = new Overlay[getNChannels()][getNFrames()][getNSlices()];
		if (ft == null) return;
		
		for (int i=0; i<getNChannels(); ++i) {
			for (int j=0; j<getNFrames(); ++j) {
				for (int k=0; k<getNSlices(); ++k) {
					// Each slice gets its own overlay before the spot helper runs, because that
					// helper adds into the existing entry.
					overlays[i][j][k] = new Overlay();
					fillOverlayWithTrackSpots(k, j, i);
				}											
				// Trajectories are gathered per channel and frame, so their lines are drawn on
				// every slice of that frame.
				Vector<FNTDtracks.Trajectory> trajectories = ft.toTrajectories(i, j);
				if (overlays != null && trajectories.size() > 0)
					for(int m=0; m<trajectories.size(); m++) {					
						// Each colour component lies in [0.25, 1], keeping lines away from black;
						// the colours are random, so they differ between runs.
						final Color trajColor =  new Color((float) (.25 + .75 * Math.random()), (float) (.25 + .75 * Math.random()), (float) (.25 + .75 * Math.random()));
						FNTDtracks.Trajectory t = trajectories.elementAt(m);					
						if (t.existing_particles != null) {
							// Joins each particle to the next one; a trajectory with a single
							// particle draws nothing.
							for (int n=0; n<t.existing_particles.size()-1; ++n) {
								final Particle p1 = t.existing_particles.elementAt(n);
								final Particle p2 = t.existing_particles.elementAt(n+1);
								Roi curRoi = new Line(p1.iX, p1.iY, p2.iX, p2.iY); 
								curRoi.setStrokeWidth(2.0f);
								curRoi.setStrokeColor(trajColor);
								// The same Line object goes into every slice overlay of this
								// frame, so changing its style changes it on all those slices.
								for (Overlay overlay : overlays[i][j]) if (overlay != null) overlay.add(curRoi);							
							}
						}
					}
			}
		}
	}
	
	public FNTDimagePlus(final ImagePlus orgImp) throws FNTDexception {
		super (orgImp.getTitle(), orgImp.getImageStack());
	}
	
	public void setOverlay() {
		// ImageJ positions are 1-based and the array is 0-based.
		final int iSlice 	= getSlice() - 1;
		final int iFrame 	= getFrame() - 1;
		final int iChannel 	= getChannel() -1;
		// With no overlay for this position, the image keeps whatever overlay it already had.
		if (overlays != null && overlays[iChannel][iFrame][iSlice] != null) setOverlay(overlays[iChannel][iFrame][iSlice]);
	}

	@Override
	public void show() {
		// The window only exists after super.show, so the listeners are attached afterwards.
		super.show();
		ImageWindow iw = getWindow();
		iw.removeKeyListener(null);
		iw.addKeyListener(new FNTDkeyListener());
				
		// The canvas gets the package's mouse and wheel handlers, and each labelled scrollbar gets
		// an adjustment listener bound to this image.
		for(Component component : iw.getComponents()) {
			if (component instanceof  ImageCanvas) {
				ImageCanvas ic = (ImageCanvas) component;
				ic.removeMouseListener(null);
				ic.removeMouseMotionListener(null);
				ic.removeMouseWheelListener(null);
				ic.addMouseListener(new FNTDmouseListener(ic));
				ic.addMouseWheelListener(new FNTDmouseWheelListener(this));
			}
			if (component instanceof  ScrollbarWithLabel) {
				ScrollbarWithLabel sl = (ScrollbarWithLabel) component;
				sl.addAdjustmentListener(new FNTDadjustmentListener(this));
			}
		}
				
		// Shows the overlay of the position the window opens at.
		setOverlay();	
	}
	
	/**
	 * Runs through every position and gathers its overlay, each ROI tied to that position, into one
	 * overlay on this image itself, so the returned object is this instance.
	 */
	public ImagePlus addOverlay() {
		final Overlay all = new Overlay();
		for (int i=0; i<getNChannels(); ++i) {
			for (int j=0; j<getNFrames(); ++j) {
				for (int k=0; k<getNSlices(); ++k) {
					// setPosition comes first because posRoi.setPosition(this) below tags each
					// copy with the image's current position.
					setPosition(i+1, k+1, j+1);
					final Overlay overlay = getOverlay(k, j, i);
					// Trajectory lines are shared by the slices of a frame, so each gets a copy.
					if (overlay != null) for (Roi roi : overlay.toArray()) {
						final Roi posRoi = (Roi) roi.clone();
						posRoi.setPosition(this);
						all.add(posRoi);
					}
				}
			}
		}
		setOverlay(all);
		return this;
	}
	
	public ImagePlus flattenImage() {
		// Positions go in channel, frame, slice order with slice innermost, one plane each, into a
		// plain stack that has no hyperstack dimensions.
		ImageStack is = new ImageStack(getWidth(), getHeight());
		for (int i=0; i<getNChannels(); ++i) {
			for (int j=0; j<getNFrames(); ++j) {
				for (int k=0; k<getNSlices(); ++k) {
					setPosition(i+1, k+1, j+1);
					// A single-plane image lets flatten draw only this position's overlay onto its
					// pixels.
					ImagePlus tmpImp = new ImagePlus("", getProcessor());
					tmpImp.setOverlay(getOverlay(k, j, i));
					tmpImp = tmpImp.flatten();
					is.addSlice(tmpImp.getProcessor());
				}
			}
		}
		return new ImagePlus(getTitle() + "_flattened", is);
	}
	
	/** Rebuilds the track spot overlay at a particular position within the dataset. 
	 */
	public void updateOverlay(final int iSlice, final int jFrame, final int kChannel) {	
		// Only upper bounds are checked: an out-of-range position is ignored, while a negative
		// index would throw. The new overlay holds spots only, so the trajectory lines the
		// constructor added at this position are not redrawn.
		if (ft != null && overlays != null && 
				kChannel < overlays.length &&
				jFrame < overlays[0].length &&
				iSlice < overlays[0][0].length) {
			overlays[kChannel][jFrame][iSlice] = new Overlay();
			fillOverlayWithTrackSpots(iSlice, jFrame, kChannel);					
		}
	}

	private void fillOverlayWithTrackSpots(final int iSlice, final int jFrame, final int kChannel) {
		// The arrays are read per position and are used in parallel, with entry j of each
		// describing the same spot; a null x array leaves the overlay empty.
		final double[] x = ft.getX(iSlice, jFrame, kChannel);
		final double[] y = ft.getY(iSlice, jFrame, kChannel);
		final int[] trackNo = ft.getTrackNo(iSlice, jFrame, kChannel);
		final boolean[] belowCriticalDistance = ft.getBelowCriticalDistance(iSlice, jFrame, kChannel);
				
		Color darkred = new Color(80,0,0);
		Color darkgreen = new Color(0,80,0);

		if (x != null) {
			for (int j=0; j<x.length; ++j) {
				Roi curRoi;
				// Spots with track number 0 get a thin oval in a dark shade and all others a
				// square box in a bright shade; red marks spots flagged below the critical
				// distance, green the rest.
				if (trackNo[j]==0) {
					// The integer division centres the marker; with diameter 8 an oval of 8x8 starts
					// at x-4, y-4.
					curRoi = new OvalRoi (x[j]-trackOverlayDiameter/2, y[j]-trackOverlayDiameter/2, trackOverlayDiameter, trackOverlayDiameter);
					curRoi.setStrokeWidth(1.5);
					curRoi.setStrokeColor(belowCriticalDistance[j] ? darkred : darkgreen);
				} else {
					// The box is 2 larger and starts one unit further out: with diameter 8 and a
					// spot at x = 20, it runs from 15 to 25, 10 wide.
					curRoi = new Roi (x[j]-trackOverlayDiameter/2-1, y[j]-trackOverlayDiameter/2-1, trackOverlayDiameter+2, trackOverlayDiameter+2);
					curRoi.setStrokeWidth(1.5);
					curRoi.setStrokeColor(belowCriticalDistance[j] ? Color.red : Color.green);
				}				
				// The entry must already exist; both callers create it just before calling.
				overlays[kChannel][jFrame][iSlice].add(curRoi);
			}
		}
	}
	
	public Overlay getOverlay(final int iSlice, final int jFrame, final int kChannel) {
		if (overlays != null && 
				kChannel < overlays.length &&
				jFrame < overlays[0].length &&
				iSlice < overlays[0][0].length) {
			 // An in-range entry can still be null when there are no tracks; out-of-range
			 // positions get a new, empty overlay that is not stored.
			 return overlays[kChannel][jFrame][iSlice];
		} else return (new Overlay());
	}
	
}
