/*
 * Defines the CT dose table's 21 translated column names and passes them to the shared dose table
 * base, which then reports exactly these columns.
 */
package lorratec.entity.tmr.dose.model.table;

import lorratec.util.Language;

public class CTDosesTableModel extends DoseInformationTableModel
{
    /**
     * Translated once, when the class is first loaded, so later language changes do not update
     * these headers. Row vectors are read column by column in this order, so zero-based position
     * 16 is CTDIVol.
     */
    private static final String[] COLUMN_NAMES =
    {
            Language.translate("Patient name"),
            Language.translate("Acquisition date"),
            Language.translate("Sex"),
            Language.translate("Age"),
            Language.translate("Person weight"),
            Language.translate("Person height"),
            Language.translate("Study description"),
            Language.translate("Series description"),
            Language.translate("kVp"),
            Language.translate("Min mAs"),
            Language.translate("Max mAs"),
            Language.translate("Avg mAs"),
            Language.translate("Std Dev mAs"),
            Language.translate("Number of images"),
            Language.translate("Exposure Modulation Type"),
            Language.translate("Scan length"),
            Language.translate("CTDIVol"),
            Language.translate("DLP"),
            Language.translate("Exposed area"),
            Language.translate("Performing physician"),
            Language.translate("Room")
    };

    public CTDosesTableModel()
    {
        super(COLUMN_NAMES);
    }
}
