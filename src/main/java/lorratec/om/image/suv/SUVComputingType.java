/*
 * Lists the ways an SUV value is taken from a region, each with an action id and a display name
 * that is translated once when the enum is initialized.
 */
package lorratec.om.image.suv;

import lorratec.util.Language;

public enum SUVComputingType {

	MAX("SUVTypeMax", Language.translate("Maximum of the region")),
	AVERAGE("SUVTypeAverage", Language.translate("Average of the region")),
	MAX_AVERAGE("SUVTypeMaxAverage", Language.translate("Average of 9 maximum of the region"));

	private String actionId;
	private String name;

	SUVComputingType(String actionId, String name) {
		this.actionId = actionId;
		this.name = name;
	}

	public String getActionId() {
		return actionId;
	}

	public String getName() {
		return name;
	}
}
