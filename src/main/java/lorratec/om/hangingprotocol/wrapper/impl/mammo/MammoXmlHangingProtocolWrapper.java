package lorratec.om.hangingprotocol.wrapper.impl.mammo;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.CompareLayout;
import lorratec.om.hangingprotocol.jaxb.HangingProtocol;
import lorratec.om.hangingprotocol.jaxb.converter.CompareWithHistoryConverter;
import lorratec.om.hangingprotocol.wrapper.HangingProtocolWrapper;
import lorratec.om.hangingprotocol.wrapper.impl.XmlHangingProtocolWrapper;

/**
 * The <code>MammoXmlHangingProtocolWrapper</code> extends the {@link XmlHangingProtocolWrapper} to implement the
 * mammographic specificity of its xml files.
 */
public class MammoXmlHangingProtocolWrapper extends XmlHangingProtocolWrapper {

	private static final HangingProtocolWrapper INSTANCE = new MammoXmlHangingProtocolWrapper();

	/**
	 * Constructs a new <code>MammoXmlHangingProtocolWrapper</code> instance.
	 */
	private MammoXmlHangingProtocolWrapper() {
	}

	/**
	 * Returns the instance of the singleton
	 * @return the instance of the singleton of this class
	 */
	public static HangingProtocolWrapper getInstance() {
		return INSTANCE;
	}

	/** 
	 * Initializes the <code>HangingProtocolData</code> object with the <code>HangingProtocol.Display.Viewers</code>
	 * section content.
	 * @param hangingProtocolData The <code>HangingProtocolData</code> object to initialize
	 * @param display The "Display" section of the HangingProtocol.xml
	 */
	@Override
    protected void createHangingProtocolDisplaySection(HangingProtocolData hangingProtocolData,
                                                       HangingProtocol.Display display) {
	    super.createHangingProtocolDisplaySection(hangingProtocolData, display);
	    // Chained getters assume Viewers and Default are present; only PartialView is allowed to
	    // be absent.
	    HangingProtocol.Display.Viewers.Default.PartialView partialView = display.getViewers().getDefault().getPartialView();
	    // Without a PartialView element the values set by the base class are left unchanged.
	    if (partialView != null) {
	    	hangingProtocolData.setPartialView(partialView.isActive());
	    	hangingProtocolData.setPartialViewOverlappingPercentage(partialView.getOverlappingPercentage());
	    }
    }

	/** 
	 * Initializes the <code>HangingProtocolData</code> object with the <code>HangingProtocol.Comparison</code> section.
	 * @param hangingProtocolData The <code>HangingProtocolData</code> object to initialize
	 * @param comparison The "Comparison" section of the HangingProtocol.xml
	 */
	@Override
    protected void createHangingProtocolComparisonSection(HangingProtocolData hangingProtocolData,
                                                          HangingProtocol.Comparison comparison) {
		super.createHangingProtocolComparisonSection(hangingProtocolData, comparison);
		// Runs after the base class so the mammography comparison values overwrite whatever it
		// set.
		hangingProtocolData.setCompareWithHistory(CompareWithHistoryConverter.getInstance().convert(
				comparison.getCompareWithHistory()));
		// The raw XML string goes through the same CompareLayout lookup used by the flat wrapper,
		// so both sources map layouts alike.
		hangingProtocolData.setCompareLayout(CompareLayout.get(comparison.getCompareLayout()));
    }
}
