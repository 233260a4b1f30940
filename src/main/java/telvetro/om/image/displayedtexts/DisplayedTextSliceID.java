package telvetro.om.image.displayedtexts;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;

import telvetro.om.image.mpr.MprImageWindowSlice;

/**
 * Displays the SliceID in the displayed texts of the current ImageSlice.
 */
public class DisplayedTextSliceID extends DisplayedTextActor{
	
	/** The SliceID prefix. */
	private static final String PREFIX = "SliceID: ";
	
	/**
	 * Creates a new DisplayedTextSliceID for the given imageSlice with the given priority.
	 * @param imageSlice The imageSlice associated to this displayed text.
	 * @param corner The position of the text on the corner.
	 * @param priority The priority of this displayed text.
	 */
	public DisplayedTextSliceID( ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority ){
		super( imageSlice, corner, priority );
	}
	
	/**
	 * Creates a new DisplayedTextSliceID for the given imageSlice.
	 * @param imageSlice The imageSlice associated to this displayed text.
	 * @param corner The position of the text on the corner.
	 */
	public DisplayedTextSliceID( ImageSlice imageSlice, DisplayedTextList.Corner corner ){
		super( imageSlice, corner );
	}
	
	/**
	 * @see DisplayedTextActor#isValid()
	 */
	public boolean isValid() {
		
		// Not valid in special paint mode
		if( ! super.isValid() )
			return false;
		return ! getImageSlice().specialPaintMode;
	}
	
	/**
	 * @see DisplayedTextBasic#isVisible()
	 * Display the text if: (a) the target slice is large enough, 
	 * 				        (b) the imageWindow text is enabled 
	 * 				        (c) for MPR slices, the workspace's slice ID "visible" flag is on.
	 */
	public boolean isVisible()
	{
		if( ! isSliceLargeEnoughToDisplayText() )
			return false;
		ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
		if( imageSliceViewer == null )
			return false;
		if( ! imageSliceViewer.getImageWindowParam().getDisplayText() )
			return false;
		// Non-MPR slices skip the workspace flag check and are shown whenever the first two
		// conditions hold.
		if( getImageSlice() instanceof MprImageWindowSlice )
		if( ! ( (MprImageWindowSlice) getImageSlice() ).getMprImageWindow().getWorkspace().isMprSliceIdVisible() )
			return false;
		return true;
	}

	/**
	 * @see ImageSliceDisplayedText#getText()
	 */
	public Object getText(){
		StringBuilder sb = new StringBuilder();
		if( getImageSlice() instanceof MprImageWindowSlice )
			sb.append( PREFIX ).append( getImageSlice().getMprId() );
		// Width comes from size() and height from getSize(); both read the component size, giving
		// for example "  (512x512)".
		sb.append( "  (" ).append( getImageSlice().size().width ).append("x").append( getImageSlice().getSize().height ).append(")") ;
		return sb.toString();
	}
}
