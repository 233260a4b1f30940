package telvetro.entity.tmpTool.cdtool;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.net.URL;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.RequestingUserName;

import lorratec.entity.tmpTool.PublisherException;
import lorratec.generic.thisLorratecApplication;
import lorratec.sun.PageableDoc;
import lorratec.util.FileUtilities;
import lorratec.util.Print;
import lorratec.util.System_Out_Display;
import lorratec.util.Unit;

/**
 * Here is the class responsible for printing the summary on a printer
 * The user has the choice to specify it in the configuration
 */
public class SummaryPrint implements Printable {
    CdSession session;

    public SummaryPrint(CdSession session) {
        this.session = session;
    }

    /**
     * prints a summary page from HTML file using society config printer (if specified) or default printer.
     * @throw PublisherException no printer or cannot create document...
     */
    public void printSummary() throws PublisherException {
        try {
            PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
            attrs.add(new JobName(session.getName(), null));
            attrs.add(new RequestingUserName(thisLorratecApplication.getName(), null));
            DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
            PrintService prnSrv = null;
            PrintService prnList[] = PrintServiceLookup.lookupPrintServices(flavor, null);
            String printerName = thisLorratecApplication.getProperties("summaryPrinter");
            // An empty summaryPrinter property means no printer is configured, so the first
            // service returned by the lookup is used instead; a non-empty name must match a
            // service name, ignoring case.
            if (!printerName.equals("")) {
                // The loop stops at the first service whose name matches, so when several services
                // share a name the earliest one in the lookup order wins.
                for (int i = 0; i < prnList.length && prnSrv == null; i++) {
                    if (prnList[i].getName().equalsIgnoreCase(printerName)) {
                        prnSrv = prnList[i];
                        System_Out_Display.addSaveMsg("Selected printer2 : " + prnSrv.getName());
                    }
                }
            } else if (prnList.length != 0) {
                prnSrv = prnList[0];
                System_Out_Display.addSaveMsg("Selected default printer : " + prnSrv.getName());
            }

            // A null service here has two causes: a configured name matched nothing, or no service
            // supports the PRINTABLE flavor at all. The available names are logged only in the
            // first case, to help correct the configuration.
            if (prnSrv == null) {
                if (!printerName.equals("")) {
                    for (int i = 0; i < prnList.length && prnSrv == null; i++) {
                        System_Out_Display.addSaveMsg("Available printer : " + prnList[i].getName());
                    }
                    throw new PublisherException("Invalid printer name '" + printerName + ".");
                } else {
                    throw new PublisherException("No print service found");
                }
            }

            DocPrintJob pj = prnSrv.createPrintJob();
            Printable myPrintable = this;
            Book bk = new Book();
            PageFormat format = new PageFormat();
            Paper paper = format.getPaper();
            format.setOrientation(PageFormat.PORTRAIT);
            MediaSizeName paperName = MediaSizeName.ISO_A4;
            MediaSize mediaSize = MediaSize.getMediaSizeForName(paperName);
            // A4 size in points (72 points per inch)
            paper.setSize(mediaSize.getX(MediaSize.INCH) * 72.0F, mediaSize.getY(MediaSize.INCH)
                    * 72.0F);
            // Sets a 10 mm margin on every side, converted to points. For A4 (about 595 x 842 pt)
            // each margin is about 28.35 pt, so the imageable area is about 538 x 785 pt.
            paper.setImageableArea(Unit.mmToInch(10.0) * 72.0, Unit.mmToInch(10.0) * 72.0,
                    paper.getWidth() - Unit.mmToInch(10.0) * 72.0 - Unit.mmToInch(10.0)
                            * 72.0, paper.getHeight() - Unit.mmToInch(10.0) * 72.0
                            - Unit.mmToInch(10.0) * 72.0);
            // setPaper must come after the size and imageable area are set, because the format
            // keeps the values it is given at this call.
            format.setPaper(paper);

            // The book holds exactly one page, so the job asks print for page index 0 only.
            bk.append(myPrintable, format, 1);
            Doc doc = new PageableDoc(bk);
            pj.print(doc, attrs);
        } // try
        catch (PublisherException sye) {
            throw sye;
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "CDSession.printSummary: unexpected exception " + t);
            throw new PublisherException(t, "CDSession.PrintSummary", "PrintException " + t);
        }
    } // printSummary


    /**
     * Called to print HTML code on printer
     * first of all, estimate HTML size from HTML structure and not real result...
     */
    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // Only indexes above 1 are refused, so a caller asking for index 1 would get the summary
        // printed again as a second page.
        if (pageIndex > 1) {
            return NO_SUCH_PAGE;
        }
        try {
            // get HTML code
            File fileTemp = new File(session.getGenerationDirectory(), session.getLayout().getPrintSummaryFile()
                    .getDestinationFile());
            String html = FileUtilities.getTextLorratecDefaultEncoding(fileTemp);

            /*
             * estimate a size for the part of the class attribute (could be only an estimation because for
             * example a TD cell could be shorter than real object size
             */
            Dimension size = new Dimension((int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
            // Moves the origin to the corner of the imageable area so that the HTML is drawn
            // inside the margins. The translation is undone after drawing because the Graphics may
            // be reused.
            g.translate((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY());

            // The file's parent directory becomes the base URL, so relative links in the HTML,
            // such as images, resolve next to the summary file.
            URL base = new URL("file://localhost/" + fileTemp.getParent() + File.separator);
            lorratec.util.Print.printHtml(g, size, html, base);
            g.translate((int) -pageFormat.getImageableX(), (int) -pageFormat.getImageableY());
        } catch (Throwable t1) {
            // cannot throw any other exception...
            throw new PrinterException("CDSession.Print: unexpected exception " + t1);
        }
        return Printable.PAGE_EXISTS;
    } // print

} // class SummaryPrint
