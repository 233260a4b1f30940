/*
 * Blanks the CT table below the patient in each 16-bit image of the window's study by editing the
 * pixel rasters in place. Each image is handled column by column, and each column is scanned
 * upward from the bottom until tissue is met.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.om.image.PixelRasterBImageShort;
import lorratec.om.image.dicomImage;
import lorratec.util.LanguageCommon;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;

public class RemoveTableAction extends MprImageWindowActions.MprImageWindowAction
{
	private static final long	serialVersionUID	= 1L;
	private static final String ACTION_ID = "removeTable"; //$NON-NLS-1$
    /**
     * 64 is InputEvent.SHIFT_DOWN_MASK, so the shortcut is Shift+T.
     */
    private static final KeyStroke DEFAULT_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_T, 64);

	public RemoveTableAction(MprImageWindow imageWindow)
	{
		super(imageWindow, ACTION_ID, LanguageCommon.translate("Remove CT table"));
		setDefaultAccelerator(DEFAULT_ACCELERATOR);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		MprImageWindow mprImageWindow = getMprImageWindow();
		mprImageWindow.getCurrentVoxelData();
		if (mprImageWindow.getDicomStudy() != null) {
			List<dicomImage> data = mprImageWindow.getDicomStudy().getData();
			int counter = 0;
			for (dicomImage image : data) {
				// Images without a raster or not 16 bits deep are skipped, because the raster is
				// cast to a short raster just below.
				if (image.getPixelRaster() == null || image.getDepth() != 16) continue;
				PixelRasterBImageShort raster = (PixelRasterBImageShort) image.getPixelRaster();

				// scan each column from the centre outwards, only in the lower third of the image
				int heightLimit = raster.getHeight()*2/3;
				int start = raster.getWidth()/2;
				suppressTableOnThisVerticalLine(raster, start, heightLimit,image.getSlope(),image.getShift());
				for (int x=1; x<(raster.getWidth()/2); x++) {
					suppressTableOnThisVerticalLine(raster, start+x, heightLimit,image.getSlope(),image.getShift());
					suppressTableOnThisVerticalLine(raster, start-x, heightLimit,image.getSlope(),image.getShift());
				}
			}
		}
	}
	
	/**
	 * Scans column xx upward from the last row in blocks of ten rows while the block start stays
	 * above maxY, adding shift to each block mean. A mean above -200 counts as body and a mean
	 * below -600 as air. Zeroing starts ten rows below the first body block, or at the highest air
	 * block if no body is met. Example with height 512 and maxY 341: blocks start at rows 511, 501
	 * and so on down to 351; body found at 401 zeroes rows 411 to 510.
	 */
	public int suppressTableOnThisVerticalLine(PixelRasterBImageShort img, int xx, int maxY, float slope, int shift) {
		if (xx > img.getWidth() || xx < 0) return img.getHeight();
		int previousValue = Integer.MAX_VALUE;
		int changedSince = 0;
		int starty = img.getHeight()-1;
		int lastBigDrop = starty;
		int step = 10;
		int valueAir = -600;
		int lastmean = 0;
		int thisIsTheBodyMeanValue = -200;
		int lastair = starty;
		boolean exit = false;
		// walk up from the bottom in blocks of 'step' rows until the body is reached
		for (int yy=starty; yy>maxY; yy-=step) {
			int mean = 0;
			for (int count=0; count<step; count++) mean += img.getPixel(xx, yy-count);
			mean /= step;
			mean += shift;
			if (mean < valueAir) {
				lastair = yy;
				if (lastmean > valueAir) lastBigDrop = yy;
			}
			if (mean > thisIsTheBodyMeanValue) {
				lastBigDrop = Math.min(yy+step, starty);
				exit = true;
				break;
			}
			lastmean = mean;
		}
		if (!exit) lastBigDrop = lastair;
		
		for(int yy=lastBigDrop; yy<starty; yy++) {
			img.setPixel(xx, yy, 0);
		}
		return img.getHeight()*2/3;
	}
}
