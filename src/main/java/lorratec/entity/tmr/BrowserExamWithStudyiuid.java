/*
 * Variant of the exam row whose key comes from the header's study-UID-based discriminator key,
 * cached once found, with the same patient-key fallback as the base class.
 */
package lorratec.entity.tmr;

import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;

public class BrowserExamWithStudyiuid extends BrowserExam {

    private String keyBasedOnStudyiuid;

    public BrowserExamWithStudyiuid(Patient patient, basicElHeader bel) {
        super(patient, bel);
    }

    @Override public String getKey() {
        // Unlike the base getKey, there is no dummy check, and when neither a header key nor a
        // patient exists the result is null.
        if (keyBasedOnStudyiuid == null && getBasicElHeader() != null && getBasicElHeader() instanceof ElMM) {
            keyBasedOnStudyiuid = ((ElMM) getBasicElHeader()).getStudyDiscriminatorKeyBasedOnStudyiuid();
        }
        if (keyBasedOnStudyiuid == null && getPatient() != null) {
            return BrowserPatient.getKey(getPatient());
        }
        return keyBasedOnStudyiuid;
    }
}
