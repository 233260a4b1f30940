/*
 * Collects the settings for writing an image out: a target given as a file name or an output
 * stream, a format string, a quality value and an optional resolution with its unit. It is a plain
 * holder whose setters store values as given with no checks, so callers must pass one of the
 * FORMAT_ constants and a quality the encoder accepts.
 */
package lorratec.om.image;

import java.awt.Dimension;
import java.io.OutputStream;

public class ImageExportParam  {
    /** format de type image JPG */
    public static final String FORMAT_JPG = "JPG";
    /** format de type image BMP */
    public static final String FORMAT_BMP = "BMP";
    /** format de type image PNG */
    public static final String FORMAT_PNG = "PNG";
    public static final int MAX_JPG_WIDTH = 65535;
    public static final int MAX_JPG_HEIGHT = 65535;
    
    public enum ResolutionUnit {
        None, PixelPerCentimer, PixelPerInch
    }
    
    private String filename = null;
    private OutputStream outputStream = null;
    private String format = FORMAT_JPG;
    /**
     * Default quality used when setQuality is never called; the value is stored as is, with no
     * clamping.
     */
    private float quality = 0.75f;
    /**
     * Null until setResolution is called; its meaning depends on resolutionUnit, which defaults to
     * None.
     */
    private Dimension resolution = null;
    private ResolutionUnit resolutionUnit = ResolutionUnit.None;

    public float getQuality() {
        return quality;
    }

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public String getFileName() {
        return filename;
    }

    public String getFormat() {
        return format;
    }

    public void setFileName(String filename) {
        this.filename = filename;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Dimension getResolution() {
        return resolution;
    }

    public void setResolution(Dimension resolution) {
        this.resolution = resolution;
    }

    public ResolutionUnit getResolutionUnit() {
        return resolutionUnit;
    }
    
    public void setResolutionUnit(ResolutionUnit resolutionUnit) {
        this.resolutionUnit = resolutionUnit;
    }

    /** Getter for property outputStream.
     * @return Value of property outputStream.
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /** Setter for property outputStream.
     * @param outputStream New value of property outputStream.
     */
    public void setOutputStream(OutputStream outputStream) {
        // Only the reference is stored; this class neither opens nor closes the stream.
        this.outputStream = outputStream;
    }
    
}
