/*
 * Prints pages supplied by an IImageWindowPrintProvider through the Java print API and reports
 * progress on a shared ProgressModel shown in a glass pane. print opens the printer dialog, can
 * force portrait or landscape on the default page, sizes the progress range to twice the page
 * count and runs the job. The inner Printable adapter renders one page per call and keeps state
 * between calls. The first call for a page index draws only a rectangle, and a repeated call for
 * the same index renders the provider's content. The glass pane reference is cleared once a job
 * ends.
 */
package lorratec.om.image;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import lorratec.awt.ProgressGlassPane;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;

public class LorratecPrintJob 
{
    private ProgressGlassPane progress;
	private ProgressModel progressModel;

    public LorratecPrintJob(ProgressGlassPane progress, ProgressModel progressModel)
    {
        this.progress = progress;
        this.progressModel = progressModel;
    }
    
    public class Print14PrinterAdapter implements Printable 
    {
        IImageWindowPrintProvider printProvider = null;
        /**
         * Starts at -1 so that the first call for page 0 is never taken as a repeat.
         */
        int lastPrintedPage = -1;
        
        Print14PrinterAdapter( IImageWindowPrintProvider printProvider ) 
        {
            this.printProvider = printProvider;
        }
        public int print( Graphics graphics, PageFormat pageFormat, int pageIndex ){
            // A 15-point margin on every side: for a 595 by 842 point page, the imageable area
            // becomes 565 by 812 starting at (15,15).
            final int _img_border = 15;
            Paper paper = new Paper();
            paper.setImageableArea( _img_border, _img_border, 
            		            pageFormat.getWidth()-2*_img_border, 
            		            pageFormat.getHeight()-2*_img_border );
            paper.setSize( pageFormat.getWidth(), pageFormat.getHeight() );
            pageFormat.setPaper( paper );

            // Paper coordinates are portrait, so in landscape the clip swaps x with y and width
            // with height.
            if( pageFormat.getOrientation() == PageFormat.PORTRAIT )
                graphics.setClip( (int)paper.getImageableX(), (int)paper.getImageableY(), 
                		          (int)paper.getImageableWidth(), (int)paper.getImageableHeight() );
            else
                graphics.setClip( (int)paper.getImageableY(), (int)paper.getImageableX(), 
                		          (int)paper.getImageableHeight(), (int)paper.getImageableWidth() );
                
             int lastPrintablePageIndex = printProvider.getNumberOfPages();    
            // pageIndex is zero-based: with 3 pages, indexes 0 to 2 print and index 3 ends the
            // job.
            if (pageIndex > lastPrintablePageIndex-1) {
                // no more pages were available .. so we are done printing
                return NO_SUCH_PAGE;                    
            }
            
            // Answering NO_SUCH_PAGE is how a cancel from the progress model stops the print
            // system from asking for more pages.
            if (progressModel.isCanceled()) {
                // the user canceled the print job
                System_Out_Display.addSaveMsg("User canceled the print job");
                return NO_SUCH_PAGE;                    
            }
            
            // A call repeating the previous index is the one that renders real content.
            boolean secondPrint = lastPrintedPage==pageIndex;            
            lastPrintedPage = pageIndex;
            
            // Each page moves progress in two steps: page index 2 sets 4 on its first call and 5
            // on its repeat, within the maximum of twice the page count.
            if (secondPrint)
            progressModel.setValue(pageIndex*2+1);
            else
                progressModel.setValue(pageIndex*2);
                
            // The message shows the zero-based index over the page count.
            progressModel.setMessage( StringUtilities.formatMessage(Language.translate("Printing page {0}/{1}"), new Object[]{pageIndex,lastPrintablePageIndex} ) );
            
            Graphics2D g2 = (Graphics2D)graphics;
        
            
            Point startPoint = new Point((int)pageFormat.getImageableX(),(int) pageFormat.getImageableY());
            Dimension dim = new Dimension((int)pageFormat.getImageableWidth(),(int)pageFormat.getImageableHeight());			
            graphics.translate(startPoint.x,startPoint.y);		
            // Falls back to 300 when the property is missing or not a number, and values above 600
            // are capped at 600.
            int resolution = 300;
            
            try {
                resolution = Math.min(600,thisLorratecApplication.getIntProperty("lorratecPrintResolution"));
            }
            catch (LorratecProperties.PropertyNumberFormatException e) 
            {
                System_Out_Display.addSaveError("Property " + e.getProperty() + 
                        " is not a number: " + e.getValue());
            }
            catch (LorratecProperties.NoSuchPropertyException e) {
                ; // nothing to do
            }
            
            // Printer space has 72 units per inch, so at 300 dpi the factor is 0.24 and one unit
            // after scaling is one dot at the chosen resolution.
            double factor = 72d/resolution; 
            g2.scale(factor,factor);
            
            if (secondPrint) 
            {
                // Page size is given in scaled units: a 565-point width becomes 565/0.24, about
                // 2354 units, and the zoom passed is 1/factor, about 4.17.
                printProvider.printInGraphics(graphics, pageIndex, new Dimension((int)(dim.getWidth()/factor),(int)(dim.getHeight()/factor)), new Point(0,0),(float)(1/factor));	
                
                // Undoes the scale, then the translate, in reverse order of how they were applied.
                g2.scale(1/factor,1/factor);
                graphics.translate(-startPoint.x,-startPoint.y);
            }
            else
            {
                // On the first call for an index, only a rectangle of the imageable size is drawn,
                // in the scaled coordinates, without page content.
                graphics.drawRect(0,0,dim.width,dim.height);
            }
            
            return PAGE_EXISTS;  
        }
    }
    
    
    /**
     * Returns false only when the user dismisses the print dialog. Otherwise it returns true, even
     * after a PrinterException, which is logged.
     */
    public boolean print(IImageWindowPrintProvider printProvider, Boolean portrait)
    {
        PrinterJob printJob = PrinterJob.getPrinterJob();
        PageFormat pg = null;
        if (printJob.printDialog()) 
        {
            // With a null orientation, no page format is passed, so the job uses its own default.
            if (portrait != null) 
            {
                pg = printJob.defaultPage();
                if (portrait.booleanValue()) 
                {
                    pg.setOrientation( PageFormat.PORTRAIT);
                }
                else
                {
                    pg.setOrientation( PageFormat.LANDSCAPE);
                }
            }
            if (pg == null)
                printJob.setPrintable( new Print14PrinterAdapter(printProvider));
            else
                printJob.setPrintable( new Print14PrinterAdapter(printProvider),pg);
            
            int numberOfPages = printProvider.getNumberOfPages();
            // Twice the page count because each page advances progress in two steps.
            progressModel.setMaximum( numberOfPages*2);
            progressModel.setMinimum(0);
            progress.setProgressModel(progressModel);
            
            try 
            {
                progressModel.setMessage(Language.translate("Preparing print job"));
                printJob.print();
            } 
            catch ( PrinterException pe ) 
            {
                System_Out_Display.addSaveError( pe, "Error printing: " + pe );
                return true;
            }
            finally
            {
                // The finally block runs on success, on a printer error and on a cancel alike.
                progressModel.setValue(numberOfPages);
                progressModel.setMessage(Language.translate("Paper Print succeeded"));
                progressModel.stop();
                progress.stop();
                progress = null;
            }
            return true; 
        } 
        else
            return false;
    }
}
