package telvetro.om.image.displayedtexts;

import java.awt.Color;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.workspaces.MprDebug;

/**
 * Displays the MPR window timing in the displayed texts of MprWindow.
 */
public class DisplayedTextMprWindowTiming extends DisplayedTextActor {
	
	/**
	 * Creates a new DisplayedTextMprWindowTiming.
	 * @param imageSlice
	 * @param corner
	 */
	public DisplayedTextMprWindowTiming( MprImageWindowSlice imageSlice, DisplayedTextList.Corner corner ) {
		this( imageSlice, corner, 0f ); 
	}
	
	/**
	 * Creates a new DisplayedTextMprWindowTiming.
	 * @param imageSlice
	 * @param corner
	 * @param priority
	 */
	public DisplayedTextMprWindowTiming( MprImageWindowSlice imageSlice, DisplayedTextList.Corner corner, float priority ) {
		
		super( imageSlice, corner, priority );
		setPainter( new DisplayedTextBasicPainter( this ) {
			public Color getColor() {
				// Window-wide time from MprDebug, shared by every slice, unlike the per-slice
				// timing text.
				final long dt = MprDebug.getLastRenderingTime();
				Color color;
				// Same thresholds as the slice timing: over 200 ms red, over 125 ms orange,
				// negative white, otherwise green.
				if( dt > 200 ) {
					color = Color.RED;
				}
				else if( dt > 125 ) {
					color = Color.ORANGE;
				}
				else if ( dt < 0 ) {
					color = Color.WHITE;
				}
				else {
					color = Color.GREEN;
				}
				return color;
			}
		} );
	}
	
	/**
	 * @see DisplayedTextActor#getText()
	 */
	public Object getText() {
		
		// Define the text
		if( getImageSlice() != null && 
			getImageSlice().getCurrentlyDisplayedDicomImage() != null && 
			getImageSlice().getCurrentlyDisplayedDicomImage().getDicomHeader() !=null ) {
			
			final StringBuilder text = new StringBuilder( Language.translate( "fps:" ) + " " );
			final long dt = MprDebug.getLastRenderingTime();
			if( dt < 0 )
				text.append( "-" );
			else
				text.append( String.format( "%d ms (%.1f/s)", Long.valueOf( dt ), Double.valueOf( 1000./dt ) ) );
			return text;
		}
		else
			return null;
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
	 * @see DisplayedTextBasic#isVisible() isVisible() in DisplayedTextActor.
	 */
	public boolean isVisible() {
		
		// Do not display the text if the slice is too small
		if( ! isSliceLargeEnoughToDisplayText() )
			return false;
		
		// Do not display the text if it should be invisible as specified by the imageWindow
		final ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
		if( imageSliceViewer == null )
			return false;
		if( ! imageSliceViewer.getImageWindowParam().getDisplayText() )
			return false;
		
		// Display only if the window timing display is enabled
		if( ! MprDebug.isDisplayMprWindowTiming() )
			return false;
		
		return true;
	}

	/**
	 * @see DisplayedTextActor#getCorner()
	 */
	public DisplayedTextList.Corner getCorner() {
		return getCornerForMammo( super.getCorner() );
	}
}
