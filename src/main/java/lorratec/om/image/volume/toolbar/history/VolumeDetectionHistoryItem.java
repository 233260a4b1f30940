package lorratec.om.image.volume.toolbar.history;

/**
 * Interface für ein Element das dem Undo- bzw. Redo-History hinzugefügt werden soll.
 * Stellt dementsprechend die Methoden undo() und redo() bereit.
 */
public interface VolumeDetectionHistoryItem
{
	/**
	 * Macht die Aktion dieses Elements rückgängig
	 */
	public void undo();
	/**
	 * Führt die Aktion dieses Elements wieder aus, nachdem sie über die undo()-Methode rückgängig gemacht wurde.
	 */
	public void redo();
}
