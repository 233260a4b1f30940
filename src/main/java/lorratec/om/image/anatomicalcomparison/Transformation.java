/*
 * Declares how patient positions and axes are mapped through a transformation, through its
 * rotation part, and through the inverses of both. Each method defaults to returning its argument,
 * so implementations override only what they change and every other method acts as the identity.
 */
package lorratec.om.image.anatomicalcomparison;

import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;

public interface Transformation {
    /**
     * The same object that was passed in is returned.
     */
    default PatientPosition3D applyTransformation(PatientPosition3D patientPosition3D) { return patientPosition3D; }
    
    default PatientPosition3D applyInverseTransformation(PatientPosition3D patientPosition3D) {return patientPosition3D; }
    
    default PatientAxes applyTransformation(PatientAxes patientAxes) { return patientAxes; }
    
    default PatientAxes applyInverseTransformation(PatientAxes patientAxes) { return patientAxes; }
    
    default PatientPosition3D applyRotation(PatientPosition3D patientPosition3D) { return patientPosition3D; }   
    
    default PatientPosition3D applyInverseRotation(PatientPosition3D patientPosition3D) {return patientPosition3D; }
    
    default PatientAxes applyRotation(PatientAxes patientAxes) { return patientAxes; }
    
    default PatientAxes applyInverseRotation(PatientAxes patientAxes) { return patientAxes; }
}
