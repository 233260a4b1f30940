/*
 * Holds the settings for one DICOM print job, with -1 marking an unset integer. getPropertyValue
 * turns these settings into property values by integer code and passes any path that starts with
 * code 735 on to the printer info. setPrintedImageSize derives the magnification type from the
 * chosen size and the printer's resolution, so the printer info should be set before it is called.
 * getImageMaximumResolution combines the printer or film-size resolution with the layout grid to
 * give each viewport's pixel size, so it needs a layout.
 */
package lorratec.om.image.dicomprint;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomprint.enums.PrintedImageSize;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutInfo;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

public class DicomPrintOptions implements IProperties
{
	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * default number of dots per inch of film used when the printer gives no resolution
	 */
	public static final int DEFAULT_RESOLUTION = 500;

	private DicomPrintLayoutInfo layout;
	private int copies=1;
	
	/**
	 * -1 marks an unset value for these four fields, and getPropertyValue reports -1 as an empty
	 * string.
	 */
	private int minimumDensity=-1;
	private int maximumDensity=-1;
	private int illumination=-1;
	private int reflection=-1;
	/**
	 * Stays null unless setPrintedImageSize picks MAGNIFICATION_TYPE_NONE, and code 743 reports
	 * null as an empty string.
	 */
	private String magnificationType;
	
	private DicomPrinterInfo printerInfo;
	
	private ImageWindowParam imageWindowParam;

	private final static String MAGNIFICATION_TYPE_NONE = "NONE";

	public final static String LIGHTBOX_STANDARD = "Standard";
	public final static String LIGHTBOX_MAMMO = "Mammo";
	
	private boolean printText = true;
	
	private PrintedImageSize printedSize = PrintedImageSize.DEFAULT;	
	
	
	/**
	 * Overwrites every setting with the ones from options. The layout, and the printer info when
	 * the source has one, become new objects filled from the source instead of shared references.
	 * The window parameters come from cloneMe or stay null.
	 */
	public void copy(final DicomPrintOptions options)
	{
		copies = options.copies;
		illumination = options.illumination;
		imageWindowParam = options.imageWindowParam != null ?
				options.imageWindowParam.cloneMe() : null;
		layout = new DicomPrintLayoutInfo();
		layout.copy(options.getLayout());
		magnificationType = options.magnificationType;
		maximumDensity = options.maximumDensity;
		minimumDensity = options.minimumDensity;
		printedSize = options.printedSize;
		if(options.printerInfo != null)
		{
			printerInfo = new DicomPrinterInfo();
			printerInfo.copy(options.printerInfo);
		}
		reflection = options.reflection;
		printText = options.printText;
	}
	

	/**
	 * The layout getters delegate to the layout field, so setLayout or copy must have run first.
	 */
	public int getLayoutColumns()
	{
		return layout.getColumns();
	}
	
	public int getLayoutRows()
	{
		return layout.getRows();
	}
	

	public DicomPrinterInfo getPrinterInfo()
	{
		return printerInfo;
	}


	public void setPrinterInfo(final DicomPrinterInfo printerInfo)
	{
		this.printerInfo = printerInfo;
	}
	
	
	public boolean isLayoutPortrait()
	{
		return layout.isPortrait();
	}
	
	public void setCopies(final int copies)
	{
		this.copies = copies;
	}


	public ImageWindowParam getImageWindowParam()
	{
		return imageWindowParam;
	}


	public void setImageWindowParam(final ImageWindowParam imageWindowParam)
	{
		this.imageWindowParam = imageWindowParam;
	}


	public String getCategory()
	{
		return "dicomPrintOptions";
	}


	/**
	 * Reads the code at index i of the path, and an index past the end returns this object itself.
	 * For example, {735, 101} at i=0 is passed to printerInfo with i=1, which returns the printer
	 * name.
	 */
	public Object getPropertyValue(final int[] propertyDescription,
			final int i) throws PropertiesException
	{
		if(i >= propertyDescription.length)
			return this;

		switch(propertyDescription[i])
		{
		case 500:
			return copies;
			
		case 736:
			return getLayoutRows();
			
		case 737:
			return getLayoutColumns();
			
		case 738:
			return isLayoutPortrait(); 
			
		case 739:
			// -1 gives "", and any other value gives its decimal text, so 120 gives "120".
			return minimumDensity == -1 ? "" : "" + minimumDensity;
			
		case 740:
			return maximumDensity == -1 ? "" : "" + maximumDensity;
			
		case 741:
			return illumination == -1 ? "" : "" + illumination;

		case 742:
			return reflection == -1 ? "" : "" + reflection;

		case 743:
			return magnificationType == null ? "" : magnificationType;
			
		case 735:
			// the remaining path is resolved by the printer info
			return printerInfo.getPropertyValue(propertyDescription,i+1);
			
		default:
			// Any code not listed above is rejected at this level, including one of the printer's
			// own codes such as 101.
			throw new PropertiesException(this,propertyDescription);
		}
	}


	public void setMaximumDensity(final int maximumDensity)
	{
		this.maximumDensity = maximumDensity;
	}


	public void setMinimumDensity(final int minimumDensity)
	{
		this.minimumDensity = minimumDensity;
	}


	public void setLayout(final DicomPrintLayoutInfo layout)
	{
		this.layout = layout;
	}
	
	
	public DicomPrintLayoutInfo getLayout()
	{
		return layout;
	}
	
	/**
	 * Only LIGHTBOX_MAMMO changes anything, and every other type, LIGHTBOX_STANDARD included,
	 * leaves the values as they are. The argument must be non-null, and for Mammo the printerInfo
	 * must be set because the densities come from it.
	 */
	public void configureForLightbox(final String LightboxType)
	{
		if (LightboxType.equals(LIGHTBOX_MAMMO))
		{
			illumination = 4000;
			reflection = 1;
			minimumDensity = printerInfo.getMinDensityForMammo();
			maximumDensity = printerInfo.getMaxDensityForMammo();
		} 
	}
	
	
	public PrintedImageSize getPrinteImageSize()
	{
		return printedSize; 
	}

	
	/**
	 * NONE is chosen for REAL_SIZE, or for TRUE_SIZE when a printer with a positive micron
	 * resolution is set. Every other case clears the type to null.
	 */
	public void setPrintedImageSize(final PrintedImageSize size)
	{
		printedSize = size;

		if (printedSize == PrintedImageSize.REAL_SIZE ||
				(printedSize == PrintedImageSize.TRUE_SIZE && printerInfo != null && printerInfo.getResolutionInMicrons() > 0))
			setMagnificationType(DicomPrintOptions.MAGNIFICATION_TYPE_NONE);
		else
			setMagnificationType(null);
	}

	
	protected void setMagnificationType(final String magnificationType)
	{
		this.magnificationType = magnificationType;
	}


	
	/**
	 * return the maximum resolution (columns, rows) that a viewport will have
	 * on the printed film
	 * The result is given by the printer resolution
	 * that is in turn either given by the printer resolution in dots (minus border)
	 * or by the printer default resolution if the info is not available (or not set)
	 * 
	 */
	public Dimension getImageMaximumResolution()
	{
		// The defaults are the default film size at DEFAULT_RESOLUTION dots per inch, so a 10 inch
		// side would give 5000 dots.
		int maxPrintResolutionHeight = (int)(DicomPrinterInfo.DEFAULT_FILM_SIZE.getHeightInInches()*DEFAULT_RESOLUTION);
		int maxPrintResolutionWidth = (int)(DicomPrinterInfo.DEFAULT_FILM_SIZE.getWidthInInches()*DEFAULT_RESOLUTION);

		// Printer values replace the defaults. A negative value falls back to the printer's film
		// size at 500 dpi, or stays negative when no film size is set, and
		// computeMaxImageDimension then handles it.
		if (printerInfo != null)
		{
			maxPrintResolutionHeight = printerInfo.getMaxPrintResolutionHeight();
			if (maxPrintResolutionHeight < 0 && printerInfo.getFilmSize() != null)
				maxPrintResolutionHeight = (int)(printerInfo.getFilmSize().getHeightInInches()*DEFAULT_RESOLUTION);

			maxPrintResolutionWidth = printerInfo.getMaxPrintResolutionWidth();
			if (maxPrintResolutionWidth < 0 && printerInfo.getFilmSize() != null)
				maxPrintResolutionWidth = (int)(printerInfo.getFilmSize().getWidthInInches()*DEFAULT_RESOLUTION);
		}

		boolean isPortrait = isLayoutPortrait();
		int layoutColumns = getLayoutColumns();
		int layoutRows = getLayoutRows();

		return computeMaxImageDimension(maxPrintResolutionHeight, maxPrintResolutionWidth, isPortrait, layoutColumns, layoutRows);
	}

	public static Dimension computeMaxImageDimension(int maxPrintResolutionHeight, int maxPrintResolutionWidth, boolean isPortrait, int layoutColumns, int layoutRows)
	{
		// The dicomPrintMaxWidth property caps the width and is -1 when it is not configured.
		int maxWidth = thisLorratecApplication.getIntProperty("dicomPrintMaxWidth",-1);
		// If either side is negative, the width becomes the cap, or 5000 when there is no positive
		// cap, and the height becomes 1.5 times the width, for example 5000 by 7500.
		if(maxPrintResolutionWidth<0 || maxPrintResolutionHeight <0) {
			//special treatment if no printer is selected
			if(maxWidth<=0) {
				maxWidth =5000;
			}
			
			maxPrintResolutionWidth = maxWidth;
			maxPrintResolutionHeight = (int)(maxPrintResolutionWidth*1.5);
		}
		
		
		// Both sides are scaled by the same factor, so their ratio is kept; 6000 by 9000 with a
		// cap of 3000 gives a factor of 0.5 and 3000 by 4500. After the fallback above, the width
		// already equals the cap, so no scaling happens.
		if(maxWidth>0) {
			if(maxPrintResolutionWidth > maxWidth) {
				LOGGER.info("DicomPrintOptions.getImageMaximumResolution: resize image from "+maxPrintResolutionWidth+"x"+maxPrintResolutionHeight);
				
				double resizeFactor = Math.min(Double.valueOf(1), Double.valueOf(maxWidth)/Double.valueOf(maxPrintResolutionWidth));
				maxPrintResolutionWidth = (int) (maxPrintResolutionWidth*resizeFactor);
				maxPrintResolutionHeight = (int) (maxPrintResolutionHeight*resizeFactor);
				LOGGER.info("DicomPrintOptions.getImageMaximumResolution: resize image to "+maxPrintResolutionWidth+"x"+maxPrintResolutionHeight);
			}
		}
		
		// Portrait puts the smaller side across and the larger side down, and landscape does the
		// reverse, whichever order the printer reports them in.
		int maxFilmWidth = (isPortrait) ? Math.min(maxPrintResolutionHeight, maxPrintResolutionWidth) :
							Math.max(maxPrintResolutionHeight, maxPrintResolutionWidth);
		int maxFilmHeight = (isPortrait) ? Math.max(maxPrintResolutionHeight, maxPrintResolutionWidth) :
							Math.min(maxPrintResolutionHeight, maxPrintResolutionWidth);
		
		// find the resolution for each image
		int resultWidth = maxFilmWidth / layoutColumns;
		// Integer division floors each share, so 3000 by 4500 in portrait with 2 columns and 3
		// rows gives 1500 by 1500. A zero column or row count throws ArithmeticException.
		int resultHeight = maxFilmHeight / layoutRows;
		
		return new Dimension(resultWidth, resultHeight);
	}


	public boolean isPrintText() {
		return printText;
	}


	public void setPrintText(boolean printText) {
		this.printText = printText;
	}
}
