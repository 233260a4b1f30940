package lorratec.om.hangingprotocol.wrapper.impl.mammo;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.CompareLayout;
import lorratec.om.hangingprotocol.enums.HangingProtocolField;
import lorratec.om.hangingprotocol.wrapper.HangingProtocolWrapper;
import lorratec.om.hangingprotocol.wrapper.impl.FlatHangingProtocolWrapper;
import lorratec.util.LorratecProperties;

/**
 * The <code>MammoFlatHangingProtocolWrapper</code> extends the {@link FlatHangingProtocolWrapper} to implement the
 * mammographic specificity of that type.
 */
public final class MammoFlatHangingProtocolWrapper extends FlatHangingProtocolWrapper {

	private static final HangingProtocolWrapper INSTANCE = new MammoFlatHangingProtocolWrapper();

	/**
	 * Constructs a new <code>MammoFlatHangingProtocolWrapper</code> instance.
	 */
	private MammoFlatHangingProtocolWrapper() {
	}

	/**
	 * Returns the instance of the singleton
	 * @return the instance of the singleton of this class
	 */
	public static HangingProtocolWrapper getInstance() {
		return INSTANCE;
	}

	/** 
	 * Sets properties on a <code>HangingProtocolData</code> object.
	 * @param hangingProtocol the <code>HangingProtocolData</code> to initialize
	 * @param propertyName the name of the property to send
	 * @param propertyValue the value of the property name
	 */
	@Override
	public void setProperty(HangingProtocolData hangingProtocol, String propertyName, String propertyValue) {
		// The base class handles the common fields first; this switch only adds the
		// mammography-specific ones, so both run for every property.
		super.setProperty(hangingProtocol, propertyName, propertyValue);

		HangingProtocolField name = HangingProtocolField.get(propertyName);
		
		// Switching on a null enum throws, so any name the lookup cannot map must resolve to a
		// constant before reaching here.
		switch (name) {
			// Comparison
		case P_COMPARE_WITH_HISTORY:
			hangingProtocol.setCompareWithHistory(propertyValue);
			break;
		case P_COMPARE_LAYOUT:
			hangingProtocol.setCompareLayout(CompareLayout.get(propertyValue));
			break;
		case P_PARTIAL_VIEW:
			hangingProtocol.setPartialView(LorratecProperties.getBoolean(propertyValue));
			break;
		case P_PARTIAL_VIEW_OVERLAPPING:
			// Integer.parseInt throws NumberFormatException on a non-numeric or empty value. This
			// case has no break and falls into default, which does nothing.
			hangingProtocol.setPartialViewOverlappingPercentage(Integer.parseInt(propertyValue));
		default:
			break;
		}
	}
}
