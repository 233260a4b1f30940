package lorratec.om.image;

/**
 * Per-image offsets against the study norms; the defaults 0 and 1 mean no offset.
 */
public class ImageParamOffsets extends ImageParamsData
{

    /**
     *
     * @return a deep copy of this object
     */
    @Override
    public ImageParamOffsets cloneMe()
    {
        return (ImageParamOffsets)super.cloneMe();
    }

}
