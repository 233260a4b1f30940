/*
 * Transforms report text into the form a given export format needs.
 */
package lorratec.fullReport.export;

public interface IExportFileTextPreparator {

	String prepareText(String text);

}
