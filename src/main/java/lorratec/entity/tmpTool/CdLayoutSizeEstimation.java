package lorratec.entity.tmpTool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.util.DicomUtilities;
import lorratec.util.System_Out_Display;

/**
 * This is the standard implementation of the CD Layout Size Estimation
 */
public class CdLayoutSizeEstimation implements LayoutSizeEstimation, Serializable
{
  
  /**
   * Used with the custom writeObject/readObject below. Changing the field order there breaks
   * reading previously serialized instances.
   */
  static final long serialVersionUID = 19670416L;

  /**
   * Set to <CODE>true</CODE> if the layout requires to export BELs in DICOM
   */
  protected boolean exportInDICOM = false;

  /**
   * Set to <CODE>true</CODE> if the layout requires to export BELs in Lorratec
   */
  protected boolean exportInLorratec = false;

  /**
   * Set to a value other than <CODE>-1</CODE> if the layout has a fixed file size
   */
  protected long fixedFileSize = -1;

  /**
   * Set to <CODE>true</CODE> if the layout requires an export in JPEG
   */
  protected boolean exportInJPEG = false;

  /**
   * Maximum size of exported JPEG files, <CODE>-1</CODE> to use the image size
   */
  protected int maxJPEGSize = 0;

  /**
   * Maximum size of media
   */
  protected long maximumMediumSize = -1;
  

  public void setExportInDICOM(boolean pExportInDICOM)
  {
    exportInDICOM = pExportInDICOM;
  }

  public void setExportInJPEG(boolean pExportInJPEG)
  {
    exportInJPEG = pExportInJPEG;
  }

  public void setExportInLorratec(boolean pExportInLorratec)
  {
    exportInLorratec = pExportInLorratec;
  }

  public void setFixedFileSize(long pFixedFileSize)
  {
    fixedFileSize = pFixedFileSize;
  }

  public void setMaxJPEGSize(int pMaxJPEGSize)
  {
    maxJPEGSize = pMaxJPEGSize;
  }

  public int getMaxJPEGSize()
  {
    return maxJPEGSize;
  }

  public long estimateMediumSize(Vector bels)
  {
    // average size of dicom headers
    int DICOM_HEADER_SIZE = 20000;
    // a JPEG file has also an index in HTML
    int JPEG_CORRESPONDING_HTML_SIZE = 12000;
    // compression ratios for small, medium and big JPEG images
    int JPEG_SMALL_COMP_RATIO = 5;
    int JPEG_MEDIUM_COMP_RATIO = 6;
    int JPEG_BIG_COMP_RATIO = 8;

    // Without a fixed file size no estimate is made, and -1 tells the caller the size is unknown.
    if (fixedFileSize == -1)
    {
      return -1;
    }

    long size = fixedFileSize;

    // Trace text that is built up per element and logged once at the end.
    String sod = "CdayoutSizeEstimation.estimateMedimSize: max size = " + maximumMediumSize + ", fixedFileSize = " + fixedFileSize;
    for (int i = 0; i < bels.size(); i++)
    {
      sod += "\nel = " + i;
      basicElHeader bel = (basicElHeader) bels.elementAt(i);

      ElMM elmm = null;
      if (bel instanceof ElMM)
      {
        elmm = (ElMM) bel;
      }

      El2D el2d = null;
      if (bel instanceof El2D)
      {
        el2d = (El2D) bel;
      }

      // bundles and videos are exported as their saved size, without any modifications
      boolean bundle = false;
      // Bundles and videos skip the pixel-based DICOM and JPEG formulas.
      bundle = (bel instanceof ElBundle) || DicomUtilities.isVideoPhotometricInterpretation(bel);

      if (exportInDICOM && (el2d != null) && !bundle)
      {
        // 2d images
        long sizeOfThisBEL = (el2d.getXSize() * el2d.getYSize()) * el2d.getNbSlices();
        // Two bytes per pixel. For example, 512x512 with 10 slices gives 5,242,880 bytes, plus
        // 200,000 for headers when the real header size is negative.
        sizeOfThisBEL *= 2;

        // A negative stored header size means unknown, so DICOM_HEADER_SIZE per slice is used
        // instead.
        sizeOfThisBEL += (el2d.getDicomHeaderSize() >= 0) ? el2d.getDicomHeaderSize() : (DICOM_HEADER_SIZE * el2d.getNbSlices());

        sod += ", dicomSize = " + sizeOfThisBEL;
        size += sizeOfThisBEL;
      }

      // Added per element on top of any DICOM or JPEG size, for every element type.
      if (exportInLorratec)
      {
        // Lorratec file
        size += bel.getFinalBlobSize();
        sod += ", Lorratec size = " + bel.getFinalBlobSize();
      }

      if (exportInJPEG)
      {
        if ((el2d != null) && !bundle)
        { // 2d images: compute the resulting JPEG size
          // the estimate depends on the maximum JPEG width: small, medium and big
          // images use different compression ratios
          long sizeOfThisBEL = 0; // in bytes
          int maxWidth = maxJPEGSize;

          // -1 means the image's own largest side is used as the width class.
          if (maxWidth == -1)
          {
            maxWidth = Math.max(el2d.getXSize(), el2d.getYSize());
          }

          // The thresholds 128, 600 and 1300 choose the formula. For example, 512x512 with 1 slice
          // falls into the second branch: (10000+262144)/5 = 54428, doubled to 108856, plus 12000
          // for HTML.
          if (maxWidth <= 128)
          {
            sizeOfThisBEL = (el2d.getXSize() * el2d.getYSize() * el2d.getNbSlices()) / JPEG_SMALL_COMP_RATIO;
          }
          else if (maxWidth <= 600)
          {
            sizeOfThisBEL = ((10000 + (el2d.getXSize() * el2d.getYSize())) * el2d.getNbSlices()) / JPEG_SMALL_COMP_RATIO;
          }
          else if (maxWidth < 1300)
          {
            sizeOfThisBEL = ((370000 + (el2d.getXSize() * el2d.getYSize())) * el2d.getNbSlices()) / JPEG_MEDIUM_COMP_RATIO;
          }
          else
          {
            sizeOfThisBEL =
              ((370000 * el2d.getNbSlices()) / JPEG_SMALL_COMP_RATIO + ((1440000 + (el2d.getXSize() * el2d.getYSize()))
                * el2d.getNbSlices())
                / JPEG_BIG_COMP_RATIO);
          }

          // Every JPEG estimate is doubled, in whichever branch it was computed.
          sizeOfThisBEL *= 2;

          sod += ", X,Y,Z = "
            + el2d.getXSize()
            + " = "
            + el2d.getYSize()
            + " = "
            + el2d.getNbSlices()
            + ", JPEG sizes = "
            + sizeOfThisBEL
            + ", html = "
            + (JPEG_CORRESPONDING_HTML_SIZE * el2d.getNbSlices());

          // Each slice also adds an HTML index page.
          size += sizeOfThisBEL + (JPEG_CORRESPONDING_HTML_SIZE * el2d.getNbSlices());
        }
        else if (bundle)
        {
          // bundles and videos: keep the same size
          size += bel.getFinalBlobSize();
          sod += ", Bundle/video size = " + bel.getFinalBlobSize();
        }
      }
    }
    System_Out_Display.addSaveMsg(sod + "\n==>estimated size = " + size);

    return size;
  }

  private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException
  {
    // Field order must match readObject exactly.
    oos.writeBoolean(exportInDICOM);
    oos.writeBoolean(exportInLorratec);
    oos.writeLong(fixedFileSize);
    oos.writeBoolean(exportInJPEG);
    oos.writeInt(maxJPEGSize);
    oos.writeLong(maximumMediumSize);
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    exportInDICOM = ois.readBoolean();
    exportInLorratec = ois.readBoolean();
    fixedFileSize = ois.readLong();
    exportInJPEG = ois.readBoolean();
    maxJPEGSize = ois.readInt();
    maximumMediumSize = ois.readLong();
  }

  public long getMaxMediumSize()
  {
    return maximumMediumSize;
  }

  public void setMaxMediumSize(long pSize) throws IllegalArgumentException
  {
    // Zero is accepted. The -1 default cannot be restored through this setter.
    if (pSize < 0)
    {
      throw new IllegalArgumentException("Medium size must be >=0 (" + pSize + "is not correct)");
    }
    this.maximumMediumSize = pSize;
  }

  public long getFixedFilesSize()
  {
    return fixedFileSize;
  }

}
