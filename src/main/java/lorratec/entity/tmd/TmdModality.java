/*
 * Holds one modality setup (name, AE title, modality code, descriptions, model, send setting,
 * technicians) read from a .tmdModality file, and keeps a static list of all the setups that
 * loaded. ConfigurationFile.load hands each property of a file to onPropertyDefinition, which
 * fills the instance; createFromFile wraps one file and initialise gathers the results.
 * getTmdModalities loads the list on first use. find and getStringListOfTmdModalitiesName read the
 * list as it stands, so they see it empty until loading has run. Equality and hash code rest on
 * the name alone.
 */
package lorratec.entity.tmd;

import java.io.File;
import java.util.Vector;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import lorratec.generic.ConfigurationFile;
import lorratec.om.image.PresetManagerSourceFile;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.System_Out_Display;

public class TmdModality implements ConfigurationFileCommon.IConfigurationFileListener {

	private String name = null;

	private String aetitle = null;

	private String modality = null;

	private String studiesDescription = null;

	private String seriesDescription = null;

	private String manufacturersModel = null;

	private String dicomSend = null;

	private String technicians = null;

	// liste des TmdModality chargées depuis les fichiers .tmdModality
	private static Vector<TmdModality> tmdModalities = new Vector<TmdModality>();
	/**
	 * Set only after at least one file name was listed, so an empty or unreadable folder makes
	 * getTmdModalities retry the scan on each call.
	 */
	private static boolean initialised = false;

	private final static String defaultModality = "OT";

	public String getAetitle() {
		return aetitle;
	}

	public void setAetitle(String aetitle) {
		this.aetitle = aetitle;
	}

	private String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModality() {
		return modality;
	}

	/**
	 * A null value becomes "OT"; a file with no modality key never calls this and leaves the field
	 * null.
	 */
	public void setModality(String videoModality) {
		if (videoModality == null)
			this.modality = defaultModality;
		else
			this.modality = videoModality;
	}

	public String getStudiesDescription() {
		return studiesDescription;
	}

	public void setStudiesDescription(String studiesDescription) {
		this.studiesDescription = studiesDescription;
	}

	public String getSeriesDescription() {
		return seriesDescription;
	}

	public void setSeriesDescription(String seriesDescription) {
		this.seriesDescription = seriesDescription;
	}

	public String getManufacturersModel() {
		return manufacturersModel;
	}

	public void setManufacturersModel(String manufacturersModel) {
		this.manufacturersModel = manufacturersModel;
	}

	public String getDicomSend() {
		return dicomSend;
	}

	public void setDicomSend(String dicomSend) {
		this.dicomSend = dicomSend;
	}

	public String getTechnicians() {
		return technicians;
	}

	public void setTechnicians(String technicians) {
		this.technicians = technicians;
	}

	public static void initialise() {
		String currentFilePath = null;
		File configurationPath = new File(PresetManagerSourceFile.getEntityPresetPath(), "tmdModality");
		String[] list = configurationPath.list(new ExtOnlyFilter(".tmdModality"));
		// Returning here leaves the list empty and initialised false.
		if (list == null || list.length == 0)
			return;
		for (int i = 0; i < list.length; i++) {
			currentFilePath = configurationPath + File.separator + list[i];
			// A file that fails to parse yields null and is skipped, so the list may hold fewer
			// entries than there are files.
			TmdModality tmdm = createFromFile(currentFilePath);
			if (tmdm != null) {
				tmdModalities.addElement(tmdm);
			}
		}

		initialised = true;

	}

	public static Vector<TmdModality> getTmdModalities() {
		if (!initialised)
			initialise();
		return tmdModalities;
	}

	/**
	 * Errors are logged and give null instead of a half-filled object.
	 */
	private static TmdModality createFromFile(String filePathName) {
		TmdModality tmdm = new TmdModality();
		try {
			ConfigurationFile configFile = new ConfigurationFile(new File(filePathName));
			configFile.load(tmdm);
		} catch (Exception e) {
			System_Out_Display.addSaveError(e, "Reading TmdModality file [" + filePathName + "]");
			return null;
		}
		return tmdm;
	}

	@Override
	public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property property)
			throws ConfigurationFileCommon.ParsingException {
		// Names are lowercased first, so "AETitle" and "aetitle" match the same case below.
		String propName = property.getName().toLowerCase();
		String value = property.getValue();
		if (propName == null || propName.isEmpty())
			return false;

		if ("name".equals(propName))
			setName(value);
		else if ("aetitle".equals(propName))
			setAetitle(value);
		else if ("modality".equals(propName))
			setModality(value);
		else if ("studiesdescription".equals(propName))
			studiesDescription = value;
		else if ("seriesdescription".equals(propName))
			seriesDescription = value;
		else if ("manufacturersmodel".equals(propName))
			manufacturersModel = value;
		else if ("dicomsend".equals(propName))
			dicomSend = value;
		else if ("technicians".equals(propName))
			technicians = value;
		else
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, // two prime numbers
				37).append(getName()).toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Two instances with null names are never equal, even an instance to itself, while
		// hashCode still accepts a null name.
		if (!(o instanceof TmdModality))
			return false;

		if (getName() == null || ((TmdModality) o).getName() == null)
			return false;

		if (getName().equals(((TmdModality) o).getName()))
			return true;

		return false;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Retourne la TmdModality de nom nameOfTmdModalityToFind ou null si cet objet n'est pas
	 * present
	 */
	public static TmdModality find(String nameOfTmdModalityToFind) {
		if (nameOfTmdModalityToFind == null)
			return null;
		for (int i = 0; i < tmdModalities.size(); i++) {
			TmdModality moda = tmdModalities.elementAt(i);
			// Matching ignores case and returns the first hit, unlike equals, which compares names
			// exactly.
			if (moda.getName() != null && moda.getName().equalsIgnoreCase(nameOfTmdModalityToFind))
				return moda;
		}
		return null;
	}

	/**
	 * Renvoie la liste des noms séparés par des virgules (string vide si aucune
	 * modalité n'est disponible)
	 */
	public static String getStringListOfTmdModalitiesName() {
		String result = "";
		for (int i = 0; i < tmdModalities.size(); i++) {
			TmdModality moda = tmdModalities.elementAt(i);
			if (moda.getName() != null) {
				// The comma goes only between names, so names "A", null, "B" give "A,B" and an
				// empty list gives "".
				if (!result.isEmpty())
					result += ",";
				result += moda.getName();
			}
		}
		return result;
	}
}
