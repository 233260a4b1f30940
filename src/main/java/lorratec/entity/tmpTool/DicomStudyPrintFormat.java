package lorratec.entity.tmpTool;

import java.awt.Dimension;
import java.io.File;
import java.util.Vector;

import lorratec.util.LayoutParsingException;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.PropertiesException;

/**
 * This class store the print options for a CD layout.
 */
public class DicomStudyPrintFormat extends ExportFormat
{

  /**
   * Width of the display matrix (default is <CODE>4</CODE>).
   */
  private int width = 4;

  /**
   * Height of the display matrix (default is <CODE>5</CODE>).
   */
  private int height = 5;

  /**
   * Maximum number of images displayed on a page (default is <CODE>0</CODE>).
   */
  private int maxNbOfImagesPerPage = 0;

  /**
   * boolean to know if the text has to be displayed on the image.
   */
  private boolean displayText = false;

  /**
   * Space between images.
   */
  private double spacing = 5;

  /**
   * The name of the extra information file to add to the resulting layout,
   * <CODE>null</CODE> if no extra information should be added.
   */
  private File infoFile = null;

  /**
   * The height of the extra information.
   */
  private double infoHeight = 0;

  /**
   * The width of the extra information.
   */
  private double infoWidth = 0;

  /**
   * Set to <CODE>true</CODE> if borders have to be drawn around images.
   */
  private boolean printBorders = false;

  /**
   * At the top of the page.
   */
  public static final int INFO_POSITION_TOP = 0;

  /**
   * At the bottom of the page.
   */
  public static final int INFO_POSITION_BOTTOM = 1;

  /**
   * On the left side of the page.
   */
  public static final int INFO_POSITION_LEFT = 2;

  /**
   * On the right side of the page.
   */
  public static final int INFO_POSITION_RIGHT = 3;

  /**
   * Where the extra information will be placed.
   */
  private int infoPosition = INFO_POSITION_BOTTOM;

  /**
   * Constructor.
   */
  public DicomStudyPrintFormat(Vector params) throws LayoutParsingException
  {
    // The parameters are applied during construction, so a bad parameter aborts creating the
    // format.
    super();

    setParams(params);
  }

  public void setPropertyValue(String id, Object val) throws PropertiesException
  {
    try
    {
    // Keys are compared exactly, in lower case. Values arrive as strings and are parsed per key. A
    // non-String value throws ClassCastException, which is not caught here.
    switch (id)
    {
      case "maximagesperpage":
        // get the maximum number of images per page
        maxNbOfImagesPerPage = Integer.valueOf((String) val).intValue();
        break;
      case "width":
        // get the width
        width = Integer.valueOf((String) val).intValue();
        break;
      case "height":
        // get the height
        height = Integer.valueOf((String) val).intValue();
        break;
      case "displaytext":
        // get the "displayText" boolean
        displayText = "true".equals(val);
        break;
      case "infofile":
        // get the name of the extra info file
        this.setInfoFile("".equals(val)?null:LayoutLight.getLayoutDefaultPath((String) val));
        break;
      case "infoheight":
        // get the height of extra info
        setInfoHeight(new Double((String) val).intValue());
        break;
      case "infowidth":
        // get the width of extra info
        setInfoWidth(new Double((String) val).intValue());
        break;
      case "infoposition":
        // get the position of extra info
        if ("Top".equals(val))
          setInfoPosition(INFO_POSITION_TOP);
        else if ("Left".equals(val))
          setInfoPosition(INFO_POSITION_LEFT);
        else if ("Right".equals(val))
          setInfoPosition(INFO_POSITION_RIGHT);
        else
          setInfoPosition(INFO_POSITION_BOTTOM);
        break;
      case "spacing":
        // get the spacing between images
        setSpacing(new Double((String) val).intValue());
        break;
      case "printborders":
        // get the "printBorders" boolean
        setPrintBorders("yes".equals(val));
        break;
      default:
        // if property is unknown
        throw new PropertiesException(this, id);
    }
    }
    catch (NumberFormatException e)
    {
      // report the error
      System_Out_Display.addSaveError("DicomStudyPrintFormat.setPropertyValue : invalid property value " + val + " for " + id);
      
      throw new PropertiesException(this, id);
    }
  }

  /**
   * @return Returns the height.
   */
  private int getHeight()
  {
    return height;
  }

  /**
   * @param height The height to set.
   */
  public void setHeight(int height)
  {
    this.height = height;
  }

  /**
   * @return Returns the width.
   */
  private int getWidth()
  {
    return width;
  }

  /**
   * @param width The width to set.
   */
  public void setWidth(int width)
  {
    this.width = width;
  }

  public Dimension getDisplayMatrix()
  {
    // The matrix is columns by rows, with a default of 4 by 5.
    return new Dimension(getWidth(), getHeight());
  }

  /**
   * @return Returns the displayText.
   */
  public boolean getDisplayText()
  {
    return displayText;
  }

  /**
   * @param displayText The displayText to set.
   */
  public void setDisplayText(boolean displayText)
  {
    this.displayText = displayText;
  }

  /**
   * @return Returns the maxNbOfImagesPerPage.
   */
  public int getMaxNbOfImagesPerPage()
  {
    return maxNbOfImagesPerPage;
  }

  /**
   * @param maxNbOfImagesPerPage The maxNbOfImagesPerPage to set.
   */
  public void setMaxNbOfImagesPerPage(int maxNbOfImagesPerPage)
  {
    this.maxNbOfImagesPerPage = maxNbOfImagesPerPage;
  }

  /**
   * @return Returns the infoFile.
   */
  public File getInfoFile()
  {
    return infoFile;
  }

  /**
   * @param infoFile The infoFile to set.
   */
  private void setInfoFile(File infoFile)
  {
    this.infoFile = infoFile;
  }

  /**
   * @return Returns the infoHeight.
   */
  public double getInfoHeight()
  {
    return infoHeight;
  }

  /**
   * @param infoHeight The infoHeight to set.
   */
  private void setInfoHeight(double infoHeight)
  {
    this.infoHeight = infoHeight;
  }

  /**
   * @return Returns the infoPosition.
   */
  public int getInfoPosition()
  {
    return infoPosition;
  }

  /**
   * @param infoPosition The infoPosition to set.
   */
  private void setInfoPosition(int infoPosition)
  {
    this.infoPosition = infoPosition;
  }

  /**
   * @return Returns the infoWidth.
   */
  public double getInfoWidth()
  {
    return infoWidth;
  }

  /**
   * @param infoWidth The infoWidth to set.
   */
  private void setInfoWidth(double infoWidth)
  {
    this.infoWidth = infoWidth;
  }

  /**
   * @return Returns the spacing.
   */
  public double getSpacing()
  {
    return spacing;
  }

  /**
   * @param spacing The spacing to set.
   */
  private void setSpacing(double spacing)
  {
    this.spacing = spacing;
  }

  /**
   * @return Returns the printBorders.
   */
  public boolean getPrintBorders()
  {
    return printBorders;
  }

  /**
   * @param printBorders The printBorders to set.
   */
  private void setPrintBorders(boolean printBorders)
  {
    this.printBorders = printBorders;
  }
  
  
}
