/*
 * Toolbar action that runs undo on the shared history. It reports itself enabled only while that
 * history's undo list holds items.
 */
package lorratec.om.image.volume.toolbar.history;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.util.Language;

/**
 * Klasse die das Icon und den Text des Undo-Buttons bestimmt
 */
public class VolumeDetectionUndoAction extends Action
{
	private final VolumeDetectionHistory detectionHistory;

	/**
	 * Konstruktor
	 * @param detectionHistory VolumeDetectionHistory
	 */
	public VolumeDetectionUndoAction(VolumeDetectionHistory detectionHistory)
	{
		super("volumeUndo", Language.translate("Undo"), "volumeUndoSmall.gif");
		this.detectionHistory = detectionHistory;
	}

	@Override	
	public void actionPerformed(ActionEvent e)
	{
		detectionHistory.undo();
	}

	@Override
	public boolean isActionEnabled()
	{
		// Returns false when nothing is left to undo, including after the history's clear() has
		// emptied both lists.
		return !detectionHistory.isUndoEmpty();
	}
}
