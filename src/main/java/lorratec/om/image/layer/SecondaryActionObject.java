/*
 * Lets an implementing object hand out another ActionObject through one getter.
 */
package lorratec.om.image.layer;

import lorratec.om.image.layer.actions.ActionObject;

public interface SecondaryActionObject {
	ActionObject getSecondaryActionObject();
	
}
