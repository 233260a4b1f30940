/*
 * Copies a person's identifiers to the system clipboard as plain text. It reuses the tooltip text
 * built for the multiple-identifier cell and strips its HTML tags before copying.
 */
package lorratec.awt;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import lorratec.db.identifier.PersonIdentifiers;
import lorratec.entity.tmr.MultiplePatientIdsCell;
import lorratec.entity.tmr.gui.listeners.BrowserMouseListener;
import lorratec.util.Language;

public class CopyPidListAction extends AbstractAction {

	private final PersonIdentifiers personIdentifiers;

	public CopyPidListAction(PersonIdentifiers personIdentifiers) {
		super(Language.translate("Copy patient identifiers"));
		this.personIdentifiers = personIdentifiers;
	}

	public void actionPerformed(ActionEvent e) {
		final StringBuilder stringBuilder = MultiplePatientIdsCell.identifiersTooltips(personIdentifiers);
		final StringSelection toCopy = new StringSelection(BrowserMouseListener.removeHtmlTags(stringBuilder.toString()));
		// StringSelection also implements ClipboardOwner, so the selection is passed as its own
		// owner.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(toCopy, toCopy);

	}
}
