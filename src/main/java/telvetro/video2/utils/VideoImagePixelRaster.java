package telvetro.video2.utils;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.media.jai.operator.TransposeType;

import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomHeader;
import lorratec.util.System_Out_Display;

import telvetro.video2.threads.PlayingThread;

/**
 * Pixel raster backed by a single Xuggler video picture; most pixel-level operations are inert
 * stubs and return 0, null or nothing.
 */
public class VideoImagePixelRaster extends PixelRaster {
	
	private IVideoPicture currentImage;
	IConverter converter;
	IRational displayAspectRatio;
	
	public VideoImagePixelRaster(IVideoPicture currentImage, IRational displayAspectRatio) {
		this.currentImage = currentImage;
		this.displayAspectRatio = displayAspectRatio;
		if (currentImage != null) {
			// The converter is only created when a picture is given, so a null picture leaves it
			// null.
			converter = ConverterFactory.createConverter( "XUGGLER-BGR-24", IPixelFormat.Type.BGR24, currentImage.getWidth(), currentImage.getHeight() );
		}
		color = true;
	}
	
	/**
	 * Throws NullPointerException when the raster was built with a null picture, unlike getImage.
	 */
	public int getWidth() {
		return currentImage.getWidth();
	}
	
	public int getHeight() {
		return currentImage.getHeight();
	}
	
	public BufferedImage getImage() {
		BufferedImage img = null;
		if (currentImage != null) {
			img = getBufferedImage(currentImage.getWidth(), currentImage.getHeight());
		}
		return img;
	}
	
	public void setImage(BufferedImage image) {
		// setImage is not supported in VideoImagePixelRaster
	}
	
	public IVideoPicture getVideoImage() {
		return currentImage;
	}
	
	@Override
	public Object getArrayOfPixels() {
		// no array of pixel in IVideoPicture: returns null
		return null;
	}
	
	@Override
	public int getDepth() {
		return 24;
	}
	
	@Override
	public int getBitsPerPixel() {
		// Reports 32 bits per pixel while the depth is 24, so callers must not derive one from the
		// other.
		return 32;
	}
	
	@Override
	public void initArrayOfPixels(Object pix) {
	}
	
	@Override
	public int getPixel(int x, int y) {
		return 0;
	}
	
	@Override
	public void setPixel(int x, int y, int p) {
	}
	
	@Override
	public long countPixels(ConditionOnPixel condition, int step) {
		return 0;
	}

	@Override
	protected final PixelRaster cloneMe() {
		// Copies the picture through IVideoPicture.make so the clone does not share the source
		// picture; the aspect ratio object is shared.
		return new VideoImagePixelRaster(IVideoPicture.make(currentImage), displayAspectRatio);
	}

	@Override
	public void computeMinMax(dicomHeader dicomHeader) {
		// Min/Max pixel values are just standard RGB colours pixel values
		minimumPixelValue = 0;
		maximumPixelValue = 255;
	}

	@Override
	public long getHistogram(Rectangle area, int[] histogr, int bitsStored, int minValue) {
		return 0;
	}
	
	protected PixelRaster transpose(TransposeType type) {
		return null;
	}
	
	protected PixelRaster scale(float factorX, float factorY) {
		return null;
	}

	/**
	 * Convert a Xuggle picture BGR24 to buffered image
	 * 
	 * @param pictureToDisplay picture to display
	 * @param videoImageWidth requested image width
	 * @param videoImageHeight requested image height
	 * @return the converted image, or null if it could not be converted
	 */
	protected BufferedImage convertToBufferedImage(IVideoPicture pictureToDisplay, int videoImageWidth, int videoImageHeight) {
		BufferedImage bi = null;
		
		// Saved image size, keeping the aspect ratio
		double aspectRatio = displayAspectRatio.getDouble();
		// Fits the requested box to the display aspect ratio. Example: box 800x600 with ratio 16/9
		// gives 600*1.78 = 1067 > 800, so the height becomes 800/1.78 = 450.
		if ((videoImageHeight * aspectRatio) > videoImageWidth) {
			// Width is 'limiting' dimension
			videoImageHeight = (int)(videoImageWidth / aspectRatio);
		} else {
			// Height is 'limiting' dimension
			videoImageWidth = (int)(videoImageHeight * aspectRatio);
		}
		// Resample image
		IVideoResampler resampler = IVideoResampler.make(videoImageWidth, videoImageHeight, PlayingThread.USED_PIXELFORMAT_TYPE_BGR24, 
				pictureToDisplay.getWidth(), pictureToDisplay.getHeight(), pictureToDisplay.getPixelType());
		if (resampler != null) {
			IVideoPicture resampledPicture = IVideoPicture.make(resampler.getOutputPixelFormat(), resampler.getOutputWidth(), resampler.getOutputHeight());
			resampler.resample(resampledPicture, pictureToDisplay);
			
			
			// Convert the resampled image to a buffered image.
			IConverter converter = ConverterFactory.createConverter( "XUGGLER-BGR-24", IPixelFormat.Type.BGR24, videoImageWidth, videoImageHeight);
			
			// Xuggle BGR24 type is compatible with TYPE_3BYTE_BGR
			try {
				// Converting an incomplete picture is skipped and logged, so the result stays
				// null.
				if (resampledPicture.isComplete()) {
					bi = converter.toImage(resampledPicture);
				} else {
					System_Out_Display.addSaveError("Video: Trying to convert an incomplete image");
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return bi;
	}
	
	/**
	 * Returns null when there is no current picture or when conversion fails.
	 */
	public BufferedImage getBufferedImage(int imageWidth, int imageHeight) {
		BufferedImage image = null;
		if (currentImage != null) {
			image = convertToBufferedImage(currentImage, imageWidth, imageHeight);
		}
		return image;
	}

}
