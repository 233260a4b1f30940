package telvetro.om.image.mpr.actors;

import lorratec.om.image.displayedtexts.DisplayedTextList;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceFilter;

/**
 * Text element that shows the bounds of the slice's fusion filter in place of the main filter.
 */
public class DisplayedTextFusionImageBounds extends DisplayedTextImageBounds
{
    /**
     * @param imageSlice image slice
     * @param corner location corner
     */
    public DisplayedTextFusionImageBounds( MprImageWindowSlice imageSlice, DisplayedTextList.Corner corner )
    {
        // With no priority given, 0 is used.
        this( imageSlice, corner, 0 );
    }

    /**
     * @param imageSlice image slice
     * @param corner location corner
     * @param priority location priority
     */
    public DisplayedTextFusionImageBounds( MprImageWindowSlice imageSlice, DisplayedTextList.Corner corner, float priority )
    {
        super( imageSlice, corner, priority );
    }

    /**
     * Gets the filter for which bounds will be displayed
     * 
     * @return filter
     */
    @Override
    public MprImageWindowSliceFilter getFilter( MprImageWindowSlice mprSlice )
    {
        // Points the inherited bounds display at the fusion filter.
        return mprSlice.getFusionFilter();
    }

    /**
     * Gets the title
     * 
     * @return title
     */
    @Override
    public String getTitle()
    {
        return "Bounds fusion: ";
    }
}
