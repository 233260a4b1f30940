/*
 * Pairs a film action kind with a destination name and renders the pair as plain or HTML text for
 * display.
 */
package lorratec.om;

import org.apache.commons.lang3.StringUtils;

public class FilmerDestinationAction {

	private FilmerDestinationActionType type;
	private String destination;

	public FilmerDestinationAction(FilmerDestinationActionType type, String destination) {
		this.type = type;
		this.destination = destination;
	}

	public FilmerDestinationActionType getType() {
		return type;
	}

	public void setType(FilmerDestinationActionType type) {
		this.type = type;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String toStringFormatted() {
		StringBuilder actionString = new StringBuilder();
		actionString.append("<b>");
		actionString.append(type.getDisplayName());
		actionString.append("</b>");

		if (StringUtils.isNotEmpty(destination)) {
			actionString.append(" to ");
			actionString.append("<i>");
			// The destination goes in through String.format rather than being appended; when it is
			// empty no %s is added and the unused argument is ignored, so "Print" alone gives
			// "<b>Print</b>" and with "P1" gives "<b>Print</b> to <i>P1</i>".
			actionString.append("%s");
			actionString.append("</i>");
		}

		return String.format(actionString.toString(), destination);
	}

	@Override
	public String toString() {
		StringBuilder actionString = new StringBuilder();
		actionString.append(type.getDisplayName());
		if (StringUtils.isNotEmpty(destination)) {
			actionString.append(" to ");
			actionString.append(destination);
		}

		return actionString.toString();
	}
}
