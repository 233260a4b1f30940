/*
 * Daily action that only holds configuration: each <command> child of the action node becomes one
 * entry in three parallel vectors, its text, its error_code and its error_message, so index i in
 * each vector describes the same command. perform does no work and reports true. The lists are
 * exposed through getters.
 */
package lorratec.entity.tms.dailyactions;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import lorratec.util.XmlUtilities;

/**
 *  Daily action holding a list of commands with their error codes and error messages.
 *
 */
public class CommandListAction extends DailyAction 
{
  
  private Vector<String> vCommandList;
  private Vector<String> vErrorCodeList;
  private Vector<String> vErrorMessageList;
   

  public CommandListAction(XmlUtilities pXML) throws XmlUtilities.XMLParsingException
  {
    super( pXML );
    
    Node nAction = findActionNode(pXML);
    
    Vector<Node> vList = pXML.GetChildNodesByTagName((Element)nAction,
        "command");
    
    // Vectors are pre-sized to the command count and filled in document order, keeping the three
    // in step.
    vCommandList = new Vector<String> ( vList.size() );
    vErrorCodeList = new Vector<String> ( vList.size() );
    vErrorMessageList = new Vector<String> ( vList.size() );
    
    for ( int i = 0; i < vList.size(); i ++)
    {
      Node child = vList.elementAt(i);
      NamedNodeMap map = child.getAttributes();
      
      Node nodeErrorCode = map.getNamedItem("error_code");
      String errorCode = nodeErrorCode.getNodeValue();
      Node nodeErrorMessage = map.getNamedItem("error_message");
      String errorMessage = nodeErrorMessage.getNodeValue();
      String command = pXML.getElementCData( (Element)child );
      
      vCommandList.add( command );
      vErrorCodeList.add( errorCode );
      vErrorMessageList.add( errorMessage );
    }
    
    // Parsing finishes before this check, and an action with no <command> children is rejected
    // with an unchecked exception naming the action.
    if (vCommandList.size() <= 0)
      throw new IllegalArgumentException("In daily action '" + 
          getName() + "' at least one command must be specified.");
  }
  
  /**
   * These getters return the internal vectors themselves, so callers that modify them change this
   * action's lists.
   */
  public Vector<String> getCommandList()
  {
    return vCommandList;
  }
  
  public Vector<String> getErrorCodeList()
  {
    return vErrorCodeList;
  }
  
  public Vector<String> getErrorMessageList()
  {
    return vErrorMessageList;
  }
  
  protected boolean perform() throws Exception {
    // Always reports success without doing anything.
    return true; 
  }

}
