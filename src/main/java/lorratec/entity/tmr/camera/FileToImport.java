/*
 * Wraps a file that exists, is readable and is recognised by StructureManager, keeping its
 * RoughInfo and one cached preview. The constructor rejects each failing case with its own
 * exception, so every instance has a non-null RoughInfo. A background caller gets an image from
 * computePreview and hands it to setPreview, which stores it with the size it was built for and
 * fires FileToImportPreviewComputed to listeners of the event producer. getPreview returns the
 * cached image only for that same size, optionally turned by the RoughInfo's angle and shrunk to
 * fit. Otherwise it returns a loading icon. Comment and rotation calls reach the RoughInfo only
 * when it implements the matching interface.
 */
package lorratec.entity.tmr.camera;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;

import javax.media.jai.Interpolation;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.AWTImageDescriptor;
import javax.media.jai.operator.ScaleDescriptor;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;
import javax.swing.ImageIcon;

import lorratec.awt.ImageIconManager;
import lorratec.entity.tmas.ICommentableRoughInfo;
import lorratec.entity.tmas.IRotatableRoughInfo;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.StructureManager;
import lorratec.util.System_Out_Display;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

public class FileToImport {
	/**
	 * Fired by setPreview so list views learn that a cached preview is ready; the source is the
	 * FileToImport itself.
	 */
	public static class FileToImportPreviewComputed extends Event {
			public FileToImportPreviewComputed(FileToImport source) {
				super(source);
			}
			public FileToImport getFileToImport() {
				return (FileToImport) getSource();
			}
	}
	public static class FileImportAccessDeniedException extends Exception {
		public FileImportAccessDeniedException(File file) {
			super("Impossible to access file for importation" + file.getAbsolutePath());
		}
	}
	public static class FileImportUnknownFormatException extends Exception {
		public FileImportUnknownFormatException(File file) {
			super("File has an unknown format for import " + file.getAbsolutePath());
		}
	}

	/**
	 * Which interfaces this object implements decides whether the entry can be commented or
	 * rotated.
	 */
	private RoughInfo roughInfo;
	private DefaultEventProducer eventProducer = new DefaultEventProducer();
	/**
	 * Size key for cachedPreview; it stays null until setPreview runs, and until then getPreview
	 * returns the loading icon.
	 */
	private Dimension cachedPreviewSize = null;
	private Image cachedPreview = null;
	private final File file;

	public FileToImport(File file) throws FileNotFoundException, FileImportAccessDeniedException, FileImportUnknownFormatException {
		this.file = file;
		if (!file.exists())
			throw new FileNotFoundException();
		if (!file.canRead())
			throw new FileImportAccessDeniedException(file);

		// A null result means no known structure fits the file, and the constructor reports that
		// as FileImportUnknownFormatException.
		this.roughInfo = StructureManager.getInstance().findHierarchy(null, file.getAbsolutePath());
		if (roughInfo == null)
			throw new FileImportUnknownFormatException(file);
	}

	public RoughInfo getRoughInfo() {
		return roughInfo;
	}
	public File getFile() {
		return file;
	}
	/**
	 * Builds the image through the RoughInfo without caching it or firing events;
	 * ImportPreviewComponent passes the result to setPreview.
	 */
	public Image computePreview(int maxWidth, int maxHeight) {
		return roughInfo.getPreview(maxWidth, maxHeight);
	}
	/**
	 * The cache is written before the event fires, so a listener that repaints and calls
	 * getPreview with the same size finds the new image.
	 */
	public void setPreview(Image preview, int maxWidth, int maxHeight) {
		this.cachedPreview = preview;
		this.cachedPreviewSize = new Dimension(maxWidth, maxHeight);
		eventProducer.fireEvent(new FileToImportPreviewComputed(this));
	}

	public Image getPreview(int maxWidth, int maxHeight, boolean processed) {
		Image preview = null;
		// A cache hit needs an exact size match: a preview stored for 120x80 is not reused for a
		// 120x81 request, which gets the loading icon instead.
		if (cachedPreviewSize != null && cachedPreviewSize.width == maxWidth && cachedPreviewSize.height == maxHeight) {
			preview = cachedPreview; 
			if (processed && roughInfo instanceof IRotatableRoughInfo) {
				int angle = ((IRotatableRoughInfo) roughInfo).getRotateAngle();
				// Normalises the angle into the 0 to 359 range, so -90 becomes 270 and 450 becomes
				// 90.
				if (angle < 0)
					angle += 360;
				angle = angle % 360;

				RenderedOp thumb = AWTImageDescriptor.create(preview, null);
				
				// Only quarter turns are applied. Any other non-zero angle is logged and the image
				// is left unrotated.
				TransposeType transposeType = null;
				if (angle == 90)
					transposeType = TransposeDescriptor.ROTATE_90;
				else if (angle == 180)
					transposeType = TransposeDescriptor.ROTATE_180;
				else if (angle == 270)
					transposeType = TransposeDescriptor.ROTATE_270;
				else if (angle != 0)
					System_Out_Display.addSaveError("FileToImport.getPreview: non supported rotate angle :" + angle);

				if (transposeType != null) {
					RenderedOp transpose = TransposeDescriptor.create(thumb, transposeType, null);
					preview = transpose.getAsBufferedImage();
				}

				// Scales only when the turned image no longer fits, and -1 disables a bound. For
				// example, an 80x120 image in a 120x80 box gives factors min(1, 120/80) = 1 and
				// 80/120 ≈ 0.667, so it shrinks to about 53x80.
				if (preview.getWidth(null) > maxWidth || preview.getHeight(null) > maxHeight) {
					float scaleFactorWidth = 1;
					if (maxWidth != -1) {
						int width = preview.getWidth(null);
						scaleFactorWidth = Math.min(1, (float)maxWidth / (float)width);	
					}
					float scaleFactorHeight = 1;
					if (maxHeight != -1) {
						int height = preview.getHeight(null);
						scaleFactorHeight = Math.min(1, (float)maxHeight / (float)height);
					}
					float scaleFactor = Math.min(scaleFactorHeight, scaleFactorWidth);
					// The same factor is used on both axes, which keeps the aspect ratio. It uses
					// nearest-neighbour interpolation and no translation.
					RenderedOp scale = ScaleDescriptor.create(AWTImageDescriptor.create(preview, null), new Float(scaleFactor), new Float(
							scaleFactor), new Float(0), new Float(0), Interpolation.getInstance(Interpolation.INTERP_NEAREST), null);
					preview = scale.getAsBufferedImage();
				}
			}
		} else {// a chargement en cours
			// No preview is cached for this size, so a placeholder is shown, or null is returned
			// if the icon cannot be found.
			ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName("loading_image.png");
			if (icon != null)
				preview = icon.getImage();
		}
		return preview;
	}

	public void setComment(String comment) {
		if (roughInfo instanceof ICommentableRoughInfo)
			((ICommentableRoughInfo) roughInfo).setComment(comment);
	}
	public String getComment() {
		if (roughInfo instanceof ICommentableRoughInfo)
			return ((ICommentableRoughInfo) roughInfo).getComment();
		// Null signals that this RoughInfo takes no comment at all.
		return null;
	}

	/**
	 * Asks the RoughInfo for a further 90 degree turn; getPreview applies the resulting angle only
	 * when processing is requested.
	 */
	public void rotateRight() {
		if (roughInfo instanceof IRotatableRoughInfo)
			((IRotatableRoughInfo) roughInfo).rotate(90);
	}

	public void rotateLeft() {
		if (roughInfo instanceof IRotatableRoughInfo && roughInfo instanceof IRotatableRoughInfo)
			((IRotatableRoughInfo) roughInfo).rotate(-90);
	}

    /**
     * The comment is cleared to an empty string, which the renderer treats as no comment and so
     * shows no badge. The rotation goes back to 0.
     */
    public void reset() {
        if (roughInfo instanceof ICommentableRoughInfo)
            ((ICommentableRoughInfo) roughInfo).setComment("");
        if (roughInfo instanceof IRotatableRoughInfo)
            ((IRotatableRoughInfo) roughInfo).setRotateAngle(0);
    }

	public boolean isRotatable() {
		return roughInfo instanceof IRotatableRoughInfo;
	}

	public boolean isCommentable() {
		return roughInfo instanceof ICommentableRoughInfo;
	}

	/**
	 * Listeners registered here receive FileToImportPreviewComputed from setPreview.
	 */
	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}
}
