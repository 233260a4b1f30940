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
 * Displays the MPR slice rendering timing in the displayed texts of MprWindow.
 */
public class DisplayedTextMprSliceTiming extends DisplayedTextActor {
	
	/**
	 * Creates a new DisplayedTextMprSliceTiming.
	 * @param imageSlice
	 * @param corner
	 */
	public DisplayedTextMprSliceTiming( MprImageWindowSlice imageSlice, DisplayedTextList.Corner corner ) {
		this( imageSlice, corner, 0f ); 
	}
	
	/**
	 * Creates a new DisplayedTextMprSliceTiming.
	 * @param imageSlice
	 * @param corner
	 * @param priority
	 */
	public DisplayedTextMprSliceTiming( final MprImageWindowSlice imageSlice, DisplayedTextList.Corner corner, float priority ) {
		
		super( imageSlice, corner, priority );
		setPainter( new DisplayedTextBasicPainter( this ) {
			public Color getColor() {
				// Uses the timing of this slice's own filter, not the window-wide time from
				// MprDebug.
				final long dt = imageSlice.getFilter().getLastRenderingTime();
				Color color;
				// Over 200 ms (under 5 fps) is red, over 125 ms (under 8 fps) is orange, 0 to 125
				// ms is green, and a negative value, meaning no timing is available, is white.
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
			
			final StringBuilder text = new StringBuilder( Language.translate( "slice fps:" ) + " " );
			// Cast needed because the constructor argument is only held as a general image slice;
			// the cast fails if the slice is not an MprImageWindowSlice.
			final long dt = ((MprImageWindowSlice)imageSlice).getFilter().getLastRenderingTime();
			if( dt < 0 ) {
				text.append( "-" );
			} else {
				// A time of 0 ms gives 1000./0 = Infinity in floating point rather than an
				// exception, so the text shows an infinite rate. 40 ms shows as "40 ms (25.0/s)".
				text.append( String.format( "%d ms (%.1f/s)", Long.valueOf( dt ), Double.valueOf( 1000./dt ) ) );
			}
			return text;
		}
		else {
			return null;
		}
	}

	/**
	 * @see DisplayedTextActor#isValid()
	 */
	public boolean isValid() {
		
		// Not valid in special paint mode
		if( ! super.isValid() )
			return false;
		return ( ! getImageSlice().specialPaintMode );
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
		
		// Display only if the slice timing display is enabled
		if( ! MprDebug.isDisplayMprSliceTiming() )
			return false;
		
		return true;
	}

	/**
	 * @see DisplayedTextActor#getCorner()
	 */
	public DisplayedTextList.Corner getCorner() {
		// Corner placement is adjusted for mammography layouts, as in the other displayed texts.
		return getCornerForMammo( super.getCorner() );
	}
}
