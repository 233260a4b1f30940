package telvetro.om.image.mpr.vrt;

import lorratec.util.event.Event;

/**
 * Fired when cropping is switched on or off on a VrtImageSliceParam.
 */
public class VrtImageSliceParamChangedEvent extends Event<VrtImageSliceParam>{
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Construct an event with a given source
	 * @param source	the event source
	 */
	public VrtImageSliceParamChangedEvent(VrtImageSliceParam source) {
		super(source);
	}
}
