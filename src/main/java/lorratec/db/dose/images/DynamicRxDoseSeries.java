/*
 * An Rx series that accepts a single image dose from headers. Once any dose is present,
 * addImageDose(header) skips every further header.
 */
package lorratec.db.dose.images;

public class DynamicRxDoseSeries extends RxDoseSeries {

    // 		-- SERIAL --
    static final long serialVersionUID = 6721767125L;
    static final String SERIAL_TAG_NAME = RxDoseSeries.class.getName();

    /**
     * Only addImageDose(header) checks this. addImageDose(ImageDose) can still add more.
     */
    @Override
    protected boolean isFull() {
        return !isEmpty();
    }
}
