/*
 * Abstract factory that a DoseSeries uses to build image doses of one subclass: from a header,
 * from a map, or empty for stream reading.
 */
package lorratec.db.dose.images;

import java.util.Map;

import lorratec.db.dose.DoseDicomHeader;

public abstract class ImageDoseFactory {

    public abstract ImageDose createImageDose(DoseDicomHeader header) throws Exception;

    protected abstract ImageDose createEmptyImageDose();

    public abstract ImageDose createImageDose(Map<String, Object> specificInfo);

}
