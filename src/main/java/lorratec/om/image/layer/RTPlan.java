/*
 * Loads an RT plan's beams from its DICOM header into a list model, which is shown through a JList
 * sharing that model. initPlan takes its name from the header, adds up the beam counts of every
 * fraction group, and requires the beam sequence to hold exactly that many items. It then builds
 * one RTBeam per item, in order, while reporting progress to the viewer. The viewer's info line
 * and progress are cleared in a finally block however the method exits.
 */
package lorratec.om.image.layer;

import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomHeader;
import lorratec.util.Language;

public class RTPlan
        extends StudyLayerText {
    private DefaultListModel myBeams = new DefaultListModel();
    /**
     * The list shares the model, so beams added by initPlan appear in it without any further call.
     */
    private JList myBeamsList = new JList(myBeams);
    public RTPlan(StudyLayerList ll, String name) {
        super(ll, name);
        setType(StudyLayer.LayerType.RTPLAN);
    }

    public boolean initPlan(ImageSliceViewer isv) {
        setType(StudyLayer.LayerType.RTPLAN);
        setStatus(2);
        try {
            if (isv != null) {
                isv.setInfoLine(Language.translate("Initialising plans"),
                                2);
            }
            dicomHeader dh = getDicomHeader();
            // A missing header counts as success and leaves the plan with no beams.
            if (dh == null) {
                return true;
            }
            extractInfoFromHeader(dh);
            // (300A,0002) RT Plan Label
            setName( (String) dicomHeader.getTlvValue(
                    805961730, dh));
            initPrivateStudyLayerCommentsFromHeader(getDicomHeader());
            //beams
            // (300A,0070) Fraction Group Sequence
            Vector v = (Vector) dicomHeader.getTlvValue(805961840,
                    dh);
            // Failure here comes after the name and comments have already been set from the
            // header.
            if (v == null || v.isEmpty()) {
                return false;
            }
            int numberOfBeams = 0;
            // For example, groups of 3 and 2 beams give 5, and the beam sequence must then hold
            // exactly 5 items.
            for (int i = 0; i < v.size(); i++) {
                // (300A,0080) Number of Beams
                numberOfBeams += ( (Integer) dicomHeader.getTlvValue(
                        805961856, (Vector) v.elementAt(i))).
                        intValue();
            }
            // (300A,00B0) Beam Sequence
            Vector beams = (Vector) dicomHeader.getTlvValue(805961904, dh);
            if (beams == null ||
                    beams.isEmpty() || beams.size() != numberOfBeams) {
                return false;
            }
            for (int i = 0; i < numberOfBeams; i++) {
                if (isv != null) {
                    // Progress counts the beams already built; beam 2 of 5 reports 40.
                    isv.setProgressState( (int) (100f * ( (float) i / numberOfBeams)),
                                         2);
                }
                RTBeam beam = new RTBeam(this, isv);
                beam.initFromHeader( (Vector) (beams.elementAt(i)));
                myBeams.addElement(beam);
            }
            return true;
        }
        finally {
            // Runs on every return path and on exceptions, so the viewer's status is always reset.
            if (isv != null) {
                isv.setInfoLine("");
                isv.setProgressState(0,2);
            }
        }
    }

    public DefaultListModel getBeams() {
        return myBeams;
    }

    public JList getBeamList() {
        return myBeamsList;
    }

    protected void saveAsDicom(SaveStudyLayerInformation ssli) {
    }

    public boolean isEmpty() {
        return false;
    }
}
