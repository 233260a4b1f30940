/*
 * Supplies what a print job needs: a page count, a job name, a reference frame, and drawing of a
 * numbered page into a Graphics at a location, page size and magnifying factor.
 */
package lorratec.om.image;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;

public interface IImageWindowPrintProvider {

    public void printInGraphics(
            Graphics g,
            int pageNumber,
            Dimension pageSize,
            Point locationInPage,
            float magnifyingFactor);


    public int getNumberOfPages();


    public String getJobName();


    public java.awt.Frame getReferenceFrame();

}
