package lorratec.util.enums;

import lorratec.util.geometry.PatientPosition3D;

/**
 * Standard orientations given as row (x) and column (y) direction cosines, in the same six-value
 * layout as a DICOM orientation tag.
 */
public enum ImageOrientation {
    
    /**
     * Axial: rows run along +x and columns along +y.
     */
    AXIAL       ( 1, 0, 0  ,  0, 1, 0  ),
    /**
     * Coronal: columns run along -z, so the image top is toward the head.
     */
    CORONAL     ( 1, 0, 0  ,  0, 0,-1  ),
    SAGITTAL    ( 0, 1, 0  ,  0, 0,-1  );
    
    private final PatientPosition3D orientationX, orientationY;
    
    ImageOrientation(float xx, float yx, float zx, float xy, float yy, float zy){
        this.orientationX = new PatientPosition3D(xx, yx, zx);
        this.orientationY = new PatientPosition3D(xy, yy, zy);
    }
    
    /** Check if enum ImageOrientation matches with orientation tag of DicomImage
        ImageOrientation matches with orientationToTest if the sum of the two angles between the two orientations is smaller than threshold
        @param orientationToTest orientation tag of a DicomImage
        @return true if the sum of the two angles between the two orientations is smaller than threshold */
    public boolean matches(final float[] orientationToTest){
        boolean result = false;
        if (orientationToTest!=null && orientationToTest.length==6){
            // Compute the angle between the first orientations (x vector) and the first three values of orientationToTest (x times of vector)
            final double angleX = this.orientationX.computeAngleInDegree(new PatientPosition3D(orientationToTest[0],orientationToTest[1],orientationToTest[2]));
            // Compute the angle between the second orientations (y vector) and the last three values of orientationToTest (y times of vector)
            final double angleY = this.orientationY.computeAngleInDegree(new PatientPosition3D(orientationToTest[3],orientationToTest[4],orientationToTest[5]));
            // If the sum of the two angles is smaller than threshold -> true
            final double threshold = 15; // Allows to get orientations of axial, sagittal, coronal and the tilted orientations
            // The angles are summed, not checked one by one: for example 10 degrees on x plus 6
            // degrees on y gives 16 and fails. Arrays that are null or not exactly six long never
            // match.
            result = (Math.abs(angleX)+Math.abs(angleY))<threshold;
        }
        return result;
    }
}
