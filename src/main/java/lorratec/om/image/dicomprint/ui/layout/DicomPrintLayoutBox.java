/*
 * Holds a span of grid cells as two row-major cell indices, the upper-left and the lower-right
 * cell.
 */
package lorratec.om.image.dicomprint.ui.layout;

public class DicomPrintLayoutBox
{
    private int upperLeft = -1;
    private int lowerRight = -1;

    public DicomPrintLayoutBox( int upperLeft, int lowerRight )
    {
        this.upperLeft = upperLeft;
        this.lowerRight = lowerRight;
    }

    public DicomPrintLayoutBox copy()
    {
        return new DicomPrintLayoutBox( upperLeft, lowerRight );
    }

    @Override
    public String toString()
    {
        // A single-cell box prints one index, such as "4", and a span prints as "2-7".
        if ( upperLeft == lowerRight )
        {
            return "" + upperLeft;
        }
        else
        {
            return upperLeft + "-" + lowerRight;
        }
    }

    public int getUpperLeft()
    {
        return upperLeft;
    }

    public int getLowerRight()
    {
        return lowerRight;
    }
}
