/*
 * Turns a tool press into a hand-off. start builds no object; it fires the viewer's registered
 * "CreateRTStructPolygonalAction" instead, and getNewComplexObject returns null. The three
 * constructors differ only in the action name and the icon they set.
 */
package lorratec.om.image.layer.actions;

import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;

public class ActionObjectCreateRTStructPolyline
	extends ActionObjectDrawOrMeasure
{
	public ActionObjectCreateRTStructPolyline()
	{
		this( "RTSTRUCTAction" );
	}
	
	public ActionObjectCreateRTStructPolyline(String actionName)
	{
		super( actionName, false );
	}
	
	public ActionObjectCreateRTStructPolyline(String actionName,
		String icon)
	{
		super( actionName, false );
		
		setIconName( icon );		
	}
	
	/**
	 * Launches the viewer's polygonal RT structure creation action
	 */	
	@Override
	public void start(ImageSlice is, MouseEvent mouseEvent)
	{
		// Passes a null event and has no null checks along the chain, so the slice must have a
		// viewer that registers this action name.
		is
			.getImageSliceViewer()
			.getActions()
			.getAction( "CreateRTStructPolygonalAction" )
			.actionPerformed( null );
	}
	
	@Override
	public ComplexObject getNewComplexObject(ImageSlice imageSlice)
	{
		return null;
	}
}
