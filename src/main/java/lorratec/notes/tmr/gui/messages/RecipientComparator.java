package lorratec.notes.tmr.gui.messages;

import java.util.Comparator;

import lorratec.generic.userPreferences.UserInstance;

/**
 * Orders the recipients as they are shown ("name &lt;login&gt;"): by name ignoring case, then by
 * login; a missing name or login comes first.
 */
public class RecipientComparator implements Comparator<UserInstance> {

	@Override
	public int compare(UserInstance user1, UserInstance user2) {
		int result = compareIgnoreCase(user1.getName(), user2.getName());
		if (result == 0) {
			// The login decides only between equal names, and "anna" and "Anna" count as equal
			// names.
			result = compareIgnoreCase(user1.getLogin(), user2.getLogin());
		}
		return result;
	}

	private static int compareIgnoreCase(String s1, String s2) {
		if (s1 == null) {
			// A null sorts before any text. Two nulls are equal, so the next key decides.
			return s2 == null ? 0 : -1;
		}
		if (s2 == null) {
			return 1;
		}
		return s1.compareToIgnoreCase(s2);
	}
}
