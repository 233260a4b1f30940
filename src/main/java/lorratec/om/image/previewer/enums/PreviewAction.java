package lorratec.om.image.previewer.enums;

/**
 * Preview command kinds; each carries an int code that the enum stores but never exposes.
 */
public enum PreviewAction {
	/** demande d'inversion d'état de la prévisualisation */
	PREVIEW_TOGGLE(0),
	/** demande de forcage de la prévisualisation */
	PREVIEW_FORCE_OPEN(1),
	/** demande de forcage fermeture de la prévisualisation */
	PREVIEW_FORCE_CLOSE(2);
	;

	private PreviewAction(int value) {
		this.value = value;
	}

	private int value;
}
