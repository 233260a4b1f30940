package telvetro.om.image.displayedtexts;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.displayedtexts.DisplayedTextXYZ;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.actions.MprPatientCoordinatesAction;
import telvetro.om.image.mpr.util.ScreenPosition2D;

/**
 * Displays the current volume XYZ position in the displayed texts.
 */
public class DisplayedTextXYZMpr extends DisplayedTextXYZ{
	
	/**
	 * Creates a new DisplayedTextXYZMpr for the given imageSlice with the given priority.
	 * @param imageSlice The imageSlice associated to this displayed text.
	 * @param corner The corner where the text should be displayed.
	 * @param priority The priority of this displayed text. 
	 */
	public DisplayedTextXYZMpr( ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority ){
		super( imageSlice, corner, priority );
	}
	
	/** The mouse listener that listens to mouse events. */
	private MouseAdapter mouseListener = new MouseAdapter(){
		public void mousePressed( MouseEvent e ){
			if( ! e.isConsumed() )
				if( e.isPopupTrigger() )
					onPopup( e );
		}
		public void mouseReleased( MouseEvent e ){
			if( ! e.isConsumed() )
				if( e.isPopupTrigger() )
					onPopup( e );
		}
	};
	
	/**
	 * @see ImageSliceDisplayedText#getTooltip()
	 * Returns a short text description of this displayed text.
	 */
	public String getTooltipText(){
		String tooltip = super.getTooltipText();
		ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer(); 
		// Casts assume this text is only attached to slices of an MprWindow; any other viewer or
		// slice throws ClassCastException.
		MprImageWindow mprImageWindow = (MprImageWindow)imageSliceViewer;
		VoxelPosition3D volumeFocusPoint = mprImageWindow.getFocusPointManager().getFocusPoint();
		MprImageWindowSlice mprSlice = (MprImageWindowSlice)getImageSlice();
		PixelPosition3D pixelPosition = mprSlice.getFilter().getVoxelData().computePixelPosition( volumeFocusPoint );
		// Z is flipped so the displayed index counts from the other end: with 100 images and pixel
		// z 10, it shows 89.
		double z = mprSlice.getFilter().getVoxelData().getDisplayedImagesCount()-pixelPosition.getZ()-1;
	 	tooltip += FileUtilities.lineSeparator + Language.translate("Position within the volume (pixels)") + " : X= " + StringUtilities.formatNumber( pixelPosition.getX(), 1 ) + " Y= " + StringUtilities.formatNumber( pixelPosition.getY(), 1 ) + " Z = " + StringUtilities.formatNumber( z, 1 );
	 	
	 	// In dev mode, also show the pixel values in the original volume and in the reconstructed image
	 	if( thisLorratecApplication.isDevModeEnabled() ){
	 		tooltip += FileUtilities.lineSeparator + "Pixel value in original image =" + mprSlice.getFilter().getVoxelData().getPixelValue( volumeFocusPoint );
	 		
	 		SpacePosition3D spacePosition3D = mprSlice.computeSpacePosition3D( volumeFocusPoint );
	 		ScreenPosition2D screenPosition = mprSlice.computeScreenPosition( spacePosition3D );
			ImagePoint imagePoint = mprSlice.computeImagePoint( new ScreenPoint( screenPosition.getX(), screenPosition.getY() ) );
			// Coordinates are truncated toward zero to index the raster.
			int pixel = imageSlice.getDicomImage().getPixelRaster().getPixel( (int)imagePoint.getX(), (int)imagePoint.getY() );
			tooltip += FileUtilities.lineSeparator + "Pixel value in reconstructed image =" + pixel;
	 		
	 	}		
		return tooltip;
	}

	/**
	 * @see DisplayedTextActor#getMouseListener()
	 */
	public MouseListener getMouseListener(){
		return this.mouseListener;
	}
	
	/**
	 * Displays the popup menu of this displayed text, when the user right-clicks on the
	 * displayed text.
	 */
	private void onPopup( MouseEvent e ){
		JPopupMenu menu = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem( Language.translate( "Enter coordinates" ) + "...");
		// The action edits coordinates on the window that owns this slice, and the cast again
		// assumes an MPR window.
		menuItem.addActionListener( new MprPatientCoordinatesAction( (MprImageWindow)imageSlice.getImageSliceViewer() ) );
		menu.add( menuItem );
		if( menu.getComponentCount() > 0 ){
			// The event is consumed so later listeners skip it; the mouse handlers above ignore
			// already-consumed events.
			e.consume();	
			Point location = getBounds().getLocation();
			// Places the menu just below the text's bounds.
			location.y += getBounds().height;
			menu.show( getImageSlice(), (int)location.getX(), (int)location.getY() );	
		}
	}	
	
}
