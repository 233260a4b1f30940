/*
 * Exports one series update as an XML event file when the extension receives an "EXPORT" command.
 * loadExtension reads seriesUpdateExporter.cfg from the localCfgPath folder and passes this object
 * as the listener to the configuration loader; onPropertyDefinition picks up the outputdirectory
 * property and creates that folder. execute checks the shape of the incoming couple: a String[]
 * command in the second slot and, for EXPORT, a SeriesUpdateObject in the first. It then calls
 * export, which writes the file into outputDirectory. An export is refused until configuration has
 * set a non-empty outputDirectory, so loading must come before any EXPORT command.
 */
package telvetro.patientModifications;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.extension.Extension;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileUtilities;
import lorratec.util.SafeFileWriter;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.charset.Charsets;
import lorratec.util.couple;

public class SeriesUpdateExportInXML implements Extension, ConfigurationFileCommon.IConfigurationFileListener {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	protected static final String PARAM_OUTPUT_DIRECTORY = "outputdirectory";

	/**
	 * Set before the configuration is read, so a load that throws is not retried on later calls.
	 */
	protected boolean extensionLoaded = false;
	protected String index = null;
	String outputDirectory = null;

	@Override
	public boolean setIndex(String index) {
		this.index = index;
		// Stores the index but reports false; getIndex hands the stored value back.
		return false;
	}

	@Override
	public boolean loadExtension(Map<String, String> args) {
		if (extensionLoaded) {
			return true;
		}

		// Later calls return true straight away without reading the file again.
		extensionLoaded = true;

		// We load the configuration file
		String file = null;
		try {
			file = thisLorratecApplication.getMandatoryProperty("localCfgPath") + File.separator
					+ "seriesUpdateExporter.cfg";
			ConfigurationFile configFile = new ConfigurationFile(new File(file));
			configFile.load(this);
		} catch (Exception e) {
			System_Out_Display.addSaveError(e,
					"Error when loading [" + file + "]");
		}

		// Returns true even when reading the configuration failed; the failure is only reported
		// through System_Out_Display.
		return true;

	}

	@Override
	public boolean init(String[] s) {
		return false;
	}

	@Override
	public boolean finish() {
		return false;
	}

	@Override
	public Object execute(Object objet) {
		if (! (objet instanceof couple)) {
			LOGGER.error("Bad command format: class = {}", objet.getClass());
			return null;
		}
		if (! (((couple) objet).getSecond() instanceof String[])) {
			LOGGER.error("Bad command format: second argument should be String[] type and is = {}",
					((couple) objet).getSecond() == null ? null : ((couple) objet).getSecond().getClass());
			return null;
		}
		String [] argument = (String[]) ((couple) objet).getSecond();
		if (argument[0] == null) {
			LOGGER.error("Bad command format: second argument contains a null command");
			return null ;
		}
		
		LOGGER.info("Execute({})", argument[0]);
		// compareTo equal to zero is an exact, case-sensitive match, so "export" falls through to
		// the unknown-command branch.
		if (argument[0].compareTo("EXPORT")==0) {
			if (! (((couple) objet).getFirst() instanceof SeriesUpdateObject)) {
				LOGGER.error(
						"'EXPORT': bad command format: first argument should be seriesUpdateObject type and is = {}",
						((couple) objet).getFirst().getClass());
				return null;
			}
					
			// outputDirectory is only set by onPropertyDefinition, so a configuration without
			// outputdirectory makes every export fail here.
			if (StringUtils.isEmpty(outputDirectory)) {
				LOGGER.error("SeriesUpdateExporter: There was no information on the output folder.");
				return null;
			}
		
			SeriesUpdateObject suo = (SeriesUpdateObject) ((couple) objet).getFirst();
			String exportedFile = export(suo);
			
			if (exportedFile == null) {
				LOGGER.error("Failed to export the serie update for serie {}", suo.getSeriesIUID());
				return null;
			} else {
				// The value returned to the caller is whatever export returned; the base export
				// returns the full path.
				LOGGER.info("Exported serie {} udpate in {}", suo.getSeriesIUID(), (outputDirectory + File.separator + exportedFile));
				// Return the exported filename
				return exportedFile;
			}
		} else if (argument[0].compareTo("DAILY_ACTIONS_LOADED") == 0) {
			// Accepted as a known command but does nothing; it returns null just as the failure
			// branches do.
			return null;
		} else {
			LOGGER.error("Bad command format: second argument contains unknown command [{}]", argument[0]);
			return null ;
		}
	}

	@Override
	public String getIndex() {
		return index;
	}

	@Override
	public boolean onPropertyDefinition(Property prop) {
		// The name is lowercased and trimmed, so " OutputDirectory" still matches the lowercase
		// constant.
		String name = prop.getName().toLowerCase().trim();

		if (PARAM_OUTPUT_DIRECTORY.equals(name)) {
			outputDirectory = FileUtilities.convertPathToFileSeparator(prop.getValue());
			try {
				File f = new File(outputDirectory);
				// mkdirs also creates missing parent folders. When creation fails, outputDirectory
				// has already been assigned and the listener gets false.
				if (!f.exists() && !f.mkdirs()) {
					LOGGER.error("Impossible to create output directory [{}]", outputDirectory);
					return false;
				}
			} catch (Throwable t) {
				LOGGER.error("Impossible to create output directory [{}]", outputDirectory, t);
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Writes one XML event file per call and returns its full path, or null when the series IUID
	 * is missing or any write fails. The patient ID, patient name and request number are XML
	 * escaped; other values are written as they are.
	 */
	protected String export(SeriesUpdateObject suo) {
		if (suo.getSeriesIUID() == null) {
			LOGGER.error("SeriesUpdateExportInXML: no seriesIUID ==> impossible to export {}", suo);
			return null;
		}

		// One Calendar instant feeds the file name and the EVENT_DATE and EVENT_TIME elements, so
		// they all agree.
		Calendar now = Calendar.getInstance();
		// The file name is the DICOM date, an underscore, then the time string with its colons
		// removed, so the name carries no colons.
		String date = util_2.getDicomStringFromDateCalendar(now, 0) + "_"
				+ StringUtilities.replace(util_2.getStringHHMMSSmmmFromTimeCalendar(now, 0), ":", "");
		String outputFileName = outputDirectory + File.separator + "seriesUpdate_" + date + ".xml";

		try {
			// The writer's charset and the encoding declared on the next line come from the same
			// constant, so the header always matches the bytes.
			BufferedWriter bw = new BufferedWriter(new SafeFileWriter(outputFileName, Charsets.ISO_8859_1));
			bw.write("<?xml version=\"1.0\" encoding=\"" + Charsets.ISO_8859_1.name() + "\"?>");
			bw.newLine();
			bw.write("<EVENT>");
			bw.newLine();
			String temp = suo.getStringType();
			// Drops the first seven characters only when the type string is longer than seven. For
			// example, a 10-character type keeps its last 3 characters, and one of 7 or fewer is
			// written whole. A null type is written as the text "null".
			if ((temp != null) && (temp.length() > 7)) {
				temp = temp.substring(7);
			}
			bw.write("  <EVENT_TYPE>" + temp + "</EVENT_TYPE>");
			bw.newLine();
			bw.write("  <EVENT_DATE>" + util_2.getDicomStringFromDateCalendar(now, 0) + "</EVENT_DATE>");
			bw.newLine();
			bw.write("  <EVENT_TIME>" + util_2.getDicomStringFromTimeCalendar(now, 0) + "</EVENT_TIME>");
			bw.newLine();
			bw.write("  <SERIES>");
			bw.newLine();
			bw.write("      <IUID>" + suo.getSeriesIUID() + "</IUID>");
			bw.newLine();
			// A missing series date or time still produces the element, left empty.
			bw.write("      <DATE>" + (suo.getSeriesDate() == null ? ""
					: util_2.getDicomStringFromDateCalendar(suo.getSeriesDate(), 0))
					+ "</DATE>");
			bw.newLine();
			bw.write("      <TIME>" + (suo.getSeriesTime() == null ? ""
					: util_2.getDicomStringFromTimeCalendar(suo.getSeriesTime(), 0))
					+ "</TIME>");
			bw.newLine();
			bw.write("  </SERIES>");
			bw.newLine();
			// The whole PATIENT_INFO block is skipped without a new patient, and each child
			// element appears only when its value is non-null.
			if (suo.getNewPatient() != null) {
				bw.write("   <PATIENT_INFO>");
				bw.newLine();
				if (suo.getNewPatient().getPrimaryIdentifierValue() != null) {
					bw.write("          <ID>" + escapeXml(suo.getNewPatient().getPrimaryIdentifierValue()) + "</ID>");
					bw.newLine();
				}
				if (suo.getNewPatient().getName() != null) {
					bw.write("          <NAME>" + escapeXml(suo.getNewPatient().getName()) + "</NAME>");
					bw.newLine();
				}
				if (suo.getNewPatient().getBirthDate() != null) {
					bw.write("          <BIRTH_DATE>"
							+ util_2.getDicomStringFromDateCalendar(suo.getNewPatient().getBirthDate(), 0)
							+ "</BIRTH_DATE>");
					bw.newLine();
				}
				if (suo.getNewPatient().getSex() != null) {
					bw.write("          <SEX>" + suo.getNewPatient().getSex().getDicomEquivalent() + "</SEX>");
					bw.newLine();
				}
				bw.write("   </PATIENT_INFO>");
				bw.newLine();
			}
			// STUDY_INFO is always written, even when neither the exam index nor the request
			// number is present.
			bw.write("   <STUDY_INFO>");
			bw.newLine();

			if (suo.getNewExamIndex() != null) {
				bw.write("          <ID>" + suo.getNewExamIndex() + "</ID>");
				bw.newLine();
			}
			if (suo.getNewRequestNumber() != null) {
				bw.write("          <REQUEST_NUMBER>" + escapeXml(suo.getNewRequestNumber()) + "</REQUEST_NUMBER>");
				bw.newLine();
			}
			bw.write("   </STUDY_INFO>");
			bw.newLine();
			bw.write("</EVENT>");
			// close flushes the buffered output; the path is only returned after this succeeds.
			bw.close();

			LOGGER.info("[{}] exported to [{}]", suo, outputFileName);
			return outputFileName;

		} catch (Throwable e) {
			LOGGER.error("Failed to export:{}", (suo != null) && (suo.getSeriesIUID() != null) ? suo.getSeriesIUID() : "no valid seriesUIID",  e);
			return null;
		}
	}

	/**
	 * The ampersand is replaced first so the entities added by the later replacements are not
	 * escaped a second time. For example, "A<B & C" becomes "A&lt;B &amp; C". A null value becomes
	 * the text "null".
	 */
	private static String escapeXml(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
