/*
 * Holds x, y and z offsets as plain integers, all zero until set; the three-argument constructor
 * goes through the setters. In the shown comparison only the z offset is set, with its sign chosen
 * by the study order.
 */
package lorratec.om.image.anatomicalcomparison.v2;

/**
 * Contains the offsets found by the Anatomical Comparison mechanism.
 * 
 */
public class AnatomicalComparisonOffsets {

    private int x = 0;

    private int y = 0;

    private int z = 0;

    public AnatomicalComparisonOffsets() {
    }


    public AnatomicalComparisonOffsets(int x,  int y, int z) {
        setXOffset(x);
        setYOffset(y);
        setZOffset(z);
    }

    public void setXOffset(int x) {
        this.x = x;
    }

    public int getXOffset() {
        return x;
    }

    public void setYOffset(int y) {
        this.y = y;
    }

    public int getYOffset() {
        return y;
    }

    public void setZOffset(int z) {
        this.z = z;
    }

    public int getZOffset() {
        return z;
    }
    
    /**
     * Negates z in place, e.g. 12 becomes -12; x and y are unchanged.
     */
    public void invertZoffset() {
    	z = z * -1;
    }


    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("offsetX=").append(x).append(" - offsetY=").append(y).append(" - offsetZ=").append(z);
        return sb.toString();
    }
}
