/*
 * Holds the constants used for community forwarding and turns the "tm.community.receivers"
 * property into `UserParam` destinations, each with a display name and a TM address.
 */
package lorratec.awt.forward;

import java.util.ArrayList;
import java.util.List;

import lorratec.db.UserParam;
import lorratec.generic.thisLorratecApplication;

public final class TmCommunityUtils {

	public static final String PROPERTY_NAME = "tm.community.receivers";

	public static final String DESTINATION_SEPARATOR = ",";
	public static final String DESTINATION_NAME_SEPARATOR = ":";

	public static final String DOCUMENT_TM_COMMUNITY_INBOX_STATUS = "TMCOM";

	public static final String EXTERNAL_RECIPIENT_IDENTIFIER = "external";

	public static final String TM_COMMUNITY_LOGIN = "tm-community";

	private TmCommunityUtils() {
		// Just making it private so it can't be instanciated and considered as a utility class
	}

	/**
	 * Splits the property on "," and each entry on ":". For example, "Lab A: host1, Lab B: host2"
	 * gives two destinations named "Lab A" and "Lab B". Entries that do not split into exactly two
	 * parts, such as "name" or "a:b:c", are skipped. The result is empty, never null, when nothing
	 * is configured.
	 */
	public static List<UserParam> getDestinationList() {
		List<UserParam> destinations = new ArrayList<>();

		List<String> values = thisLorratecApplication.getListProperty(PROPERTY_NAME, DESTINATION_SEPARATOR);
		if (values != null && !values.isEmpty()) {
			for (String dest : values) {
				String params[] = dest.trim().split(DESTINATION_NAME_SEPARATOR);
				if (params.length == 2) {
					UserParam param = new UserParam();
					param.setName(params[0].trim());
					param.setTmAddress(params[1].trim());
					destinations.add(param);
				}
			}
		}

		return destinations;
	}
}
