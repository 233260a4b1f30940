/*
 * Contract for a renderer of an ImageSlice. buildInterface yields one for a slice, and
 * isDicomImageSupported tells whether a given image can be handled. Setting displayed images,
 * contrast, zoom and transparency updates, the optimize hints and paint drive drawing, while
 * getRenderedImage and forceRenderedImage read or set the resulting image.
 */
package lorratec.om.image;

import java.awt.Graphics;
import java.awt.Image;
import java.util.List;

public interface ISRenderingInterface {

	public ISRenderingInterface buildInterface(ImageSlice slice);
	
	public boolean isDicomImageSupported(dicomImage img);

	public void setDisplayedImages(List<DisplayedImage> displayedImages);

	public void removeInterface();
	
	public void updateContrastAndBrightness();
	
	
	public void updateZoom();
	
	
	public void updateTransparency();
	
	public void paint(Graphics g);
	
	public void resetPrecomputedValue();
	
	
	public void optimizeForNavigation();
	
	
	public void optimizeForMagnifier();
	
	
	public void optimizeForTools();

	
	public boolean isSharpeningSupported();
	public String getClassName();
	

	public boolean finish();
	
	
	public void updateDisplayedImage(DisplayedImage displayedImage);
	
	
	public Image getRenderedImage();
	
	
	public void forceRenderedImage(Image image);
	
}
