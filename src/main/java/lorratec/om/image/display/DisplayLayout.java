/*
 * Holds a display layout: a set of named string properties (modality, matching criteria, exam
 * type, description, analysis order, advanced condition) plus an ImageWindowParam that describes
 * how the images are shown. A layout is built either from a live viewer, taking its window offset,
 * matrix and mouse tools, or by reading a configuration file with this object as the listener. In
 * both cases, property names matched by the switch in setImageWindowParam are kept as properties,
 * and any other name is written into the window parameters. The edit dialog writes back through
 * the same path, and createParamForStudy adapts a copy of the parameters to one study.
 */
package lorratec.om.image.display;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.io.BufferedReader;

import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.Info;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.OrthoWindowLayout;
import lorratec.om.image.OrthoWindowUtilities;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.ConfigurationFileCommon;

public class DisplayLayout extends AbstractDisplayLayout implements ConfigurationFileCommon.IConfigurationFileListener {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	public static final String P_EXAM_ORIENTATION = "EXAM_ORIENTATION";
	public static final String P_MATCHING_CRITERIA = "MATCHING_CRITERIA";
	public static final String P_EXAM_TYPE = "EXAM_TYPE";
	public static final String P_DESCRIPTION = "DESCRIPTION";
	public static final String P_ANALYSE_ORDER = "ANALYSE_ORDER";
	public static final String P_ADVANCED_CONDITION = "ADVANCED_CONDITION";

	public DisplayLayout(){

	}

	public DisplayLayout(ImageSliceViewer owner,int analyseOrder){
		this();
		init();
		// The parameters set by init() are replaced at once by the owner's parameters, and the
		// captured study fields are then stored as properties.
		myParam = owner.getImageWindowParam().cloneMe();
		setPropertyValue("NAME","");
		setPropertyValue("MODALITY", owner.getDicomStudy().getModality());
		setPropertyValue(P_MATCHING_CRITERIA, owner.getDicomStudy().getDmRef().getName());
		setPropertyValue(P_EXAM_TYPE, owner.getDicomStudy().getExamType());
		setPropertyValue(P_EXAM_ORIENTATION, owner.getDicomStudy().getExamOrientation());
		setPropertyValue(P_DESCRIPTION, owner.getDicomStudy().getDescription());
		setPropertyValue(P_ANALYSE_ORDER, Integer.toString(analyseOrder));

		myParam.setOffSetWindow(owner.getLocation());
		myParam.setMatrixDimension(owner.getImageWindowParam().getMatrixDimension());
		// Both zoom values are set to -1 here rather than taken from the viewer.
		myParam.setZoomFactor(-1);
		myParam.setZoomFactorToSetWindowDim(-1);

		// Records one tool name for each ToolSides value, read from the owner's current mouse
		// tools.
		for(MouseToolsManager.ToolSides ts:MouseToolsManager.ToolSides.values()){
			final String toolName = owner.getMouseToolsManager().getTool(ts).getTool().getToolName();
			myParam.setTool(ts,toolName);
		}

		// Runs last, so it sees the offset, matrix, zoom and tool values set above.
		getPropsFromImageWindowParam();
	}

	private void init(){
		myParam = new ImageWindowParam();
	}

	/**
	 * Return the order to use for analyse of {@link DisplayLayout}
	 * 
	 * @return -1 if no value defined
	 */
	public int getAnalyseOrder(){
		// For example, "12" returns 12, while null or "" returns -1 without logging. "abc" logs an
		// error and also returns -1.
		final String prop = getPropertyValue(P_ANALYSE_ORDER);
		
		if ((prop != null) && !prop.isEmpty()){
			try {
				return Integer.valueOf(prop);
			} catch(NumberFormatException e){
				LOGGER.error("display layout (" + getName() + "): invalid analysis order [" + prop + "]. Using -1.", e);
				return -1;
			}
		}
		
		return -1;
	}

	/**
	 * Set the order to use for analyse of {@link DisplayLayout}
	 * 
	 * @param order
	 */
	public void setAnalyseOrder(int order){
		setPropertyValue(P_ANALYSE_ORDER, Integer.toString(order));
	}

	@Override
	protected void read(BufferedReader inFile) throws Exception{
		// Resets the parameters before parsing, so a second read starts clean and does not mix in
		// values from an earlier load.
		init();
		final ConfigurationFile file = new ConfigurationFile(inFile);
		file.load(this);

		concludeLoadFromFile();
	}

	@Override
	public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop) throws ConfigurationFileCommon.ParsingException {
		// The name is upper-cased so keys in the file match the upper-case case labels whatever
		// their case.
		String propName = prop.getName().toUpperCase();
		String propValue = prop.getValue();

		if(propName.equals("CINEMODE")){
			// transform old form of explicit cine modes
			propValue = getCineModeFromFileValue(propValue);

		}else if("VIEWER_LAYOUT".equals(propName) && "classic".equalsIgnoreCase(propValue)){
			// if it was "classic", we replace it by the ortho layout, or the default layout if that one is missing
			final OrthoWindowLayout orthoLayout = OrthoWindowUtilities.getLayoutById("Ortho");
			if (orthoLayout != null){
				propValue = orthoLayout.getId();
			} else {
				propValue = OrthoWindowUtilities.getDefaultLayout().getId();
			}
		}

		// The parameters are set from the converted value, not the raw one. The property is stored
		// even when parsing reported failure.
		final boolean res = setImageWindowParam(propName,propValue);
		setPropertyValue(propName,propValue);

		return res;
	}

	@Override
	public boolean setImageWindowParam(String propName,String propValue)throws ConfigurationFileCommon.ParsingException {
		try{
			// An empty value is skipped and counts as success. A null value throws inside the try,
			// which logs the error and returns false.
			if(propValue.isEmpty()) return true;

			switch (propName) {
				case "NAME":
					setPropertyValue("NAME",propValue);
					myParam.setOriginalDisplayLayoutName(propValue);
					// Records which file the layout came from, next to its display name.
					myParam.setOriginalDisplayLayoutFileName(getRealName());
					break;
				case P_MATCHING_CRITERIA:
					setPropertyValue(P_MATCHING_CRITERIA,propValue);
					break;
				case "MODALITY":
					setPropertyValue("MODALITY", propValue);
					break;
				case P_EXAM_TYPE:
					setPropertyValue(P_EXAM_TYPE,propValue);
					break;
				case P_DESCRIPTION:
					setPropertyValue(P_DESCRIPTION,propValue);
					break;
				case P_ADVANCED_CONDITION:
					setPropertyValue(P_ADVANCED_CONDITION,propValue);
					break;
				case P_ANALYSE_ORDER:
					setPropertyValue(P_ANALYSE_ORDER,propValue);
					break;
				default:
					// Any name not listed above goes to the inherited three-argument overload,
					// which writes it into myParam.
					setImageWindowParam(propName, propValue, myParam);
					break;
			}

			return true;
		}catch ( Exception e){
			// Failures are logged with the layout name, key and value, then reported by returning
			// false instead of being rethrown.
			LOGGER.error("Error parsing Display '"+getName()+"' loading at property \""+propName+"\" with value \""+ propValue+"\": "+ e.getMessage(),e);
		}
		return false;
	}

	/**
	 * GUI part to edit a DisplayLayout
	 * 
	 * @param owner
	 * @param isAModificationDialog
	 * @return true if the dialog was confirmed and its values applied
	 */
	@Override
	public boolean showDisplay(Frame owner, boolean isAModificationDialog){
		final DisplayLayoutGui gui = new DisplayLayoutGui(this);

		// Values are copied back only when the dialog is confirmed. Each is stored as a property
		// and then applied to the parameters.
		if (gui.showDisplay(owner,isAModificationDialog)) {
			for (String o:gui.getPropertyNames()) {
				String value = gui.getPropertyValue(o);
				setPropertyValue(o, value);
				try {
					setImageWindowParam(o, value);
				} catch (Throwable err) { /*Catched exception is already set in logs*/}
			}

			return true;
		}

		return false;
	}


	@Override
	public String toString(){

		return this.getName() + "[" +
				this.getPropertyValue("MODALITY")+ ", " +
				this.getPropertyValue(P_MATCHING_CRITERIA) + ", " +
				this.getPropertyValue(P_EXAM_ORIENTATION) + ", " +
				this.getPropertyValue(P_EXAM_TYPE) + ", " +
				this.getPropertyValue(P_DESCRIPTION) + "]";

	}

	public ImageWindowParam createParamForStudy(dicomStudy ds,boolean forceSingleViewer){
		// Works on a clone of the stored parameters and returns that clone.
		ImageWindowParam iwp = getImageWindowParam().cloneMe();


		if(ds.isInstantiated()){
			iwp.convertOldIndex(ds.getInstanceDisplayLayout(ds.getImages().get(0)),ds.getDmRef().getId());
		}

		if(getImageWindowParam().doOptimizeMatrix()){
			// The screen count is 1 when a single viewer is forced or all screens are not used;
			// otherwise it is the number of screens. For example, with two screens, useAllScreens
			// true and forceSingleViewer false, the count is 2.
			iwp.setMatrixDimension(iwp.findDefaultMatrix(ds,(forceSingleViewer || !iwp.getUseAllScreens())?1:ScreenUtilities.getNumberOfScreen()));
			// Only the copy's flag is cleared, so the stored layout still optimizes the matrix for
			// the next study.
			iwp.setOptimizeMatrixDim(false);
			iwp.optimizeCurrentParameters(ds,forceSingleViewer);
		}

		if(ds.isNotVolumicStudy()){
			// A 3D viewer is changed to 2D for a study that is not volumic.
			if(iwp.getViewerType()==ViewerType.VIEWER_3D){
				iwp.setViewerType(ViewerType.VIEWER_2D);
			}
		}

		iwp.setDisplayRefLinesEverywhere(thisLorratecApplication.getBooleanProperty("autoReferenceLinesEverywhere",false));

		return iwp;
	}


	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		// Requires the exact same class, so a subclass instance never equals a DisplayLayout.
		if ((o == null) || (getClass() != o.getClass())) return false;

		final Info info = (Info) o;

		// Equality rests only on name and realName; null equals null.
		if ((name != null) ? !name.equals(info.getName()) : (info.getName() != null)) return false;
		return (realName != null) ? realName.equals(info.getRealName()) : (info.getRealName() == null);

	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal layouts give equal hashes.
		int result = (name != null) ? name.hashCode() : 0;
		result = 31 * result + ((realName != null) ? realName.hashCode() : 0);
		return result;
	}
}
