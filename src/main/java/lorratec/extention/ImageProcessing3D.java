package lorratec.extention;

import java.io.File;

import lorratec.generic.thisLorratecApplication;

/**
 * 
 * Image processing for the 3D viewer. This class is used for all 3D processes - even if the processed is not a lorratec temporary
 * created object.
 */
public class ImageProcessing3D extends ImageProcessingViewer {
	
	/**
	 * The configuration is read from imageProcessing3D.lorratec.cfg in localCfgPath.
	 */
	public ImageProcessing3D() {
		super(new File(thisLorratecApplication.getProperties("localCfgPath"), "imageProcessing3D.lorratec.cfg"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.extention.ImageProcessingViewer#getActionId()
	 */
	@Override
	protected String getActionId() {
		// Identifies this processing action. It must differ from the ids of the other viewer
		// processings, such as processOrtho.
		return "process3D";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.extention.ImageProcessingViewer#getActionName()
	 */
	@Override
	protected String getActionName() {
		return "3D";
	}
}
