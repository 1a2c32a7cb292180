/*
 * Static entry points that drive the package by hand. One opens a tracking image and runs the
 * parallel high-level plugin on it. Another merges groups of files whose names contain "lsm" and
 * share a six-character prefix into time-series TIFFs. The third splits an image into alternate
 * rows, shifts one half horizontally in steps of 1/8, re-interleaves the rows, and measures each
 * result twice, once with the original tracks and once with freshly detected ones, writing the
 * averages to a text table.
 */
package fntd;

import fntd.io.OpenImage;
import fntd.io.SaveImage;
import fntd.plugins.A_Parallel_High_Level_Plugin;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.plugin.HyperStackConverter;
import ij.process.FloatProcessor;

import imagescience.image.Image;
import imagescience.transform.Translate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

	public class Test {
		
		public static String message() {
			return "Connection to FNTD java package established.";
		}
		
		public static void main(final String[] args)throws IOException {		
			System.out.println("Hallo, test run!");
			
			OpenImage.open("an0005_tracking_image.tiff");
			A_Parallel_High_Level_Plugin AP = new A_Parallel_High_Level_Plugin();
			AP.run("");
				
			System.out.println("Tschuess, test run!");			
		}
		
		public static void FileConverter() {
			File folder = new File("D:/workspaces/LSM/LET/");
			// listFiles returns null if the folder cannot be read, and the sort would then throw.
			File[] listOfFiles = folder.listFiles();
			// listFiles gives no order: sorted by name, each group's frames follow its files.
			Arrays.sort(listOfFiles);

			ArrayList<String> ids 			= new ArrayList<String>();
			ArrayList<String> fullnames		= new ArrayList<String>();
			ArrayList<String> basenames		= new ArrayList<String>();
			
			// j is the index of the last entry added, which keeps fullnames, basenames and ids
			// parallel.
			int j = -1;
			for (int i = 0; i < listOfFiles.length; i++) {
				// Any name containing "lsm" counts, not only that extension.
				if (listOfFiles[i].isFile() &&  listOfFiles[i].getName().contains("lsm")) {
					fullnames.add(listOfFiles[i].getAbsolutePath());
					basenames.add(FilenameUtils.getBaseName(fullnames.get(++j)));
					// The group id is the first six characters of the base name; a shorter name
					// makes substring throw.
					ids.add(basenames.get(j).substring(0,6));
				} 
			}
			// With no matching file, get(0) throws; otherwise the output goes into the folder of
			// the first file.
			final String thePath = FilenameUtils.getFullPath(fullnames.get(0));
			// HashSet gives no order, so groups are written in an unspecified order, while the
			// indexes within a group stay sorted by name.
			Set<String> uniqueIds = new HashSet<String>(ids);
			for (String curId : uniqueIds) {
				ArrayList<Integer> indexList = new ArrayList<Integer>();
				for (int i=0; i<ids.size(); ++i)
					if (curId.equals(ids.get(i))) indexList.add(i);
								
				// This first open only supplies the width and height for the stack; the loop opens
				// the same file again.
				ImagePlus img = OpenImage.open(fullnames.get(indexList.get(0)));
				ImageStack is = new ImageStack(img.getWidth(), img.getHeight());
				for (int i=0; i<indexList.size(); ++i) {
					img = OpenImage.open(fullnames.get(indexList.get(i)));
					// Only the first plane of each file is used.
					img.setPosition(1, 1, 1);
					is.addSlice(img.getProcessor());
				}
				ImagePlus resImg = new ImagePlus(curId, is);
				// One channel and one slice, so each file becomes one time frame: three files
				// sharing an id give a 3-frame series saved as id_3snaps.tif.
				resImg = HyperStackConverter.toHyperStack(resImg, 1, 1, indexList.size(), "xyztc", "grayscale");
				SaveImage.saveTIFF(resImg, thePath + curId + "_" + indexList.size() + "snaps.tif");
			}			
		}
		
		public static void SplitAndShift() throws FNTDexception, IOException {
			final ImagePlus img = OpenImage.open("hm1117-12C-91_14MeVu-FXR.tif");
			FNTDtracks ft = new FNTDtracks(img, 3, 0.0, 0.3, 0.0, 3);
			ft = FNTDtracks.linkParticles(ft, 4, 10, 7.0, 1.0, 1.0, 0.5, 0.5, 20.0, 3, true, 1.0, 15.0);
			
			int nRows = img.getHeight();
			int nCols = img.getWidth();
			// Rows are split by 0-based parity: the "odd" image takes rows 0, 2, 4 and so on, the
			// "even" image takes 1, 3 and so on; with 5 rows they get 3 and 2.
			int nEvenRows = nRows/2;
			int nOddRows = (nRows % 2 == 0 ? nRows/2 : nRows/2 + 1);
			System.out.println("Total: " + nRows + " | odd: " + nOddRows + " | even: " + nEvenRows);
			
			FloatProcessor orgImg = (FloatProcessor) img.getProcessor();
			
			// pixels is the loaded processor's own array, so the re-interleaving below overwrites
			// the loaded image in place; the cast throws unless that processor is a
			// FloatProcessor.
			float[] pixels = (float[]) orgImg.getPixels();
			float[] oddPixels = new float[nCols * nOddRows];
			float[] evenPixels = new float[nCols * nEvenRows];
			
			// Row i of the odd image comes from row 2i, and row i of the even image from row 2i+1.
			for (int i=0; i<nOddRows; ++i) System.arraycopy(pixels, 2*i*nCols, oddPixels, i*nCols, nCols);
			for (int i=0; i<nEvenRows; ++i) System.arraycopy(pixels, (2*i+1)*nCols, evenPixels, i*nCols, nCols);
			
			FloatProcessor resOddFp = new FloatProcessor(nCols, nOddRows, oddPixels);
			FloatProcessor resEvenFp = new FloatProcessor(nCols, nEvenRows, evenPixels);
			
			ImagePlus resOddImg = new ImagePlus(img.getTitle() + " - odd rows", resOddFp);
			ImagePlus resEvenImg = new ImagePlus(img.getTitle() + " - even rows", resEvenFp);
			SaveImage.saveTIFF(resOddImg, "testoOdd.tif");
			SaveImage.saveTIFF(resEvenImg, "testoEven.tif");
			
			resOddImg.setCalibration(new Calibration());
			
			double shift = 0.;
			BufferedWriter writer = new BufferedWriter(new FileWriter("Testo.out"));
			writer.write("shift\tn.data.org\tsum.org\tsx.org\tsy.org\tn.data\tsum\tsx\tsy\n");
			for (int j=0; j<33; ++j) {
				// 33 shifts from -2 to +2 in steps of 1/8: j = 0 gives -2, j = 16 gives 0 and j =
				// 32 gives 2.
				shift = (j-16.)/8.;
			
				Translate tr = new Translate();
				// Only the odd rows move, horizontally by shift, with y and z left at 0.
				Image imgg = Image.wrap(resOddImg);
				// last argument selects the interpolation scheme
				imgg = tr.run(imgg, shift, 0., 0., 3);
					
				ImagePlus shiftedOddImg = imgg.imageplus();
				FloatProcessor shiftedOddFp = (FloatProcessor) shiftedOddImg.getProcessor();
				float[] shiftedOddPixels = (float[]) shiftedOddFp.getPixels();
				
				// Shifted odd rows and unchanged even rows are written back in alternation,
				// rebuilding a full-height image.
				for (int i=0; i<nOddRows; ++i) System.arraycopy(shiftedOddPixels, i*nCols, pixels, 2*i*nCols, nCols);
				for (int i=0; i<nEvenRows; ++i) System.arraycopy(evenPixels, i*nCols, pixels, (2*i+1)*nCols, nCols);
					
				// resFp wraps the same pixels array, which the next iteration overwrites, so each
				// image is saved first.
				FloatProcessor resFp = new FloatProcessor(nCols, nRows, pixels);
				ImagePlus resImg = new ImagePlus(img.getTitle() + " - shifted by " + shift, resFp);
				SaveImage.saveTIFF(resImg, "testoShifted" + shift + ".tif");
				
				double[][] res;
				// The first measurement uses the tracks found on the unshifted image, so the spot
				// positions do not follow the shift.
				res = ft.getProperties(resImg, 6.0, false, true);
				
				// Columns 9, 15 and 16 of the result are averaged over its entries and written
				// under sum, sx and sy; with no entries nData is 0 and the averages come out NaN.
				double sum=0, sx=0, sy=0; int nData = res[0].length;
				for (int i=0; i<nData; ++i) {
					sum += res[9][i];
					sx += res[15][i];
					sy += res[16][i];
				}
				sum /= nData;
				sx /= nData;
				sy /= nData;
				writer.write(shift + "\t" + nData + "\t" + sum + "\t" + sx + "\t" + sy  + "\t");
				
				// The second measurement detects and links again on the shifted image with the
				// same settings, so each output row compares fixed positions against refreshed
				// ones.
				FNTDtracks ft2 = new FNTDtracks(resImg, 3, 0.0, 0.3, 0.0, 3);
				ft2 = FNTDtracks.linkParticles(ft2, 4, 10, 7.0, 1.0, 1.0, 0.5, 0.5, 20.0, 3, true, 1.0, 15.0);
				res = ft2.getProperties(resImg, 6.0, false, true);
				
				sum=0; sx=0; sy=0; nData = res[0].length;
				for (int i=0; i<nData; ++i) {
					sum += res[9][i];
					sx += res[15][i];
					sy += res[16][i];
				}
				sum /= nData;
				sx /= nData;
				sy /= nData;
				// Ends the table row started above for this shift.
				writer.write(nData + "\t" + sum + "\t" + sx + "\t" + sy + "\n");
				
			}
			writer.close();
			
		}
}
