/*
 * A line tool built with stopAfterOneLine set to true. After each object is created, it registers
 * every complete-line listener returned by the new line on that line's own event producer, so
 * those objects receive its events.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.util.Language;

public class ActionObjectDrawOneLine
    extends ActionObjectDrawLine
{
    public ActionObjectDrawOneLine()
    {
        this( "ToolsOneLine" );
    }
    
    public ActionObjectDrawOneLine(String actionName)
    {
        super( actionName, true );
        
        setName( Language.translate( "One line" ) );
    }
    
    @Override
    protected void createObject(ImageSlice is)
    {
        super.createObject( is );
        
        // When no object was created, no listeners are wired.
        if( myObject != null )
        {
            ComplexObject complexLine = myObject;
            
            // One registration per listener object, so a duplicate in the returned collection
            // would be registered twice.
            for( ComplexObject objectListener : complexLine.getAllComplexObjectCompleteLineListeners() )
            {
                complexLine
                    .getEventProducer()
                    .addEventListener( objectListener.complexObjectCompleteLineListener );
            }
        }
    }
}
