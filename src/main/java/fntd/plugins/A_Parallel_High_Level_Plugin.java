package fntd.plugins;

import fntd.FNTDexception;
import fntd.FNTDimagePlus;
import fntd.tracking.FNTDtracks;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.PlugIn;

/** Plugins › A Parallel High Level Plugin: finds, links and shows the tracks of the current image. */
public class A_Parallel_High_Level_Plugin implements PlugIn {

	/** Detects the spots of ImageJ's current image on all processors, links them and shows both. */
	@Override
	public void run(final String arg) {
		final ImagePlus imp = WindowManager.getCurrentImage();
		if (imp == null) {
			IJ.noImage();
			return;
		}
		try {
			// Spot radius 3, top 0.3 percent of pixels, no cutoff or threshold, one thread per
			// processor.
			FNTDtracks ft = new FNTDtracks(imp, 3, 0.0, 0.3, 0.0, Runtime.getRuntime().availableProcessors());
			// The same parameters as FNTDtracksTest.link, whose expected tracks depend on them.
			ft = FNTDtracks.linkParticles(ft, 4, 10, 7.0, 1.0, 1.0, 0.5, 0.5, 20.0, 3, true, 1.0, 15.0);
			new FNTDimagePlus(imp, ft).show();
		} catch (final FNTDexception e) {
			IJ.error("FNTD", e.getMessage());
		}
	}
}
