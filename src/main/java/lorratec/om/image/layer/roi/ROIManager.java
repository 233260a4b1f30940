package lorratec.om.image.layer.roi;

import com.lorratec.core.measure.model.MeasureDataModel;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventProducer;

/**
 * Lazy singleton that holds the active ROI value type, persists it as a user parameter, and
 * notifies listeners when it changes.
 */
public class ROIManager {
	private static final String MODE_PROPERTY_NAME = "roiWorkingMode";

	private static final ROIValueType DEFAULT_VALUE_TYPE = ROIValueType.MEAN;
	private static ROIManager instance = null;
	
	private ROIValueType currentType;
	
	private IEventProducer eventProducer = new DefaultEventProducer();
	
	private ROIManager() {
		// initialize the active valuetype from user param
		String type = thisLorratecApplication.getProperties(MODE_PROPERTY_NAME,
				DEFAULT_VALUE_TYPE.getId());
		// An unknown stored string makes getTypeByName return null, so the active type can be
		// null.
		currentType = ROIValueType.getTypeByName(type);
	}
	
	/**
	 * Lazy creation without synchronization, so the first call should come from a single thread.
	 */
	public static ROIManager getInstance(){
		if (instance == null) {
			instance = new ROIManager();
		}
		return instance;
	}
	
	public IEventProducer getEventProducer() {
		return eventProducer;
	}
	
	/**
	 * Order matters: the type is stored and saved before the event fires, so listeners that read
	 * getActivatedROIValueType see the new value.
	 */
	public void setCurrentValueType(ROIValueType mode) {
		this.currentType = mode;
		// save as user param
		thisLorratecApplication.setProperty(MODE_PROPERTY_NAME,
				mode.getId());
		thisLorratecApplication.saveThisUserParameter(null, MODE_PROPERTY_NAME);
		eventProducer.fireEvent(new ROIValueTypeChangeEvent(mode));
	}
	
	public ROIValueType getActivatedROIValueType() {
		return currentType;
	}

	/**
	 * return the value type imposed by the master value type of the given datamodel,
	 * or the active value type if the datamodel imposes none
	 * @param dataModel the measure datamodel to inspect
	 * @return ROIValueType (e.g. MIN/MAX/MEAN)
	 */
	public ROIValueType getCurrentROIValueType(MeasureDataModel dataModel) {
		ROIValueType currentValueType;
		// A master value type of ROI_MIN, ROI_MAX or ROI_MEAN overrides the user's choice; any
		// other value falls back to the active type.
		switch (dataModel.getMasterValueType()) {
		case ROI_MAX:
			currentValueType = ROIValueType.MAX;
			break;
		case ROI_MEAN:
			currentValueType = ROIValueType.MEAN;
			break;
		case ROI_MIN:
			currentValueType = ROIValueType.MIN;
			break;
		default:
			currentValueType = currentType;
			break;
		}
		return currentValueType;
	}

	public static class ROIValueTypeChangeEvent extends Event<ROIValueType> {
		public ROIValueTypeChangeEvent(ROIValueType source) {
			super(source);
		}
	}

}
