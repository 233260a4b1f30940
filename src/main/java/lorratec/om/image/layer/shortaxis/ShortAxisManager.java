/*
 * Holds the user's chosen short-axis value type as a lazily created singleton. The constructor
 * reads the saved choice from the application properties and falls back to PRODUCT's id when none
 * is stored. setCurrentValueType updates the field and saves the new id as a user parameter. It
 * then fires a change event through the shared producer so listeners, such as the toggle actions,
 * can refresh.
 */
package lorratec.om.image.layer.shortaxis;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventProducer;

public class ShortAxisManager {

	private static final String	MODE_PROPERTY_NAME	= "shortAxisWorkingMode";
	private static final ShortAxisValueType	DEFAULT_VALUE_TYPE	= ShortAxisValueType.PRODUCT;
	
	private static ShortAxisManager _oInstance = null;
	
	private ShortAxisValueType	currentType;
	private IEventProducer eventProducer = new DefaultEventProducer();

	private ShortAxisManager() {
		String type = thisLorratecApplication.getProperties(MODE_PROPERTY_NAME, DEFAULT_VALUE_TYPE.getId());
		
		// Yields null when the stored text matches none of the three ids.
		currentType = ShortAxisValueType.getTypeByName(type); 
	}
	
	public static ShortAxisManager getInstance() {
		if (_oInstance == null)
			_oInstance = new ShortAxisManager();

		return _oInstance;
	}
	
	
	
	public IEventProducer getEventProducer() {
		return eventProducer;
	}
	

	public void setCurrentValueType(ShortAxisValueType _rsType) {
		currentType = _rsType;
		
		thisLorratecApplication.setProperty(MODE_PROPERTY_NAME, _rsType.getId());
		thisLorratecApplication.saveThisUserParameter(null, MODE_PROPERTY_NAME);
		eventProducer.fireEvent(new ShortAxisValueTypeChangeEvent(_rsType));
	}
	
	public ShortAxisValueType getCurrentValueType() {
		return currentType;
	}
	

	public static class ShortAxisValueTypeChangeEvent extends Event<ShortAxisValueType> {
		public ShortAxisValueTypeChangeEvent(ShortAxisValueType _rsType) {
			super(_rsType);
		}
	}
	
}
