package telvetro.entity.tmpTool.printtool;

import java.io.File;
import java.util.Vector;

import lorratec.entity.tmpTool.Criteria;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tmpTool.IPrintable;
import lorratec.entity.tmpTool.LayoutFactory;
import lorratec.entity.tmpTool.LayoutLight;
import lorratec.util.LayoutParsingException;
import lorratec.util.properties.PropertiesException;

/**
 * Layout for the print service
 */
public class PrintLayout extends LayoutLight {
    /**
     * Name of the printer to use
     */
    private String printerName;
    
    /**
     * Indicates if copies should be collated
     */
    private boolean areCopiesCollated = true;
    
    /**
     * Package-private, so instances are built through PrintLayoutFactory.
     */
    PrintLayout(String name, String type, File file) {
        super(name, type, file);
    }    

    /**
     * Gives the instance specified by <code>fileName</code>.
     * @param session the current session of print
     * @param fileName the name of the layout to parse
     * @result the instance specified by <code>fileName</code>.
     * @exception LayoutParsingException when a parsing error occurs
     */
    public static PrintLayout getLayout(PrintSession session, String fileName)
        throws LayoutParsingException
    {
        LayoutFactory layoutFactory = PrintLayoutFactory.getLayoutFactory();
        // The session argument is not used; the layout depends only on fileName, resolved through
        // the shared factory.
        return (PrintLayout)layoutFactory.getLayout(fileName);
    }

    /**
     * Gives the printer name
     * @return printerName printer name
     */
    public String getPrinterName()
    {
        return printerName;
    }

    /**
     * Sets the printer name
     * @param printerName printer name
     */
    public void setPrinterName(String printerName) 
    {
        this.printerName = printerName;
    }

    /**
     * Gives true if copies should be collated, false other wise
     * @return areCopiesCollated true if copies should be collated, false other wise
     */
    public boolean getCopiesCollated()
    {
        return areCopiesCollated;
    }

    /**
     * Sets areCopiesCollated
     * @param areCopiesCollated true if copies should be collated, false other wise
     */
    public void setCopiesCollated(boolean areCopiesCollated)
    {
        this.areCopiesCollated = areCopiesCollated;
    }

    /**
     * Holds a MediaSizeName constant name. The factory overwrites this with the PaperSize
     * attribute, which is empty when that attribute is absent.
     */
    private String paperSize = "ISO_A4";

    /**
     * Getter for the paper size. Format of the return String
     * should be the same format used in MediaSize. For example :
     * 	MediaSizeName paperName = MediaSizeName.ISO_A4;
     * 	MediaSize mediaSize = MediaSize.getMediaSizeForName(paperName);
     * @return
     */
    public String getPaperSize() {
        return paperSize;
    }

    /**
     * Setter for the paper size. Format of the String
     * should be the same format used in MediaSize. For example :
     * 	MediaSizeName paperName = MediaSizeName.ISO_A4;
     * 	MediaSize mediaSize = MediaSize.getMediaSizeForName(paperName);
     */
	public void setPaperSize(String paperSize) {
		this.paperSize = paperSize;
	}


	/**
	 * Kept in the order the elements were added, which is the order they appear in the layout
	 * file. The order matters because the first applicable element wins.
	 */
	private Vector layoutElts = new Vector();
    /**
     * Add an ElementLayout in the layout
     * @param layout the element layout to add
     */
    public void addEltPrintLayout(ElementLayout layout)
    {
        layoutElts.addElement(layout);
    }

    /**
     * Returns the first element layout whose scope and criteria accept the object, or null when
     * none applies. Elements marked to be ignored are still returned, so callers must check
     * getIgnoreElement.
     */
    ElementLayout FindElementLayout(IPrintable object)
            throws PropertiesException {
        for (int i = 0; i < layoutElts.size(); i++) {
            ElementLayout elt = (ElementLayout) layoutElts.elementAt(i);
            if (elt.isApplicable(object))
                return elt;
        }
        return null;
    }

    /**
     * Choices for paper chromaticity
     */
    static final int CHROMATICITY_COLOR = 0, 
    	CHROMATICITY_MONOCHROME = 1;

    /**
     * Paper chromicity 
     */
    private int chromaticity = CHROMATICITY_COLOR;

    /**
     * Getter for the paper chromaticity :  
     */
	public int getChromaticity() {
		return chromaticity;
	}

	/**
	 * Setter for the paper chromaticity : 
	 * CHROMATICITY_COLOR or CHROMATICITY_MONOCHROME
	 */
	public void setChromaticity(int chromaticity) {
		this.chromaticity = chromaticity;
	}

	/**
	 * Resolution in dpi
	 */
	private int resolution = 600;
	
	/**
     * Getter for the dpi value
     */
	public int getResolution() {
		return resolution;
	}

	/**
     * Setter for the dpi value
     */
	public void setResolution(int resolution) {
		this.resolution = resolution;
	}
	
	/**
     * true if the resolution is computed automatically, false if the fixed value is used
     */
	private boolean isAutoResolution = true;
	
	/**
     * Getter for the resolution 
     */
	public boolean isAutoResolution() {
		return isAutoResolution;
	}

	/**
     * Setter for the resolution 
     */
	public void setAutoResolution(boolean isAutoResolution) {
		this.isAutoResolution = isAutoResolution;
	}
	
	/**
     * Choices for sides printing
     */
    static final int SIDES_ONE = 0, 
    	SIDES_DUPLEX = 1;
	
	/**
     * Number of pages printing
     */
    private int sides = SIDES_ONE;

    /**
     * Getter for the sides 
     */
	public int getSides() {
		return sides;
	}

	/**
     * Setter for the sides 
     */
	public void setSides(int sides) {
		this.sides = sides;
	}
	

	/**
	 * Printing of frame around picture
	 */
	private boolean printBorders = false;

	/**
	 * Getter for printBorders 
	 */
	public boolean getPrintBorders() {
		return printBorders;
	}

	/**
	 * Setter for printBorders 
	 */
	public void setPrintBorders(boolean printBorders) {
		this.printBorders = printBorders;
	}

	/**
     * Class that retains information about the layout for an element
     */
    static class ElementLayout {
        /**
         * Extra criteria for this object
         */
        private Criteria criteria = new Criteria();

        /**
         * Scope of this element
         */
        private String scope = "";

        /**
         * Choices for the orientation of the report
         */
        static final int ORIENTATION_PORTRAIT = 0, ORIENTATION_LANDSCAPE = 1;

        /**
         * Orientation of the report
         */
        private int orientation = ORIENTATION_PORTRAIT;

        /**
         * States that this element should be ignored
         */
        private boolean ignoreElement = false;

        /**
         * Size of the borders
         */
        private int leftMargin = 0, rightMargin = 0, topMargin = 0, bottomMargin = 0;

        /**
         * Export format of the report
         */
        private ExportFormat exportFormat;

        /**
         * File for the report header
         */
        private File headerFile;

        /**
         * Size of the report header
         */
        private int headerHeight;

        /**
         * File for the report footer
         */
        private File footerFile;

        /**
         * Size of the report footer
         */
        private int footerHeight;

        /**
         * Creates a new object for this scope
         * @param scope the new scope
         */
        ElementLayout(String scope) {
            this.scope = scope;
        }

        /**
         * Gives the criteria
         * @return criteria the criteria of this elementLayout
         */
        public Criteria getCriteria()
        {
            return criteria;
        }

        /**
         * Sets criteria
         * @param criteria the criteria of this elementLayout
         */
        public void setCriteria(Criteria criteria)
        {
            this.criteria = criteria;
        }

        /**
         * Gives the Scope
         * @return scope the scope of this layoutElt
         */
        public String getScope()
        {
            return scope;
        }

        /**
         * Sets scope
         * @param scope the scope of this layoutElt
         */
        public void setScope(String scope)
        {
            this.scope = scope;
        }

        /**
         * Gives bottomMargin
         * @return bottomMargin the bottomMargin
         */
        public int getBottomMargin()
        {
            return bottomMargin;
        }

        /**
         * Sets bottomMargin
         * @param bottomMargin the bottomMargin
         */
        public void setBottomMargin(int bottomMargin)
        {
            this.bottomMargin = bottomMargin;
        }

        /**
         * Gives topMargin
         * @return topMargin the topMargin
         */
        public int getTopMargin()
        {
            return topMargin;
        }

        /**
         * Sets topMargin
         * @param topMargin the topMargin
         */
        public void setTopMargin(int topMargin)
        {
            this.topMargin = topMargin;
        }

        /**
         * Gives rightMargin
         * @return rightMargin the rightMargin
         */
        public int getRightMargin()
        {
            return rightMargin;
        }

        /**
         * Sets rightMargin
         * @param rightMargin the rightMargin
         */
        public void setRightMargin(int rightMargin)
        {
            this.rightMargin = rightMargin;
        }

        /**
         * Gives leftMargin
         * @return leftMargin the leftMargin
         */
        public int getLeftMargin()
        {
            return leftMargin;
        }

        /**
         * Sets leftMargin
         * @param leftMargin the leftMargin
         */
        public void setLeftMargin(int leftMargin)
        {
            this.leftMargin = leftMargin;
        }

        /**
         * Gives orientation
         * @return orientation either ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE
         */
        public int getOrientation()
        {
            return orientation;
        }

        /**
         * Sets orientation
         * @param orientation either ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE
         */
        public void setOrientation(int orientation)
        {
            this.orientation = orientation;
        }

        /**
         * Gives exportFormat
         * @return exportFormat the format in which this report will be exported
         */
        public ExportFormat getExportFormat()
        {
            return exportFormat;
        }

        /**
         * Sets exportFormat
         * @param exportFormat the format in which this report should be exported
         */
        public void setExportFormat(ExportFormat exportFormat)
        {
            this.exportFormat = exportFormat;
        }

        /**
         * Gives footerFile
         * @return footerFile the file of the footer
         */
        public File getFooterFile()
        {
            return footerFile;
        }

        /**
         * Sets footerFile
         * @param footerFile the file of the footer
         */
        public void setFooterFile(File footerFile)
        {
            this.footerFile = footerFile;
        }

        /**
         * Gives footerHeight
         * @return footerHeight the height of the footer
         */
        public int getFooterHeight()
        {
            return footerHeight;
        }

        /**
         * Sets footerHeight
         * @param footerHeight the height of the footer
         */
        public void setFooterHeight(int footerHeight)
        {
            this.footerHeight = footerHeight;
        }

        /**
         * Gives headerFile
         * @return headerFile the file of the header
         */
        public File getHeaderFile()
        {
            return headerFile;
        }

        /**
         * Sets headerFile
         * @param headerFile the file of the header
         */
        public void setHeaderFile(File headerFile)
        {
            this.headerFile = headerFile;
        }

        /**
         * Gives headerHeight
         * @return headerHeight the height of the header
         */
        public int getHeaderHeight()
        {
            return headerHeight;
        }

        /**
         * Sets headerHeight
         * @param headerHeight the height of the header
         */
        public void setHeaderHeight(int headerHeight)
        {
            this.headerHeight = headerHeight;
        }

        /**
         * Returns true if this object is applicable to <code>object</code>, false otherwise
         * @param object the object to research
         * @return true if this object is applicable to <code>object</code>, false otherwise
         */
        public boolean isApplicable(IPrintable object)
                throws PropertiesException {
            // An empty scope matches every category. Otherwise the scope must equal the object's
            // category, ignoring case.
            if (!getScope().equals("")
                    && !getScope().toLowerCase().equals(object.getCategory().toLowerCase()))
                return false;
            // A null criteria imposes no extra condition.
            if (getCriteria() != null && !getCriteria().verify(object))
                return false;
            return true;
        }

        /**
         * Gives ignoreElement
         * @return ignoreElement true if this object should be ignooed
         */
        public boolean getIgnoreElement()
        {
            return ignoreElement;
        }

        /**
         * Sets ignoreElement
         * @param ignoreElement true if this object should be ignooed
         */
        public void setIgnoreElement(boolean ignoreElement)
        {
            this.ignoreElement = ignoreElement;
        }
    }
}
