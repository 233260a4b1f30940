/*
 * Replaces the base XML writer with template-based generation, using the same output directory
 * setting plus templatefile and outputfileprefix. When the series IUID is missing, export looks it
 * up in the database from the update's element id. It then renders the configured template with
 * the update object into a new file in outputDirectory and returns only that file's name. The new
 * file takes the template's extension, so the output format follows the template.
 */
package telvetro.patientModifications;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.extension.Extension;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.properties.PropertiesObjects;

/**
 * Specific Implementation of the SeriesUpdateExportInXML, that add template
 * file opportunity
 */
public class SeriesUpdateExporter extends SeriesUpdateExportInXML implements Extension, ConfigurationFileCommon.IConfigurationFileListener {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static final String PARAM_TEMPLATE_FILE = "templatefile";
	private static final String PARAM_OUTPUT_FILE_PREFIX = "outputfileprefix";
	/**
	 * The single "S" prints milliseconds without padding, so 5 ms gives "5" and 123 ms gives
	 * "123", and name lengths vary. The instance is shared across all exports.
	 */
	private static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssS");

	protected LorratecSQL lorratecSql;
	File templateFile;
	/**
	 * This default is kept when outputfileprefix is configured with an empty value.
	 */
	String outputFilePrefix = "seriesUpdate_";

	@Override
	public boolean onPropertyDefinition(Property prop) {
		String name = prop.getName().toLowerCase().trim();

		if (PARAM_OUTPUT_DIRECTORY.equals(name)) {
			outputDirectory = FileUtilities.convertPathToFileSeparator(prop.getValue());
			File f = new File(outputDirectory);
			// Unlike the base class, this runs without a catch, so an exception from the file
			// system propagates to the caller.
			if (!f.exists() && !f.mkdirs()) {
				LOGGER.error("Impossible to create output directory [{}]", outputDirectory);
				return false;
			}
		} else if (PARAM_TEMPLATE_FILE.equals(name)) {
			templateFile = new File(FileUtilities.convertPathToFileSeparator(prop.getValue()));
			// templateFile stays assigned even when the file is missing; only the listener result
			// reports it.
			if (!templateFile.exists()) {
				LOGGER.warn("Template file [{}] does not exist", templateFile);
				return false;
			}
		} else if (PARAM_OUTPUT_FILE_PREFIX.equals(name)) {
			if (StringUtils.isNotEmpty(prop.getValue())) {
				outputFilePrefix = prop.getValue();
			}
		}

		return true;
	}

	@Override
	protected String export(SeriesUpdateObject suo) {

		// look for the SeriesIUID
		if (suo.getSeriesIUID() == null) {
			// The SQL helper is created on the first export that needs a lookup and reused
			// afterwards.
			if (lorratecSql == null) {
				lorratecSql = LorratecSQL.initNewLorratecSQL(null);
			}
			try {
				suo.setSeriesIUID(lorratecSql.getSeriesUIDFromElId(suo.getElId()));
			} catch (NoDBconnectionException | LorratecDBException e) {
				LOGGER.error("Failed to retrieve serieIUID for ElId{} when generating serie update file", suo.getElId(), e);
				return null;
			}
		}

		// Get the file type so that we use the same for the result
		String fileExtension = FilenameUtils.getExtension(templateFile.getName());
		// For a template named "update.xml", the output becomes the prefix, then the timestamp,
		// then ".xml".
		String generatedName = outputFilePrefix + FILE_NAME_FORMAT.format(new Date());
		
		File destinationFile = new File(outputDirectory, generatedName + "." + fileExtension);

		// Use the file template generator
		PropertiesObjects propObj = new PropertiesObjects();
		// add the seriesUpdate to the bean
		propObj.put("seriesUpdate", suo);

		// The update object is the only entry given to the template generator, under the key
		// "seriesUpdate".
		FileTemplate fileGenerator = new FileTemplate(propObj);
		try {
			fileGenerator.generateFromFileToFile(destinationFile, templateFile);
		} catch (FileTemplateException e) {
			LOGGER.error("Failed to generate file {} for serie {} update based on template {}", destinationFile,
					suo.getSeriesIUID(), templateFile, e);
			return null;
		}

		// Only the file name is returned; execute joins it with outputDirectory when logging.
		return destinationFile.getName();
	}

}
