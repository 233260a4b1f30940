package telvetro.entity.tmpTool.printtool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import lorratec.entity.tmpTool.Criteria;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tmpTool.LayoutFactory;
import lorratec.entity.tmpTool.LayoutLight;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileUtilities;
import lorratec.util.LayoutParsingException;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

/**
 * Class to retrive the print layout objects by file name PrintLayoutFactory -
 * PatternSingleton
 */
public class PrintLayoutFactory extends LayoutFactory {
    /**
     * Lazily created without any synchronization, so two threads making the first call at the same
     * time could each create an instance.
     */
    private static PrintLayoutFactory factorySingleton = null;

    /**
     * ensure only one publiFactory creation
     */
    private PrintLayoutFactory() {
    }

    /**
     * here is the factory method. Creates or Gives unique instance of
     * PrintLayoutFactory
     * 
     * @return unique intance of PrintLayoutFactory
     */
    public static LayoutFactory getLayoutFactory() {
        if (factorySingleton == null) {
            factorySingleton = new PrintLayoutFactory();
        }
        return factorySingleton;
    }

    /**
     * create a new instance of <code>PrintLayout</code> Overrides
     * LayoutFactory.makeLayoutInstance
     * 
     * @param name
     *            name of the layout
     * @param mediaType
     *            media type of the layout
     * @param layoutFile
     *            file of the layout
     * @return the new layout created
     */
    @Override
    protected LayoutLight makeLayoutInstance(String name, String mediaType, File layoutFile) {
        return new PrintLayout(name, mediaType, layoutFile);
    }

    /**
     * Gives a new instance of PrintLayout for a XML file. Overides
     * LayoutFactory.createFromDOMDocument
     */
    @Override
    protected synchronized LayoutLight createFromDOMDocument() throws LayoutParsingException {
        try {
            // Fails with a NullPointerException if the document has no DOCTYPE declaration.
            String docType = xmlUtility.getDocument().getDoctype().getName();
            // Verify that the tag is the correct one
            if (docType.toLowerCase().compareTo("PrintLayout".toLowerCase()) != 0) {
                throw new LayoutParsingException(getPathname(), "Invalid document type : " + docType);
            }
            // The parent reads the common layout data and creates the instance through
            // makeLayoutInstance, so the cast to PrintLayout holds.
            PrintLayout printLayout = (PrintLayout) super.createFromDOMDocument();
            Element root = xmlUtility.getDocumentElement();
            // Collate
            printLayout.setCopiesCollated(!root.getAttribute("SheetCollate").equals("Uncollated"));
            // Resolution
            String res = root.getAttribute("Resolution");
            if (!res.equals("")) {
                // A non-numeric value throws a NumberFormatException, which is not caught here and
                // is not turned into a LayoutParsingException.
                printLayout.setResolution(Integer.valueOf(res));
            }
            // AutoResolution
            printLayout.setAutoResolution(!root.getAttribute("AutoResolution").equals("no"));
            // Chromaticity 
            printLayout.setChromaticity((root.getAttribute("Chromaticity").equals("Monochrome") ?
               PrintLayout.CHROMATICITY_MONOCHROME : PrintLayout.CHROMATICITY_COLOR));
            // Sides
            printLayout.setSides((root.getAttribute("Sides").equals("Duplex") ? 
                    PrintLayout.SIDES_DUPLEX : PrintLayout.SIDES_ONE));               
            // PaperSize
            printLayout.setPaperSize(root.getAttribute("PaperSize"));
            // PrintBorders
            printLayout.setPrintBorders(root.getAttribute("PrintBorders").equals("yes"));            
            createEltLayout(printLayout, root);
            // The printer is resolved after parsing, from printers.lorratec.cfg, so the printer
            // name comes from that file and not from the layout XML.
            String printerName = ComputeLayoutPrinter(printLayout);
            printLayout.setPrinterName(printerName);               
            return printLayout;
        } catch (XmlUtilities.XMLParsingException e) {
            throw new LayoutParsingException(e, e.getFile().getPath(), e.getMessage());
        }
    }

    /**
     * Fills the element layouts of the layout from the EltPrintLayout elements
     * of the XML document
     */
    protected void createEltLayout(PrintLayout printLayout, Element parent)
            throws LayoutParsingException, XmlUtilities.XMLParsingException {
        NodeList zones = parent.getElementsByTagName("EltPrintLayout");
        for (int i = 0; i < zones.getLength(); i++) {
            Element current = (Element) zones.item(i);
            String scope = current.getAttribute("Scope");
            // Each EltPrintLayout becomes one element layout. getElementsByTagName also returns
            // nested elements, in document order.
            PrintLayout.ElementLayout eltLayout = new PrintLayout.ElementLayout(scope);
            Criteria criteria = createCriteria(current);
            eltLayout.setCriteria(criteria);
            try {
                String value;
                eltLayout.setIgnoreElement(current.getAttribute("IgnoreElement").equals("yes"));
                // get margins
                value = current.getAttribute("BottomMargin");
                String topMargin = current.getAttribute("TopMargin");
                String leftMargin = current.getAttribute("LeftMargin");
                String rightMargin = current.getAttribute("RightMargin");
                // A missing margin attribute leaves the default of 0.
                if (!value.equals(""))
                    eltLayout.setBottomMargin(Integer.valueOf(value));
                if (!topMargin.equals(""))
                    eltLayout.setTopMargin(Integer.valueOf(topMargin));
                if (!leftMargin.equals(""))
                    eltLayout.setLeftMargin(Integer.valueOf(leftMargin));
                if (!rightMargin.equals(""))
                    eltLayout.setRightMargin(Integer.valueOf(rightMargin));

                eltLayout.setOrientation(current.getAttribute("Orientation").equals("Landscape") ? PrintLayout.ElementLayout.ORIENTATION_LANDSCAPE
                        : PrintLayout.ElementLayout.ORIENTATION_PORTRAIT);
                // get format
                ExportFormat format = getExportFormat(current, !eltLayout.getIgnoreElement());
                eltLayout.setExportFormat(format);
                // get header
                Element section = xmlUtility.getElement(current, "Header", true);
                if (section != null) {
                    // get header  height
                    value = section.getAttribute("Height");
                    // Once a Header element exists, its Height attribute is required; a missing or
                    // non-numeric value ends in the NumberFormatException handler below.
                    eltLayout.setHeaderHeight(Integer.valueOf(value));
                    // get header  file
                    eltLayout.setHeaderFile(new File(FileUtilities.convertPathToFileSeparator(xmlUtility
                            .getElementCData(section))));
                }
                // get footer
                section = xmlUtility.getElement(current, "Footer", true);
                if (section != null) {
                    // get footer height
                    value = section.getAttribute("Height");
                    eltLayout.setFooterHeight(Integer.valueOf(value));
                    // get footer file
                    eltLayout.setFooterFile(new File(FileUtilities.convertPathToFileSeparator(xmlUtility
                            .getElementCData(section))));
                }
                printLayout.addEltPrintLayout(eltLayout);
            } catch (NumberFormatException ex2) {
                throw new LayoutParsingException("In EltPrintLayout for " + scope + ", invalid number ("
                        + ex2.getMessage() + ")");
            } catch (XmlUtilities.XMLParsingException ex3) {
                throw new LayoutParsingException(ex3.getMessage());
            }
        }
    }

    /**
     *  Computes the printer used for "layout" by browsing printers.lorratec.cfg
     *  
     *  @return the configured printer, the default one or "" if none
     *  @throws LayoutParsingException if the configuration file cannot be loaded
     */
    private String ComputeLayoutPrinter(PrintLayout layout) throws LayoutParsingException
    {
        File cfgFile = new File(thisLorratecApplication.getProperties("localCfgPath"), "printers.lorratec.cfg");
        ConfigurationFile cfg;
        try {
           cfg = new ConfigurationFile(cfgFile);
           // The lookup order is the layout name first, then the "default" key, then an empty
           // string.
           String printerName = cfg.getProperty(layout.getName());
           if(printerName!=null)
              return printerName;
           
           // take default printer
           printerName = cfg.getProperty("default");
           if(printerName==null)
              return "";
           else
              return printerName;
        }
        catch (FileNotFoundException e) {
            System_Out_Display.addSaveMsg("File not found "+ cfgFile.getAbsolutePath());
        }
        catch (IOException e) {
            throw new LayoutParsingException("Error while loading printer configuration file : " + e.toString());
        }   
        return "";
    }
}
