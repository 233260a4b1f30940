package lorratec.om.image.volume.toolbar.history;

import java.util.ArrayList;
import java.util.List;

import lorratec.awt.actions.Action;

/**
 * Klasse die das Toolbar-History hält.
 */
public class VolumeDetectionHistory
{
	/**
	 * undoList mit allen History-Undo Aktionen 
	 */
	private List<VolumeDetectionHistoryItem> undoList;
	/**
	 * redoList mit allen History-Redo Aktionen
	 */
	private List<VolumeDetectionHistoryItem> redoList;
	/**
	 * undoAction für die Undo-Aktion der Toolbar
	 */
	private final VolumeDetectionUndoAction undoAction;
	/**
	 * redoAction für die Redo-Aktion der Toolbar
	 */
	private final VolumeDetectionRedoAction redoAction;
	
	
	public VolumeDetectionHistory()
	{
		undoList = new ArrayList<>();
		redoList = new ArrayList<>();
		
		undoAction = new VolumeDetectionUndoAction(this);
		redoAction = new VolumeDetectionRedoAction(this);
	}

	/**
	 * Fügt ein neues <code>VolumeDetectionHistoryItem item</code> in die undoList hinzu und löscht die redoList.
	 * @param item Hinzuzufügendes VolumeDetectionHistoryItem
	 */
	public void addHistoryItem(VolumeDetectionHistoryItem item)
	{
		// Any new action invalidates the redo branch, so redo only replays items undone since the
		// last addition.
		undoList.add(item);
		redoList.clear();
	}
	/**
	 * Führt die letzte Aktion der undoList über deren undo()-Methode aus und fügt die Aktion der redoList hinzu
	 */
	public void undo()
	{
		if(undoList.isEmpty())
			return;
		
		// The item is taken from the end of the list, which is the most recent action, and moves
		// to the other list only after undo() returns; if undo() throws, it stays in undoList.
		VolumeDetectionHistoryItem item = undoList.get(undoList.size() - 1);
		
		item.undo();
		
		undoList.remove(item);
		redoList.add(item);
	}
	/**
	 * Führt die letzte Aktion der redoList über deren redo()-Methode aus und fügt die Aktion der undoList hinzu
	 */
	public void redo()
	{
		if(redoList.isEmpty())
			return;
		
		// Same order as undo(): the newest redo item runs first, then moves back onto undoList.
		VolumeDetectionHistoryItem item = redoList.get(redoList.size() - 1);
		
		item.redo();
		
		redoList.remove(item);
		undoList.add(item);
	}

	/**
	 * Gibt zurück, ob die undoList leer ist.
	 * @return true, wenn die undoList leer ist, sonst false
	 */
	public boolean isUndoEmpty()
	{
		return undoList.isEmpty();
	}
	/**
	 * Gibt zurück, ob die redoList leer ist.
	 * @return true, wenn die redoList leer ist, sonst false
	 */
	public boolean isRedoEmpty()
	{
		return redoList.isEmpty();
	}
	/**
	 * Liefert die undoAction zurück
	 * @return die Undo-Aktion der Toolbar
	 */
	public Action getUndoAction()
	{
		return undoAction;
	}
	/**
	 * Liefert die redoAction zurück
	 */
	public Action getRedoAction()
	{
		return redoAction;
	}
	/**
	 * Löscht alle History-Elemente. 
	 */
	public void clear()
	{
		// Clears both lists without calling undo() or redo() on any item.
		redoList.clear();
		undoList.clear();
	}
}
