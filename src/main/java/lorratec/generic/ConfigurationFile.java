package lorratec.generic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import lorratec.db.Correspondancies;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileUtilitiesCommon;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.ISettableProperties;
import lorratec.util.properties.PropertiesException;

public class ConfigurationFile extends ConfigurationFileCommon {
	public ConfigurationFile(File configurationFile) {
		super(configurationFile);
	}
	
	/**@param configurationReader May be one obtained by
	 * new BufferedReader(new FileReader(file))
	 * or it may come from resouces */
	public ConfigurationFile(BufferedReader configurationReader) {
		super(configurationReader);
	}
	
	/** @param valueDelimiter the string that the string to parse uses as delimiter between property name and value*/
	public ConfigurationFile(File configurationFile, String valueDelimiter) {
		super(configurationFile, valueDelimiter);
	}
	
	/**@param configurationReader May be one obtained by
	 * new BufferedReader(new FileReader(file))
	 * or it may come from resouces
	 * @param valueDelimiter the string that the string to parse uses as delimiter between property name and value*/
	public ConfigurationFile(BufferedReader configurationReader, String valueDelimiter) {
		super(configurationReader, valueDelimiter);
	}

	/**Loads an instance of SettableProperties */
	public void load(ISettableProperties  settableProperties) throws IOException, PropertiesException {
		SettablePropertyListener	listener = new SettablePropertyListener(settableProperties);
		try {
			// Exceptions thrown by the properties are kept by the listener and thrown again here
			// after loading, so a PropertiesException surfaces only once parsing is finished.
			load(listener);
			if (listener.exceptionThrownOnPropertyDefinition != null) {throw listener.exceptionThrownOnPropertyDefinition;}
		} catch (ParsingException exception) {
			// Parsing errors are logged and not propagated; the properties may then be only partly
			// loaded.
			System_Out_Display.addSaveError(exception);
		}
	}

	/** Specific load method for including configuration files in thisLorratecApplication **/
	public void load(final LorratecProperties props) throws IOException, ParsingException {
		load(new ConfigurationFileCommon.IConfigurationFileListener() {
			// Always returns true, so every definition in the file is accepted.
			public boolean onPropertyDefinition(lorratec.util.ConfigurationFileCommon.IConfigurationFileListener.Property prop) {props.setProperty(prop.getName(), prop.getValue()); return true;}
		});
	}

	private static class SettablePropertyListener implements IConfigurationFileListener {
		public SettablePropertyListener (ISettableProperties settableProperties) { properties = settableProperties; }
		/**
		 * Returns false when the property cannot be set; only the last such exception is kept.
		 */
		public boolean onPropertyDefinition(Property property) {
			boolean	result = false;
			try {
				properties.setPropertyValue(property.getName(), property.getValue());
				result = true;
			} catch (PropertiesException exception) {
				exceptionThrownOnPropertyDefinition = exception;
			}
			return result;
		}
		public PropertiesException exceptionThrownOnPropertyDefinition = null;
		private ISettableProperties properties;
	}
	
	/** Save a single property definition into this configuration file
	 * @param property the property's name
	 * @param value the property's value
	 * @throws IOException if a file related error occurs */
	public void save(String property, String value) throws IOException {
		thisLorratecApplication.saveThisParameter(file.getPath(), property, value, null);
	}
	
	public void save(IProperties properties, int[] persistentProperties, BufferedWriter writer) throws IOException, PropertiesException {
		for (int persistentProperty : persistentProperties) {
			// Writes one "name<delimiter>value" line per requested type, in the order of
			// persistentProperties.
			writer.write(Correspondancies.getTypeName(persistentProperty) + propertyValueDelimiter + properties.getPropertyValue(new int[] {persistentProperty}, 0) + FileUtilitiesCommon.lineSeparator);
		}
	}
	
	/** Saves properties into this configuration file, according to a dictionary
	 * 	@param properties Properties to save
	 *  @param persistentProperties types of the properties to write
	 *  @throws IOException
	 *  @throws PropertiesException */
	public void save(IProperties properties, int[] persistentProperties) throws IOException, PropertiesException {
		// The parent directories are created first, because FileWriter fails when they do not
		// exist.
		File fileDir = new File(file.getParent());
		if (!fileDir.exists()) {fileDir.mkdirs();}
		BufferedWriter	writer = null;
		try {
			// The file is truncated, so any entry not in persistentProperties is lost.
			writer = new BufferedWriter(new FileWriter(file));
			save(properties, persistentProperties,writer);
		} finally {
			// Closing in finally releases the file even when writing throws.
			if (writer != null) {
				writer.close();
			}
		}
	}

	/** Writes property definitions, one "name&lt;delimiter&gt;value" line each
	 * @param namesAndValues names and values alternating: name1, value1, name2, value2... (a null
	 *            value is written empty)
	 * @param writer where to write
	 * @throws IOException if writing fails */
	public void save(String[] namesAndValues, BufferedWriter writer) throws IOException {
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			String value = (namesAndValues[i + 1] == null) ? "" : namesAndValues[i + 1];
			writer.write(namesAndValues[i] + propertyValueDelimiter + value + FileUtilitiesCommon.lineSeparator);
		}
	}

	/** Replaces the content of this configuration file by property definitions
	 * @param namesAndValues names and values alternating: name1, value1, name2, value2...
	 * @throws IOException if a file related error occurs */
	public void save(String[] namesAndValues) throws IOException {
		File fileDir = file.getParentFile();
		if (fileDir != null && !fileDir.exists()) {fileDir.mkdirs();}
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			save(namesAndValues, writer);
		}
	}

	/** Read the configuration file
	 * @param path path to the configuration file
	 * @param filename name of the configuration file to be loaded
	 * @param valueDelimiter Separator between property and value ("=" and ":" are commons values)
	 * @return Settable properties, null if an error occurs when reading file or file does not exist */
	public static LorratecProperties	loadConfigurationFile(String path, String filename, String valueDelimiter) {
		LorratecProperties	props = new LorratecProperties( true );
		try {
			// Returns null when includeThisFile reports failure as well as on IOException.
			if( props.includeThisFile( filename, path, false, valueDelimiter ) )
			return props;
			} catch (IOException e) {
			System_Out_Display.addSaveError("ConfigurationFile.loadConfgurationFile: could not load " + filename + " from " + path);
		}
		return null;
	}
	
	/** Read the configuration file
	 * @param file a configuration file
	 * @return Settable properties, null if an error occurs when reading file or file does not exist */
	public static LorratecProperties	loadConfigurationFile(File file) {
		// Throws when file has no parent directory.
		return loadConfigurationFile(file.getParentFile().getAbsolutePath(), file.getName(), "=");
	}
	
}
