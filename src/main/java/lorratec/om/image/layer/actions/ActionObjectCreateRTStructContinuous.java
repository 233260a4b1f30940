/*
 * Turns a tool press into a hand-off. start builds no object; it fires the viewer's registered
 * "CreateRTStructContinuousAction" instead, and getNewComplexObject returns null. The three
 * constructors differ only in the action name and the icon they set.
 */
package lorratec.om.image.layer.actions;

import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;

public class ActionObjectCreateRTStructContinuous
	extends ActionObjectDrawOrMeasure
{
	
	public ActionObjectCreateRTStructContinuous()
	{
		this( "RTSTRUCTAction" );
	}
	
	public ActionObjectCreateRTStructContinuous(String actionName)
	{
		super( actionName, false );
	}
	
	public ActionObjectCreateRTStructContinuous(String actionName,String icon)
	{
		
		super( actionName, false );
		
		setIconName( icon );
	}
	
	/**
	 * Launches the viewer's continuous RT structure creation action
	 */
	@Override
	public void start(ImageSlice is, MouseEvent mouseEvent)
	{
		// Passes a null event and dereferences the viewer and the looked-up action without checks,
		// so the slice must have a viewer that registers this name.
		is.getImageSliceViewer().getActions().getAction( "CreateRTStructContinuousAction" ).actionPerformed( null );
	}
	
	@Override
	public ComplexObject getNewComplexObject(ImageSlice imageSlice)
	{
		return null;
	}
}
