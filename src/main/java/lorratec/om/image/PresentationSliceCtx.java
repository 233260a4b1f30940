/*
 * Holds the per-slice rendering and export options: windowing, downsampling, slope and shift,
 * auto-contrast bounds, 8-bit conversion and private-tag suppression. Callers read them through
 * plain getters and setters with no logic between the fields.
 */
package lorratec.om.image;

public class PresentationSliceCtx {

    boolean centerAndWidth = false;
    /**
     * Window width and center are plain numbers, kept alongside the separate centerAndWidth flag.
     */
    int widthWindow = 0;
    int centerWindow = 0;
    int downsample = 0;
    boolean optimizeContrast = false;
    boolean slopeAndShift = false;
    /**
     * The defaults are a slope of 1 and a shift of 0, stored apart from the slopeAndShift flag.
     */
    float slope = 1.0f;
    int shift = 0;
    /**
     * -1 is the initial value for both auto-contrast bounds.
     */
    int autoContrastUp = -1;
    int autoContrastDown = -1;
    boolean unifySlope = false;
    boolean supressPrivateTags = false;
    boolean convertTo8bits = false;
    /**
     * A Boolean rather than a boolean, so null can stand for "not set", distinct from an explicit
     * true or false.
     */
    Boolean forceNativeJpegToRaw = null;

    public int getWidthWindow() {
        return widthWindow;
    }

    public void setWidthWindow(int propValue) {
        widthWindow = propValue;
    }

    public int getCenterWindow() {
        return centerWindow;
    }

    public void setCenterWindow(int propValue) {
        centerWindow = propValue;
    }

    public int getDownsample() {
        return downsample;
    }

    public void setConvertTo8Bits(boolean convertTo8bits) {
        this.convertTo8bits = convertTo8bits;
    }

    public boolean getConvertTo8Bits() {
        return convertTo8bits;
    }

    public void setDownsample(int propValue) {
        downsample = propValue;
    }

    public boolean isCenterAndWidth() {
        return centerAndWidth;
    }

    public void setCenterAndWidth(boolean propValue) {
        centerAndWidth = propValue;
    }

    public boolean isSlopeAndShift() {
        return slopeAndShift;
    }

    public void setSlopeAndShift(boolean propValue) {
        slopeAndShift = propValue;
    }

    public float getSlope() {
        return slope;
    }

    public int getShift() {
        return shift;
    }

    public void setSlope(float slope) {
        this.slope = slope;
    }

    public void setShift(int shift) {
        this.shift = shift;
    }

    public void setOptimizeContrast(boolean optimizeContrast) {
        this.optimizeContrast = optimizeContrast;
    }

    public boolean getOptimizeContrast() {
        return optimizeContrast;
    }

    public int getAutoContrastUp() {
        return autoContrastUp;
    }

    public int getAutoContrastDown() {
        return autoContrastDown;
    }

    public void setAutoContrastUp(int autoContrastUp) {
        this.autoContrastUp = autoContrastUp;
    }

    public void setAutoContrastDown(int autoContrastDown) {
        this.autoContrastDown = autoContrastDown;
    }

    public void setUnifySlopeValue(boolean unifySlope) {
        this.unifySlope = unifySlope;
    }

    public boolean getUnifySlopeValue() {
        return unifySlope;
    }

    public void setSupressPrivateTags(boolean b) {
        supressPrivateTags = b;
    }

    public boolean getSupressPrivateTags() {
        return supressPrivateTags;
    }

    public Boolean isForceNativeJpegToRaw() {
        return forceNativeJpegToRaw;
    }

    public void setForceNativeJpegToRaw(Boolean forceNativeJpegToRaw) {
        this.forceNativeJpegToRaw = forceNativeJpegToRaw;
    }
}
