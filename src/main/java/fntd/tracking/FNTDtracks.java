package fntd.tracking;

import fntd.FNTDexception;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import mosaic.core.detection.Particle;

/**
 * The spots detected at every position (channel, slice, frame) of a hyperstack and the tracks
 * that link them across the slices. Positions and spots are in image coordinates: pixel (i, j)
 * covers [i, i+1) x [j, j+1).
 */
public class FNTDtracks {

	/** One track: its spots in slice order. */
	public static class Trajectory {
		/** The spots of the track, first slice first. */
		public Vector<Particle> existing_particles = new Vector<Particle>();
	}

	final int nChannels, nSlices, nFrames;
	// Indexed by the zero-based stack index of a position, then by spot.
	double[][] x, y, intensity;
	int[][] trackNo;
	boolean[][] belowCriticalDistance;

	/**
	 * Detects the spots of every position on nThreads threads. A spot is a pixel brighter than
	 * threshold and than the value that only percentile percent of its position's pixels exceed,
	 * and not darker than any pixel within radius; it lies at the intensity-weighted centroid of
	 * those pixels, and is kept when their sum is above cutoff.
	 */
	public FNTDtracks(final ImagePlus imp, final int radius, final double cutoff, final double percentile, final double threshold, final int nThreads) throws FNTDexception {
		// TestTest expects the words "could not be opened".
		if (imp == null) throw new FNTDexception("No image to analyse: the file could not be opened.");
		if (imp.getType() == ImagePlus.COLOR_RGB) throw new FNTDexception("RGB images cannot be analysed: " + imp.getTitle());
		nChannels = imp.getNChannels();
		nSlices = imp.getNSlices();
		nFrames = imp.getNFrames();
		final int n = imp.getStackSize();
		x = new double[n][];
		y = new double[n][];
		intensity = new double[n][];
		trackNo = new int[n][];
		belowCriticalDistance = new boolean[n][];
		final ImageStack stack = imp.getStack();
		// Threads draw positions from this counter, so each position is detected by one thread
		// only.
		final AtomicInteger next = new AtomicInteger();
		final Thread[] threads = new Thread[nThreads];
		for (int i=0; i<nThreads; ++i) threads[i] = new Thread(() -> {
			for (int p = next.getAndIncrement(); p < n; p = next.getAndIncrement())
				detect(stack.getProcessor(p + 1), p, radius, cutoff, percentile, threshold);
		});
		// Joins all threads, so every array is filled before the constructor returns.
		ThreadUtil.startAndJoin(threads);
	}

	private FNTDtracks(final FNTDtracks ft) {
		nChannels = ft.nChannels;
		nSlices = ft.nSlices;
		nFrames = ft.nFrames;
		// Rows are cloned, so numbering the copy leaves ft's arrays untouched.
		x = Arrays.stream(ft.x).map(double[]::clone).toArray(double[][]::new);
		y = Arrays.stream(ft.y).map(double[]::clone).toArray(double[][]::new);
		intensity = Arrays.stream(ft.intensity).map(double[]::clone).toArray(double[][]::new);
		trackNo = Arrays.stream(ft.trackNo).map(int[]::clone).toArray(int[][]::new);
		belowCriticalDistance = Arrays.stream(ft.belowCriticalDistance).map(boolean[]::clone).toArray(boolean[][]::new);
	}

	private void detect(final ImageProcessor ip, final int p, final int radius, final double cutoff, final double percentile, final double threshold) {
		final int w = ip.getWidth(), h = ip.getHeight();
		final float[] sorted = new float[w * h];
		for (int i=0; i<sorted.length; ++i) sorted[i] = ip.getf(i);
		Arrays.sort(sorted);
		// With 16384 pixels and percentile 0.3 this is sorted[(int) 16334.85] = sorted[16334].
		// Percentile 0 is clamped to the brightest pixel.
		final double level = Math.max(threshold, sorted[Math.min(sorted.length - 1, (int) (sorted.length * (1 - percentile / 100)))]);
		final List<double[]> spots = new ArrayList<double[]>();
		for (int j=0; j<h; ++j) {
			for (int i=0; i<w; ++i) {
				final float v = ip.getf(i, j);
				if (v <= level) continue;
				boolean maximum = true;
				double sum = 0, sx = 0, sy = 0;
				// The break leaves the inner loop. The maximum test ends the outer one.
				for (int l=-radius; l<=radius && maximum; ++l) {
					for (int k=-radius; k<=radius; ++k) {
						// Only the disk of radius is used, clipped at the border. Radius 3 covers
						// 29 pixels.
						if (k*k + l*l > radius*radius || i+k < 0 || i+k >= w || j+l < 0 || j+l >= h) continue;
						final float f = ip.getf(i+k, j+l);
						// Of a plateau of equal maxima only the first pixel in raster order is a spot.
						if (f > v || f == v && (l < 0 || l == 0 && k < 0)) {
							maximum = false;
							break;
						}
						sum += f;
						// The +.5 weighs each pixel at its centre: a lone bright pixel (i, j) lies
						// at (i+.5, j+.5).
						sx += f * (i + k + .5);
						sy += f * (j + l + .5);
					}
				}
				if (maximum && sum > cutoff) spots.add(new double[] {sx / sum, sy / sum, sum});
			}
		}
		x[p] = spots.stream().mapToDouble(s -> s[0]).toArray();
		y[p] = spots.stream().mapToDouble(s -> s[1]).toArray();
		intensity[p] = spots.stream().mapToDouble(s -> s[2]).toArray();
		// Zero marks a spot on no track. Only a linked copy gets numbers.
		trackNo[p] = new int[spots.size()];
		belowCriticalDistance[p] = new boolean[spots.size()];
	}

	private int index(final int slice, final int frame, final int channel) {
		// This is ImageJ's channel-fastest order, zero-based. With 2 channels and 5 slices, slice
		// 1, frame 0, channel 1 is (0*5+1)*2+1 = 3.
		return (frame * nSlices + slice) * nChannels + channel;
	}

	/**
	 * Returns a copy of ft whose spots are linked into tracks, slice by slice within each channel
	 * and frame, cheapest links first; tracks are numbered from 1, a spot on none has 0.
	 */
	public static FNTDtracks linkParticles(final FNTDtracks ft, final int linkRange, final int maxDisplacement, final double criticalDistance, final double lambdaSpace, final double lambdaIntensity, final double pixelSize, final double sliceSpacing, final double maxAngle, final int minTrackLength, final boolean straightTracks, final double lambdaDirection, final double maxCost) {
		final FNTDtracks res = duplicate(ft);
		final double[][] x = res.x, y = res.y, in = res.intensity;
		// Numbers run on across channels and frames, so each is unique in res.
		int number = 0;
		for (int c=0; c<res.nChannels; ++c) {
			for (int t=0; t<res.nFrames; ++t) {
				// A track is a list of {slice, spot} pairs.
				final List<List<int[]>> tracks = new ArrayList<List<int[]>>();
				for (int z=0; z<res.nSlices; ++z) {
					final int p = res.index(z, t, c);
					// A possible link is {cost, track, spot}.
					final List<double[]> links = new ArrayList<double[]>();
					for (int m=0; m<tracks.size(); ++m) {
						final List<int[]> track = tracks.get(m);
						final int[] last = track.get(track.size() - 1);
						// gap is at least 1: spots of slice z start tracks only after its links
						// are made.
						final int gap = z - last[0], q = res.index(last[0], t, c), r = last[1];
						// A track ending more than linkRange slices back is never extended again.
						if (gap > linkRange) continue;
						for (int s=0; s<x[p].length; ++s) {
							final double d = Math.hypot(x[p][s] - x[q][r], y[p][s] - y[q][r]);
							// The angle is taken from the slice axis in physical units. A 0.25 px
							// step with pixelSize 0.5 and sliceSpacing 0.5 gives atan(0.25) = 14°;
							// a 3 px step gives atan(3) = 72°, above 20.
							if (d > maxDisplacement || Math.toDegrees(Math.atan(d * pixelSize / (gap * sliceSpacing))) > maxAngle) continue;
							// This is the change in summed intensity relative to the track's last
							// spot.
							final double di = (in[p][s] - in[q][r]) / in[q][r];
							double e = 0;
							if (straightTracks && track.size() > 1) {
								final int[] before = track.get(track.size() - 2);
								final int o = res.index(before[0], t, c);
								// Scales the previous step to this gap. From 60.5 to 60.75 one
								// slice before, gap 1 predicts 61.0; e is the distance from that
								// prediction.
								final double f = (double) gap / (last[0] - before[0]);
								e = Math.hypot(x[p][s] - x[q][r] - f * (x[q][r] - x[o][before[1]]), y[p][s] - y[q][r] - f * (y[q][r] - y[o][before[1]]));
							}
							final double cost = lambdaSpace * d * d + lambdaIntensity * di * di + lambdaDirection * e * e;
							if (cost <= maxCost) links.add(new double[] {cost, m, s});
						}
					}
					// Cheapest links claim first. Each track and each spot takes at most one link
					// per slice.
					links.sort(Comparator.comparingDouble(l -> l[0]));
					final boolean[] linkedSpot = new boolean[x[p].length], linkedTrack = new boolean[tracks.size()];
					for (final double[] l : links) {
						final int m = (int) l[1], s = (int) l[2];
						if (linkedTrack[m] || linkedSpot[s]) continue;
						linkedTrack[m] = linkedSpot[s] = true;
						tracks.get(m).add(new int[] {z, s});
					}
					// Unlinked spots start their own tracks, which later slices may extend.
					for (int s=0; s<linkedSpot.length; ++s) if (!linkedSpot[s]) tracks.add(new ArrayList<int[]>(Arrays.asList(new int[] {z, s})));
				}
				for (final List<int[]> track : tracks) {
					// Tracks shorter than minTrackLength leave their spots at 0.
					if (track.size() < minTrackLength) continue;
					++number;
					for (final int[] spot : track) res.trackNo[res.index(spot[0], t, c)][spot[1]] = number;
				}
			}
		}
		// Only spots of the same position are compared. Both spots of a close pair are flagged.
		for (int p=0; p<x.length; ++p)
			for (int s=0; s<x[p].length; ++s)
				for (int r=0; r<x[p].length; ++r)
					if (r != s && Math.hypot(x[p][s] - x[p][r], y[p][s] - y[p][r]) < criticalDistance) res.belowCriticalDistance[p][s] = true;
		return res;
	}

	/**
	 * Measures the spots on imp, each at its own position over the pixels whose centres lie
	 * within radius: one column a spot, rows x, y, slice, frame, channel (one-based), track
	 * number, below critical distance (1 or 0), area, mean, sum, min, max, standard deviation,
	 * centre of mass x and y, and the intensity-weighted standard deviations of x and y about it.
	 */
	public double[][] getProperties(final ImagePlus imp, final double radius, final boolean onlyTracked, final boolean skipBelowCriticalDistance) {
		final List<double[]> columns = new ArrayList<double[]>();
		for (int c=0; c<nChannels; ++c) {
			for (int t=0; t<nFrames; ++t) {
				for (int z=0; z<nSlices; ++z) {
					final int p = index(z, t, c);
					// imp must have the layout ft was built from; getStackIndex is one-based.
					final ImageProcessor ip = imp.getStack().getProcessor(imp.getStackIndex(c + 1, z + 1, t + 1));
					for (int s=0; s<x[p].length; ++s) {
						// && binds before ||, so either filter alone skips the spot.
						if (onlyTracked && trackNo[p][s] == 0 || skipBelowCriticalDistance && belowCriticalDistance[p][s]) continue;
						double n = 0, sum = 0, sum2 = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE, mx = 0, my = 0, mxx = 0, myy = 0;
						// Bounds span the square around the spot. The hypot test keeps pixels
						// whose centres lie within radius.
						for (int j=(int) Math.floor(y[p][s] - radius); j<=y[p][s] + radius; ++j) {
							for (int i=(int) Math.floor(x[p][s] - radius); i<=x[p][s] + radius; ++i) {
								if (i < 0 || j < 0 || i >= ip.getWidth() || j >= ip.getHeight() || Math.hypot(i + .5 - x[p][s], j + .5 - y[p][s]) > radius) continue;
								final double v = ip.getf(i, j);
								++n;
								sum += v;
								sum2 += v * v;
								min = Math.min(min, v);
								max = Math.max(max, v);
								mx += v * (i + .5);
								my += v * (j + .5);
								mxx += v * (i + .5) * (i + .5);
								myy += v * (j + .5) * (j + .5);
							}
						}
						mx /= sum;
						my /= sum;
						columns.add(new double[] {x[p][s], y[p][s], z + 1, t + 1, c + 1, trackNo[p][s], belowCriticalDistance[p][s] ? 1 : 0,
								n, sum / n, sum, min, max, Math.sqrt((sum2 - sum * sum / n) / (n - 1)), mx, my, Math.sqrt(mxx / sum - mx * mx), Math.sqrt(myy / sum - my * my)});
					}
				}
			}
		}
		// One row per property and one column per spot. No spots gives 17 empty rows.
		final double[][] res = new double[17][columns.size()];
		for (int i=0; i<columns.size(); ++i) for (int r=0; r<17; ++r) res[r][i] = columns.get(i)[r];
		return res;
	}

	/** Returns a deep copy of ft. */
	public static FNTDtracks duplicate(final FNTDtracks ft) {
		return new FNTDtracks(ft);
	}

	/** The x positions of the spots at a position (zero-based). */
	public double[] getX(final int slice, final int frame, final int channel) {
		return x[index(slice, frame, channel)];
	}

	/** The y positions of the spots at a position (zero-based). */
	public double[] getY(final int slice, final int frame, final int channel) {
		return y[index(slice, frame, channel)];
	}

	/** The track numbers of the spots at a position (zero-based); 0 for a spot on no track. */
	public int[] getTrackNo(final int slice, final int frame, final int channel) {
		return trackNo[index(slice, frame, channel)];
	}

	/** Whether each spot at a position (zero-based) has another closer than the critical distance. */
	public boolean[] getBelowCriticalDistance(final int slice, final int frame, final int channel) {
		return belowCriticalDistance[index(slice, frame, channel)];
	}

	/** The tracks of a channel and frame (zero-based), in the order of their numbers. */
	public Vector<Trajectory> toTrajectories(final int channel, final int frame) {
		// The TreeMap orders tracks by number, and spots enter in slice order.
		final TreeMap<Integer, Trajectory> tracks = new TreeMap<Integer, Trajectory>();
		for (int z=0; z<nSlices; ++z) {
			final int p = index(z, frame, channel);
			for (int s=0; s<x[p].length; ++s)
				if (trackNo[p][s] > 0) tracks.computeIfAbsent(trackNo[p][s], k -> new Trajectory()).existing_particles.add(new Particle((float) x[p][s], (float) y[p][s]));
		}
		return new Vector<Trajectory>(tracks.values());
	}
}
