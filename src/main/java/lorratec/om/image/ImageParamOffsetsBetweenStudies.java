/*
 * Holds center and pan differences plus width and zoom ratios between two studies' references;
 * cloneMe keeps this subclass type.
 */
package lorratec.om.image;

public class ImageParamOffsetsBetweenStudies extends ImageParamsData
{
    /**
     *
     * @return a deep copy of this object
     */
    @Override
    public ImageParamOffsetsBetweenStudies cloneMe()
    {
        ImageParamOffsetsBetweenStudies offsets = new ImageParamOffsetsBetweenStudies();
        this.copyParamsTo(offsets);
        return offsets;
    }

}
