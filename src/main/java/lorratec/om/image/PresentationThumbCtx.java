package lorratec.om.image;

import java.awt.Dimension;
import java.io.File;
import java.io.Serializable;
import java.util.Vector;

/**
 * Construct to store the parameters for generating a thumbnail.
 *
 */
public class PresentationThumbCtx implements Serializable {
	
	private static final long serialVersionUID = -25803273411629957L;
	
	/**
	 * The format for the thumbnail pictures.
	 */
	String imageFormat = "JPG";
	
	/**
	 * The maximal dimension of the picture.
	 */
	Dimension imageMaxSize = new Dimension(0,0);
	
	/**
	 * The maximal size of the picture as a percentage of the original image size.
	 */
	int maxPercentageImageSize = -1;
	
	/**
	 * The format for the file.
	 */
	PresentationThumbStructureFormat structureFormat = PresentationThumbStructureFormat.HL7;
	
	/**
	 * The selection for the images for the thumbnails.
	 */
	String imageSelection = "ALL";
	
	/**
	 * The maximum number of images.
	 */
	int maximumNumberOfImages = 10;
	/**
	 * The arrays of images.
	 */
	Vector thumbnailsImage = new Vector();
	/**
	 * The arrays of structure file.
	 */
	Vector structureFile = new Vector();
	/**
	 * The file names.
	 */
	Vector filenames = null;
	
	ThumbManager thumbManager = null;
	
	private boolean structureOnly = false;
	
	/** 
	 * Name of the image to be used a thumbnail for every study. If the name is NULL, the first
	 * image of the series is used as thumbnail. 
	 */
	private String fixedThumbImage = null;
	
	/**
	 * A file that is used to memorize the state of the thumbnail generation.
	 * No one is using the state file if this property is null.
	 */
	private File thumbStateFile = null;
	
	public PresentationThumbCtx() {
	}
	
	/**
	 * A copy constructor.
	 * 
	 * @param orig
	 *            the PresentationThumbCtx class to copy.
	 */
	public PresentationThumbCtx(PresentationThumbCtx orig) {
	    // The copy constructor carries over the settings only; the thumbnail and structure vectors
	    // start empty, and the thumb manager and state file stay null.
	    setImageFormat(orig.getImageFormat ());
	    setImageSelection(orig.getImageSelection ());
	    // Setting the image selection twice has no effect beyond the first call; the value is the
	    // same each time.
	    setImageSelection(orig.getImageSelection ());
	    // The Dimension is shared with the original, so mutating it through one context changes
	    // the other.
	    setMaximalDimension(orig.getMaximalDimension());
	    setMaximalPercentageOfTheImageSize(orig.getMaximalPercentageOfTheImageSize ());
	    // This value is overwritten by the next line, so the maximum number of images ends up
	    // copied from the original.
	    setMaximumNumberOfImages(orig.getMaximalPercentageOfTheImageSize ());
	    setMaximumNumberOfImages(orig.getMaximumNumberOfImages ());
	    setStructureFormat(orig.getStructureFormat());
	    setStructureOnly(orig.isStructureOnly());
	    // The template filename vector is shared with the original rather than copied, so changes
	    // to its contents show in both contexts.
	    setTemplateFilename(orig.getTemplateFilename()) ;
	    setImageSelection(orig.getImageSelection()) ;
	    setFixedThumbImage(orig.getFixedThumbImage());
	}
	
	/**
	 * Set the format for the picture.
	 */
	public void setImageFormat(String p) {
		imageFormat = p;
	}
	/**
	 * Set the maximal dimension of the image.
	 */
	public void setMaximalDimension(Dimension d) {
		imageMaxSize = d;
	}
	
	/**
	 * Set the maximal size of the image as a percentage of the original
	 * images' size.
	 */
	public void setMaximalPercentageOfTheImageSize(int p) {
		maxPercentageImageSize = p;
	}
	/**
	 * Set the format of the file.
	 */
	public void setStructureFormat(PresentationThumbStructureFormat p) {
		structureFormat = p;
	}
	/**
	 * Set the format of the file.
	 */
	public void setStructureFormat(String p) {
		// An unrecognised or null name yields UNKNOWN rather than null, so structureFormat is
		// never set to null through this setter.
		structureFormat = PresentationThumbStructureFormat.get(p);
	}
	
	/**
	 * Set the selection for images regarding the key images.
	 */
	public void setImageSelection(String p) {
		imageSelection = p;
	}
	/**
	 * return the selection for the images.
	 */
	public String getImageSelection() {
		return imageSelection;
	}
	/**
	 * return the file format.
	 */
	public PresentationThumbStructureFormat getStructureFormat() {
		return structureFormat;
	}
	/**
	 * Get the maximal percentage of the image size.
	 */
	public int getMaximalPercentageOfTheImageSize() {
		return maxPercentageImageSize;
	}
	/**
	 * Get the maximal dimension.
	 */
	public Dimension getMaximalDimension() {
		return imageMaxSize;
	}
	/**
	 * Get the format for the picture.
	 */
	public String getImageFormat() {
		return imageFormat;
	}
	
	/**
	 * Get the array for the picture.
	 */
	public Vector getImageThumbnailVector() {
		return thumbnailsImage;
	}
	
	/**
	 * Get the array for the structure file.
	 */
	public Vector getStructureFileVector() {
		return structureFile;
	}
	/**
	 * Set the Thumbnail manager.
	 */
	public void setThumbManager(ThumbManager t) {
		thumbManager = t;
	}
	/**
	 * Get the thumbnail manager.
	 */
	public ThumbManager getThumbManager() {
		return thumbManager;
	}

	/**
	 * Set the image vector.
	 */
	public void setImageThumbnailVector(Vector t) {
		// The given vector replaces the current one; cleanGenerationMemory then empties this
		// vector, so a null argument would make that call fail.
		thumbnailsImage = t;
	}
	
	public String getFixedThumbImage() {
		return fixedThumbImage;
	}

	public void setFixedThumbImage(String fixedThumbImage) {
		this.fixedThumbImage = fixedThumbImage;
	}
	/**
	 * Set the maximum number of images.
	 */
	public void setMaximumNumberOfImages(int i) {
		maximumNumberOfImages = i;
	}
	/**
	 * Get the maximum number of images.
	 */
	public int getMaximumNumberOfImages() {
		return maximumNumberOfImages;
	}
	
	/**
	 * Clean the information added during the generation of the thumbnails.
	 */
	public void cleanGenerationMemory() {
		// Both vectors are emptied in place, so any caller holding a reference from the getters
		// sees them cleared too.
		getImageThumbnailVector ().removeAllElements ();
		getStructureFileVector ().removeAllElements ();
	}
	
	/**
	 * Set the filenames for a generation from a template file.
	 */
	public void setTemplateFilename(Vector t) {
		filenames = t;
	}
	/**
	 * return the template file names.
	 */
	public Vector getTemplateFilename() {
		return filenames;
	}
	/**
	 * @return true if only the structure file is generated
	 */
	public boolean isStructureOnly() {
		return structureOnly;
	}

	/**
	 * @param b true to generate only the structure file
	 */
	public void setStructureOnly(boolean b) {
		structureOnly = b;
	}
	
	/**
	 * Set the location of the state file into the context.  
	 * @param aPath the complete path of the state file
	 */
	public void setThumbStateFile(String aPath) {
		// A null path leaves any earlier state file in place; there is no way to clear it through
		// this setter.
		if(aPath != null){
			thumbStateFile = new File (aPath);
		}
	}
	
	/**
	 * Return the thumb State File.
	 * @return the complete state file name.
	 */
	private File getThumbStateFile() {
		return thumbStateFile;
	}
	
	/**
	 * Return true if the context has a state file setted, false otherwise. 
	 * @return true if the context has a state file setted, false otherwise.
	 */
	public boolean hasThumbStateFile() {
		// True once any non-null path has been set; the file itself need not exist.
		return getThumbStateFile() != null;
	}

}
