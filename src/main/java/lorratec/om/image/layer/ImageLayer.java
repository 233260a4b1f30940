/*
 * Base for a layer that belongs to an ImageLayerList and a StudyLayer; removeMe clears both links.
 */
package lorratec.om.image.layer;

public abstract class ImageLayer {
	private ImageLayerList myImageLayerList = null;
	private StudyLayer myStudyLayer = null;
	
	protected ImageLayer(ImageLayerList imageLayerList, StudyLayer studyLayer) {
		myImageLayerList = imageLayerList;
		myStudyLayer = studyLayer;
		
		// Runs before any subclass constructor body, so the list receives a layer that is only
		// partly built.
		myImageLayerList.addLayer(this);
	}
	
	public ImageLayerList getImageLayerList() {
		return myImageLayerList;
	}
	
	public StudyLayer getStudyLayer() {
		return myStudyLayer;
	}
	
	void removeMe() {
		myImageLayerList = null;
		myStudyLayer = null;
	}
}
