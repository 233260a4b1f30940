/*
 * Export formats, each pairing a generator that builds the output files with a preparator that
 * transforms report text; HPRIM combines its own generator with the HL7 preparator.
 */
package lorratec.fullReport.export;

import java.io.File;
import java.util.List;

import lorratec.db.ElBundle;
import lorratec.util.properties.PropertiesObjects;

public enum ExportFormat {
	HL7(new SimpleExportFileGenerator(), new Hl7ExportFileTextPreparator()),
	XML(new SimpleExportFileGenerator(), new XmlExportFileTextPreparator()),
	HPRIM(new HprimExportFileGenerator(), new Hl7ExportFileTextPreparator()); //HPRIM uses HL7ExportFileTextPreparator

	private IExportFileGenerator generator;
	private IExportFileTextPreparator textPreparator;
	
	ExportFormat(IExportFileGenerator generator, IExportFileTextPreparator textPreparator) {
		this.generator = generator;
		this.textPreparator = textPreparator;
	}
	
	/**
	 * Case-insensitive match on the constant name, so "hprim" gives HPRIM; null or unknown text
	 * gives null.
	 */
	public static ExportFormat getExportFormat(String formatAsString) {
		if (formatAsString == null) {
			return null;
		}
		ExportFormat[] values = ExportFormat.values();
		for (ExportFormat value : values) {
			if (formatAsString.equalsIgnoreCase(value.name())) {
				return value;
			}
		}
		return null;
	}
	
	public List<FileNameAndContent> createFiles(PropertiesObjects objs, File templateFile, ElBundle bundle) {
		// The extension passed on is the lower-cased constant name, such as "hl7" or "xml".
		return generator.createFiles(objs, templateFile, bundle, toString().toLowerCase());
	}
	
	public String prepareText(String text) {
		return textPreparator.prepareText(text);
	}
	
}
