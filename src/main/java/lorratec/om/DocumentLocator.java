package lorratec.om;

/**
 * Identifies a document, where it is stored, and whether it is local.
 */
public class DocumentLocator {

	// ========== CHAMPS ==========
	String identification;
	String location;
	boolean isLocal = true;

	// ========== CONSTRUCTEURS ==========
	/**
	 * Constructeur DocumentLocator
	 *
	 * @param identification
	 *            identification du document
	 * @param location
	 *            localisation du document
	 * @param isLocal
	 *            statut local du document
	 */
	public DocumentLocator(String identification, String location, boolean isLocal) {
		this.identification = identification;
		this.location = location;
		this.isLocal = isLocal;
	}

	// ========== GETTERS/SETTERS ==========
	public String getIdentification() {
		return identification;
	}

	public String getLocation() {
		return location;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setIdentification(String identification) {
		this.identification = identification;
	}

	public void setLocation(String Location) {
		this.location = Location;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	// ========== MÉTHODES PRINCIPALES ==========
	/**
	 * @return valeur de l'objet en String.
	 */
	@Override
	public String toString() {
		return getIdentification() + " " + getLocation() + " : local ? " + (isLocal() ? "yes" : "no");
	}
}
