package lorratec.entity.tmaac;

import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * Defines a list model to build the "Recipients:" list associated to each
 * filter definition.
 */
public class RecipientsListModel extends AbstractListModel {

	private static final long serialVersionUID = 4549561765650661178L;

	/**
	 * The recipients, without duplicates, in insertion order.
	 */
	private final Vector recipients = new Vector();

	public Object getElementAt(final int index) {
		return recipients.elementAt(index);
	}

	public int getSize() {
		return recipients.size();
	}

	/**
	 * Clears the list content.
	 */
	public void clear() {
		final int size = recipients.size();
		recipients.removeAllElements();
		if (size > 0) {
			fireIntervalRemoved(this, 0, size - 1);
		}
	}

	/**
	 * Adds a recipient to the list unless it is already present.
	 * 
	 * @param recipientToAdd the recipient to add, must not be null
	 */
	public void addRecipient(final String recipientToAdd) {
		// Null is refused because isAlreadyIn calls equals on stored entries, so every element
		// must be a non-null string.
		if (recipientToAdd == null) {
			throw new IllegalArgumentException("Illegal recipient: " + recipientToAdd);
		}
		if (!isAlreadyIn(recipientToAdd)) {
			recipients.addElement(recipientToAdd);
			// Fires only when the list actually grows; a duplicate is ignored without an event.
			notifyContentChanged();
		}
	}

	private void notifyContentChanged() {
		// Reports the whole range as changed when a recipient is added.
		fireContentsChanged(this, 0, getSize());
	}

	private boolean isAlreadyIn(final String newRecipient) {
		boolean result = false;
		for (int i = 0 ; i < recipients.size() ; i++) {
			if (recipients.elementAt(i).equals(newRecipient)) {
				result = true;
				break;
			}
		}
		return result;
	}
}
