package lorratec.extention;

import java.io.File;

import lorratec.generic.thisLorratecApplication;

/**
 * Image processing for the ortho action of the viewer, configured in imageProcessingOrtho.lorratec.cfg.
 *
 */
public class ImageProcessingOrtho extends ImageProcessingViewer {
	
	public ImageProcessingOrtho() {
		// The configuration is read from imageProcessingOrtho.lorratec.cfg in localCfgPath.
		super(new File(thisLorratecApplication.getProperties("localCfgPath"), "imageProcessingOrtho.lorratec.cfg"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.extention.ImageProcessingViewer#getActionId()
	 */
	@Override
	protected String getActionId() {
		// Identifies this processing action. It must stay different from process3D.
		return "processOrtho";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.extention.ImageProcessingViewer#getActionName()
	 */
	@Override
	protected String getActionName() {
		return "Ortho";
	}
}
