/*
 * Deletes a list of documents through DMManager.deleteADocument and stores the outcome with
 * setPassResult. Flags choose whether deletion also happens locally and on all servers.
 */
package lorratec.entity.tmr.commands;

import java.util.List;
import java.util.Vector;

import lorratec.entity.tmr.DMManager;

/**
 * @class DeleteDocumentCommand
 * <p>
 *
 *
 */
public class DeleteDocumentCommand extends DMManagerCommand {

	private Vector documents;
	private boolean deleteLocally = true;
	private boolean deleteOnAllServers = false;

	/**
	 * Creates a new DeleteDocumentCommand
	 *
	 * @param docs
	 * @param deleteLocally
	 * @param deleteOnAllServers
	 */
	public DeleteDocumentCommand(List docs,
			boolean deleteLocally, boolean deleteOnAllServers) {
		// Copies the caller's list into a new Vector, so later changes to that list do not affect
		// the command.
		this.documents = new Vector<>(docs);
		this.deleteLocally = deleteLocally;
		this.deleteOnAllServers = deleteOnAllServers;
	}

	public DeleteDocumentCommand(List docs, boolean deleteLocally) {
		// The two-argument form never deletes on all servers.
		this(docs, deleteLocally, false);
	}

	/**
	 * Performs the command
	 *
	 * @param dm
	 */
	@Override
	public void performCommand(DMManager dm) {
		dm.setPassResult(
				dm.deleteADocument(documents, deleteLocally, deleteOnAllServers));
	}

	@Override
	public String toString() {
		// Reports the size of the copied list.
		return "DMManagerCommand:DeleteDocumentsCommand(" + (documents.size()) + ")";
	}

}
