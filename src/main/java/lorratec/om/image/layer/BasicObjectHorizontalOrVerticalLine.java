package lorratec.om.image.layer;

import lorratec.util.geometry.ImagePoint;

/**
 * Horizontal or vertical line.
 */
class BasicObjectHorizontalOrVerticalLine extends BasicObjectLine {

    public BasicObjectHorizontalOrVerticalLine() {
        super();
    }
    /**
     * Creates a horizontal or vertical line with the first point given in image coordinates and the second point with initially the same position than the first.
     * @param imagePoint position of the first point
     * @param complexObjectHorizontalOrVerticalLine the complex object that this line belongs to
     */
    public BasicObjectHorizontalOrVerticalLine(ImagePoint imagePoint, ComplexObjectHorizontalOrVerticalLine complexObjectHorizontalOrVerticalLine) {
        // Two distinct point objects are created at the same position, so moving the second point
        // later leaves the first where it was.
        super(new BasicObjectHorizontalOrVerticalPoint(imagePoint, complexObjectHorizontalOrVerticalLine), 
                new BasicObjectHorizontalOrVerticalPoint(imagePoint, complexObjectHorizontalOrVerticalLine), 
                complexObjectHorizontalOrVerticalLine);
    }

    /**
     * Creates horizontal or vertical line.
     * @param firstPoint start point for this line.
     * @param secondPoint end point for this line.
     * @param complexObjectHorizontalOrVerticalLine reference on complex object to use.
     */
    public BasicObjectHorizontalOrVerticalLine(BasicObjectPoint firstPoint, BasicObjectPoint secondPoint, ComplexObjectHorizontalOrVerticalLine complexObjectHorizontalOrVerticalLine) {
        super(firstPoint, secondPoint, complexObjectHorizontalOrVerticalLine);
    }
    
    /**
     * Initialises the parameters of this basic object
     * @return Returns the parameters of this basic object
     */
    protected BasicObjectParams initialiseParams() {
        // Ensures getParams can always cast to the horizontal or vertical line parameters.
        return new BasicObjectHorizontalOrVerticalLineParams();
    }
    
    /**
     * Gives the parameters of this basic object, cast to BasicObjectHorizontalOrVerticalLineParams.
     * @return Returns the parameters of this basic object
     */
    public BasicObjectHorizontalOrVerticalLineParams getParams() {
        return (BasicObjectHorizontalOrVerticalLineParams) super.getParams();
    }    
    
    /**
     * Sets the parameters of this basic object if the given parameters are of type BasicObjectHorizontalOrVerticalLineParams
     * @param basicObjectParams basic object parameters
     */
    public void setParams(BasicObjectParams basicObjectParams) {
        // Parameters of any other type are silently ignored, so the existing parameters are kept
        // and the cast in getParams stays valid.
        if (basicObjectParams instanceof BasicObjectHorizontalOrVerticalLineParams) {
            super.setParams(basicObjectParams);
        }
    }    
}
