/*
 * Builds CTImageDose objects in three ways: from a DICOM header, empty for stream reading, or from
 * a key/value map.
 */
package lorratec.db.dose.images;

import java.util.Map;

import lorratec.db.dose.DoseDicomHeader;
import lorratec.util.System_Out_Display;

public class CTImageDoseFactory extends ImageDoseFactory {

    /**
     * The unsupported-modality error is logged here and then rethrown, so it is recorded even if a
     * caller handles it silently.
     */
    public ImageDose createImageDose(DoseDicomHeader header) throws SeriesDoseFactory.UnsupportedModalityTypeException {
        try {
            return new CTImageDose(header);
        }
        catch (SeriesDoseFactory.UnsupportedModalityTypeException umte) {
            System_Out_Display.addSaveError(umte);
            throw umte;
        }
    }

    @Override
    protected ImageDose createEmptyImageDose() {
        return new CTImageDose();
    }

    @Override
    public ImageDose createImageDose(Map<String, Object> specificInfo) {
        return new CTImageDose(specificInfo);
    }

}
