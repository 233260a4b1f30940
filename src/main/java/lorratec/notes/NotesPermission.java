/*
 * Maps the text of the "notesPermission" application property to one of four ranked levels and
 * checks whether one level covers another. Each constant pairs its property text with a rank, and
 * isAllowedTo compares ranks, so a higher level implies every lower one. The current user's level
 * comes from the application properties, falling back to NONE when there is no current user or the
 * text is not recognised.
 */
package lorratec.notes;

import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

public enum NotesPermission {

	/**
	 * Ranks run from 0 to 3, and isAllowedTo depends only on these numbers, not on declaration
	 * order.
	 */
	NONE("none", 0),
	VIEW("view", 1),
	ADD("add", 2),
	MANAGE("manage", 3),;

	private final String propertyValue;
	private final int level;

	private NotesPermission(String propertyValue, int level) {
		this.propertyValue = propertyValue;
		this.level = level;
	}

	/**
	 * Text matches case-insensitively; null or unknown text is logged together with the list of
	 * valid values and yields NONE.
	 */
	public static NotesPermission computeFromPropertyValue(String propertyValue) {
		for (NotesPermission permission : values()) {
			if (permission.propertyValue.equalsIgnoreCase(propertyValue))
				return permission;
		}

		Vector<String> propertyValues = VectorUtilities.collect(values(), new Operation<NotesPermission, String>() {
			@Override
			public String perform(NotesPermission object) {
				return object.propertyValue;
			}
		});
		System_Out_Display.addSaveError("Invalid value for the notesPermission property: '" + propertyValue + "'. It should be one of the following values: " + StringUtilities.concatenateStrings(propertyValues, ", "));

		return NONE;
	}

	/**
	 * Example: MANAGE (3) allows ADD (2), while VIEW (1) does not.
	 */
	public boolean isAllowedTo(NotesPermission permission) {
		return this.level >= permission.level;
	}

	public static NotesPermission getCurrentUserPermission() {
		UserInstance instance = thisLorratecApplication.getCurrentUserInstance();
		// Without a current user the property is not consulted at all.
		if (instance == null) {
			return NotesPermission.NONE;
		}

		return NotesPermission.computeFromPropertyValue(thisLorratecApplication.getProperties("notesPermission"));
	}

	public static boolean isCurrentUserAllowedTo(NotesPermission permission) {
		return getCurrentUserPermission().isAllowedTo(permission);
	}
}
