/*
 * Toolbar action that runs redo on the shared history. It reports itself enabled only while that
 * history's redo list holds items.
 */
package lorratec.om.image.volume.toolbar.history;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.util.Language;

/**
 * Klasse die das Icon und den Text des Redo-Buttons bestimmt
 */
public class VolumeDetectionRedoAction extends Action
{
	private final VolumeDetectionHistory detectionHistory;

	/**
	 * Konstruktor
	 * @param detectionHistory VolumeDetectionHistory
	 */
	public VolumeDetectionRedoAction(VolumeDetectionHistory detectionHistory)
	{
		super("volumeRedo", Language.translate("Redo"), "volumeRedoSmall.gif");
		this.detectionHistory = detectionHistory;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		detectionHistory.redo();
	}

	@Override
	public boolean isActionEnabled()
	{
		// Returns false once every item has been redone, and also after addHistoryItem, which
		// empties the redo list.
		return !detectionHistory.isRedoEmpty();
	}
}
