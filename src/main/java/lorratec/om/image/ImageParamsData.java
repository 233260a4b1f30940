/*
 * Base for the six contrast/brightness and zoom values used as references and as offsets, plus
 * static helpers that carry one image's display settings over to another image, possibly in
 * another study. Each helper first removes the study-level difference held in an
 * ImageParamOffsetsBetweenStudies. It then applies the per-image difference between the two
 * images' ParamOffsets, as a subtraction for centers and pans and as a ratio for widths and zooms.
 */
package lorratec.om.image;

public abstract class ImageParamsData
{
    /**
     * Additive values default to 0 and multiplicative ones to 1.0, so a fresh instance is a
     * neutral offset.
     */
    private int cbCenter = 0;
    private float cbWidth = 1.0f;
    private int zoomOffsetX = 0;
    private int zoomOffsetY = 0;
    private float zoomLastRatio = 1.0f;
    private float zoomInside = 1.0f;

    /**
     * @return a deep copy of this object
     */
    public ImageParamsData cloneMe()
    {
        // Builds an ImageParamOffsets whatever the runtime type; subclasses that must keep their
        // own type override cloneMe.
        ImageParamOffsets offsets = new ImageParamOffsets();
        this.copyParamsTo(offsets);
        return offsets;
    }

    protected void copyParamsTo(ImageParamsData offsets)
    {
        offsets.setCbCenter(cbCenter);
        offsets.setCbWidth(cbWidth);
        offsets.setZoomOffsetX(zoomOffsetX);
        offsets.setZoomOffsetY(zoomOffsetY);
        offsets.setZoomLastRatio(zoomLastRatio);
        offsets.setZoomInside(zoomInside);
    }

    public int getCbCenter()
    {
        return cbCenter;
    }

    public void setCbCenter(int cbCenter)
    {
        this.cbCenter = cbCenter;
    }

    public float getCbWidth()
    {
        return cbWidth;
    }

    public void setCbWidth(float cbWidth)
    {
        this.cbWidth = cbWidth;
    }

    public int getZoomOffsetY()
    {
        return zoomOffsetY;
    }

    public void setZoomOffsetY(int offsetY)
    {
        this.zoomOffsetY = offsetY;
    }

    public float getZoomInside()
    {
        return zoomInside;
    }

    public void setZoomInside(float zoomInside)
    {
        this.zoomInside = zoomInside;
    }

    public float getZoomLastRatio()
    {
        return zoomLastRatio;
    }

    public void setZoomLastRatio(float zoomLastRatio)
    {
        this.zoomLastRatio = zoomLastRatio;
    }

    public int getZoomOffsetX()
    {
        return zoomOffsetX;
    }

    public void setZoomOffsetX(int zoomOffsetX)
    {
        this.zoomOffsetX = zoomOffsetX;
    }

    public int getCBCenterOffset(dicomImage di)
    {
        // Compares two images' offsets: a subtraction here and for the pan values, a division for
        // the width and zoom factors below.
        return getCbCenter() - di.getParamOffsets().getCbCenter();
    }

    public float getCBWidthFactor(dicomImage di)
    {
        return getCbWidth() / di.getParamOffsets().getCbWidth();
    }

    public int getZoomOffsetYOffset(dicomImage di)
    {
        return getZoomOffsetY() - di.getParamOffsets().getZoomOffsetY();
    }

    public int getZoomOffsetXOffset(dicomImage di)
    {
        return getZoomOffsetX() - di.getParamOffsets().getZoomOffsetX();
    }

    public float getZoomLastRatioFactor(dicomImage di)
    {
        return getZoomLastRatio() / di.getParamOffsets().getZoomLastRatio();
    }

    public float getZoomInsideFactor(dicomImage di)
    {
        return getZoomInside() / di.getParamOffsets().getZoomInside();
    }

    /**
     * return contraste and brightness for diNew in dicomStudy containing diNew knowing diOr and its parameters in the study containing diOr
     */
    public static ContrasteAndLuminance computeNewContrasteAndLuminance(ContrasteAndLuminance contrasteAndLuminance, dicomImage diOr, dicomImage diNew, ImageParamOffsetsBetweenStudies offsetsBetweenStudies)
    {
        float width = diOr.brightnessToWidth(contrasteAndLuminance.getLuminance());
        float center = diOr.contrastToCenter(contrasteAndLuminance.getContraste());

        // Example: width 400, study width ratio 2.0, target offset width 1.5 and source 1.0 give
        // 400 / 2.0 * 1.5 = 300; center 100, study center difference 10, target offset 5 and
        // source 3 give 100 - 10 + 2 = 92.
        float newWidth = width / offsetsBetweenStudies.getCbWidth() * diNew.getParamOffsets().getCBWidthFactor(diOr);
        float newCenter = center - offsetsBetweenStudies.getCbCenter() + diNew.getParamOffsets().getCBCenterOffset(diOr);
        // reverse to find contraste and brightness
        return new ContrasteAndLuminance(diNew.centerToContrast(newCenter), diNew.widthToBrightness(newWidth));
    }

    /**
     * look at dicomImageAndParam and apply transfer the parameters minus the offsets between studies to dicomImage
     */
    public static void adaptZoomAndOffsets(DicomImageAndParam dicomImageAndParam, DicomImageAndParam image, ImageParamOffsetsBetweenStudies offsetsBetweenStudies, boolean isAdjusting)
    {
        DisplayedImageParam paramsOr = dicomImageAndParam.getParameters();
        DisplayedImageParam paramsDest = image.getParameters();
        dicomImage diNew = image.getDicomImage();
        dicomImage diOr = dicomImageAndParam.getDicomImage();
        // Pan is carried over the same way as center: source offset minus study difference plus
        // the two images' offset difference.
        int offsetX = paramsOr.getOffset().x - offsetsBetweenStudies.getZoomOffsetX() + diNew.getParamOffsets().getZoomOffsetXOffset(diOr);
        int offsetY = paramsOr.getOffset().y - offsetsBetweenStudies.getZoomOffsetY() + diNew.getParamOffsets().getZoomOffsetYOffset(diOr);
        // mirror the horizontal offset for left/right symmetric images
        if (diOr.getLeftRight().isSymmetric(diNew.getLeftRight()))
        {
            // Applied after the offsets are added, so the whole adjusted X is mirrored, not just
            // the source pan.
            offsetX = -offsetX;
        }
        paramsDest.setOffset(new Offset(offsetX, offsetY), isAdjusting);
        // Same scaling as width, then truncated to int; for example 200 / 2.0 * 1.5 = 150.
        paramsDest.setZoomInside((int)(paramsOr.getZoomInside() / offsetsBetweenStudies.getZoomInside() * diNew.getParamOffsets().getZoomInsideFactor(diOr)));
        int recomputeForGlobalZoom = paramsOr.getRecomputeForGlobalZoom();
        // Only positive values are rescaled; zero or negative ones are copied unchanged. The
        // scaling runs the opposite way to zoomInside, multiplying by the study factors and
        // dividing by the per-image ones, then truncating.
        if (recomputeForGlobalZoom > 0)
        {
            recomputeForGlobalZoom = (int)(recomputeForGlobalZoom * offsetsBetweenStudies.getZoomInside() * offsetsBetweenStudies.getZoomLastRatio() /
                                          (diNew.getParamOffsets().getZoomInsideFactor(diOr) * diNew.getParamOffsets().getZoomLastRatioFactor(diOr)));
        }
        paramsDest.setRecomputeForGlobalZoom(recomputeForGlobalZoom);
    }

}
