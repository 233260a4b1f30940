/*
 * Findings statuses, each with a status code kept in element headers, a translated label, an icon
 * file and a priority where the higher number wins when several apply.
 */
package lorratec.findings;

import java.util.Arrays;

import lorratec.util.Language;

public enum FindingsStatus {
	
	VALIDATED("FDVAL", Language.translate("Validated"), "light-green_32.png", 1),
	NEW("FDNEW", Language.translate("New"), "light-yellow_32.png", 3),
	EXTERNAL("FDEXT", Language.translate("External"), "light-blue_32.png", 2);
	
	private String elmmStatus;
	private String description;
	private String icon;
	private int priority;
	
	FindingsStatus(String elmmStatus, String description, String iconName, int priority) {
		this.elmmStatus = elmmStatus;
		this.description = description;
		this.icon = iconName;
		this.priority = priority;
	}

	/**
	 * Returns the code in brackets, e.g. "[FDNEW]", the form searched for and written in header
	 * status strings.
	 */
	public String getElmmStatus() {
		return "[" + elmmStatus +"]";
	}

	public String getDescription() {
		return description;
	}

	public String getIconName() {
		return icon;
	}

	public int getPriority() {
		return priority;
	}
	
	public static FindingsStatus getStatusByElmmStatus(String elmmStatus) {
		return Arrays.stream(FindingsStatus.values()).filter(e -> e.getDescription().equalsIgnoreCase(elmmStatus)).findFirst().orElse(null);
	}
	
}
