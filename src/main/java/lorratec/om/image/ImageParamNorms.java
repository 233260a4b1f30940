/*
 * Keeps, per study, reference contrast/brightness and zoom values and measures images and other
 * studies against them. setOffsets, active only under the mammo capability, adopts the first
 * image's values as the reference. It then writes each image's deviation into that image's
 * ParamOffsets: differences for center and pan offsets, ratios for width and the two zoom values.
 * getStudyOffsets compares these references with another study's in the same way, producing an
 * ImageParamOffsetsBetweenStudies.
 */
package lorratec.om.image;

import lorratec.generic.Capabilities;

public class ImageParamNorms extends ImageParamsData
{
    /**
     * Becomes true after the first setOffsets call in mammo mode; initCB and initZoom both read
     * it, so one flag decides whether the zoom values, as well as the contrast values, are taken
     * from the current image.
     */
    private boolean isCbSet = false;

    /**
     * @return a deep copy of this object
     */
    @Override
    public ImageParamNorms cloneMe()
    {
        ImageParamNorms offsets = new ImageParamNorms();
        this.copyParamsTo(offsets);
        return offsets;
    }

    @Override
    protected void copyParamsTo(ImageParamsData offsets)
    {
        super.copyParamsTo(offsets);
        // Only a norms target has the flag; other ImageParamsData receive just the six shared
        // values.
        if (offsets instanceof ImageParamNorms)
        {
            ImageParamNorms ipn = (ImageParamNorms)offsets;
            ipn.isCbSet = this.isCbSet;
        }
    }

    private void initCB(dicomImage di)
    {
        int diCenter = Math.round(di.contrastToCenter(di.getSliceParam().getContraste()));
        float diWidth = di.brightnessToWidth(di.getSliceParam().getLuminance());
        if (!isCbSet) // if neither contraste, nor luminance displayed, initialise to this image CB
        {
            setCbCenter(diCenter);
            setCbWidth(diWidth);
        }
        // Example: reference center 40, width 400 and an image at center 50, width 800 give
        // offsets center 10 and width factor 2.0; for the first image both are neutral (0 and
        // 1.0). Widths are float, so a zero reference width yields Infinity or NaN rather than an
        // exception.
        di.getParamOffsets().setCbCenter(diCenter - getCbCenter());
        di.getParamOffsets().setCbWidth(diWidth / getCbWidth());
    }

    private void initZoom(dicomImage di)
    {
        int diOffsetX = di.getSliceParam().getOffsetX();
        int diOffsetY = di.getSliceParam().getOffsetY();
        float diLastRatio = di.getSliceParam().getLastRatio();
        float diZoomInside = di.getSliceParam().getZoomInside();
        if (!isCbSet) // if neither contraste, nor luminance displayed, initialise to this image Zoom
        {
            setZoomOffsetX(diOffsetX);
            setZoomOffsetY(diOffsetY);
            setZoomLastRatio(diLastRatio);
            setZoomInside(diZoomInside);
        }
        di.getParamOffsets().setZoomOffsetX(diOffsetX - getZoomOffsetX());
        di.getParamOffsets().setZoomOffsetY(diOffsetY - getZoomOffsetY());
        di.getParamOffsets().setZoomLastRatio(di.getSliceParam().getLastRatio() / getZoomLastRatio());
        di.getParamOffsets().setZoomInside(di.getSliceParam().getZoomInside() / getZoomInside());
    }

    public void setOffsets(dicomImage di)
    {
        if (Capabilities.isMammo()) // offest and lut modifications act accross studies only for mammo modality
        {
            initCB(di);
            initZoom(di);
            // Set only after both init calls, so the first image still overwrites the reference in
            // each of them.
            isCbSet = true;
        }
    }

    public int getCBCenterOffset(dicomStudy ds)
    {
        return getCbCenter() - ds.getImageParamNorms().getCbCenter();
    }

    public float getCBWidthFactor(dicomStudy ds)
    {
        return getCbWidth() / ds.getImageParamNorms().getCbWidth();
    }

    private int getZoomOffsetYOffset(dicomStudy ds)
    {
        return getZoomOffsetY() - ds.getImageParamNorms().getZoomOffsetY();
    }

    private int getZoomOffsetXOffset(dicomStudy ds)
    {
        return getZoomOffsetX() - ds.getImageParamNorms().getZoomOffsetX();
    }

    private float getZoomLastRatioFactor(dicomStudy ds)
    {
        return getZoomLastRatio() / ds.getImageParamNorms().getZoomLastRatio();
    }

    private float getZoomInsideFactor(dicomStudy ds)
    {
        return getZoomInside() / ds.getImageParamNorms().getZoomInside();
    }

    public ImageParamOffsetsBetweenStudies getStudyOffsets(dicomStudy ds)
    {
        // Centers and pan offsets are subtracted, widths and zoom values divided, matching how
        // ImageParamsData later undoes them.
        ImageParamOffsetsBetweenStudies offsetsBetweenStudies = new ImageParamOffsetsBetweenStudies();
        offsetsBetweenStudies.setCbWidth(getCBWidthFactor(ds));
        offsetsBetweenStudies.setCbCenter(getCBCenterOffset(ds));
        offsetsBetweenStudies.setZoomOffsetX(getZoomOffsetXOffset(ds));
        offsetsBetweenStudies.setZoomOffsetY(getZoomOffsetYOffset(ds));
        offsetsBetweenStudies.setZoomLastRatio(getZoomLastRatioFactor(ds));
        offsetsBetweenStudies.setZoomInside(getZoomInsideFactor(ds));
        return offsetsBetweenStudies;
    }

}
