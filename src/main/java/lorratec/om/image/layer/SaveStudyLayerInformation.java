/*
 * Carries the settings of a study-layer save in public fields, by default a TMSTRUCT save with the
 * layer updated afterwards and no forced header recreation. clone is shallow: the viewer and
 * header objects are shared with the copy, so changes made through either reference affect both.
 */
package lorratec.om.image.layer;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomHeader;

public class SaveStudyLayerInformation {
	
	public ImageSliceViewer displayImageWindow = null;
	
	public String destinationDirectory = null;
	
	public boolean updateLayerAfter = true;
	
	public dicomHeader generalInfoHeader = null;
	
	public String destinationFileName = null;
	
	public StudyLayer.LayerType layerSaveType = StudyLayer.LayerType.TMSTRUCT;
	
	public boolean forceRecreateHeader = false;
	
	public Object clone() {
		SaveStudyLayerInformation cloned = new SaveStudyLayerInformation();
		cloned.displayImageWindow = this.displayImageWindow;
		cloned.destinationDirectory = this.destinationDirectory;
		cloned.updateLayerAfter = this.updateLayerAfter;
		cloned.generalInfoHeader = this.generalInfoHeader;
		cloned.destinationFileName = this.destinationFileName;
		cloned.layerSaveType = this.layerSaveType;
		cloned.forceRecreateHeader = this.forceRecreateHeader;
		return cloned;
	}
}
