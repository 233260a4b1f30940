package lorratec.entity.tms.dailyactions;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.entity.dicomQR.CommandExecutor;
import lorratec.util.ArrayUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.XmlUtilities;
import lorratec.util.XmlUtilities.XMLParsingException;

/**
 * Lorratec Instance - ExecuteCommandDailyAction.
 * 
 * Action to execute a command or a set of commands in a script.
 * 
 *
 */
public class ExecuteCommandDailyAction extends DailyAction {

	/** The maximum delay. */
	private long maxDelay=-1;
	
    /** The command line. */
    private String commandLine=null;
    
    /** The error strings. */
    private String[] errorStrings=null;
    
    /** The error exit codes. */
    private int[] errorExitCodes=null;
    
    /** The min execution time. */
    private long minExecutionTime=-1;
    
    /** The executor. */
    private CommandExecutor executor=null;
    
	/**
	 * Constructor.
	 * 
	 * @param xml The XmlUtilities, built from the configuration
	 * @throws XMLParsingException the xML parsing exception
	 */
	public ExecuteCommandDailyAction(XmlUtilities xml) throws XMLParsingException {
		super(xml);
		
        try {
            // Initialise variables
            Node actionNode = findActionNode (xml);

            Vector childNodes = xml.GetChildNodesByTagName((Element)actionNode,"command_definition");

            // Exactly one command_definition is accepted.
            if (childNodes.size() > 1 || childNodes.isEmpty()){
                throw new XMLParsingException(xml.getFile(),"Exactly one <command_definition> must be defined in the action");
            }

            initialise(xml, (Element) childNodes.firstElement());

        } catch (XMLParsingException e) {
            // Throw an illegal argument exception back to the constructor
            throw new IllegalArgumentException(e.getMessage());
        }
	}

	/**
	 * Initialise the DailyAction.
	 * 
	 * @param xml the xml
	 * @param node the node with the definition for this action
	 */
	private void initialise (XmlUtilities xml, Element node) {
        try {
            commandLine = readStringFromNode(xml, node,"command_line",true);

            try{
            	// A non-numeric max_execution_time is logged and leaves maxDelay at -1; zero and
            	// negative values are kept as they are, without conversion.
            	String temp = readStringFromNode(xml, node,"max_execution_time",true);
            	maxDelay = Integer.parseInt(temp);
            }
            catch(NumberFormatException nfe){
            	System_Out_Display.addSaveError("ExecuteCommandDailyAction.initialise: [max_execution_time] not correct.");
            }
    		// Converts seconds to ms only for positive values, e.g. 30 becomes 30000.
    		if (maxDelay>0) {
    			/* convert from second to ms. */
    			maxDelay*=1000;
    		}

            StringTokenizer st = new StringTokenizer(readStringFromNode(xml, node,"error_strings",true),";");
            
            errorStrings = new String[st.countTokens()];
            for(int i=0;i<errorStrings.length;i++)
            	errorStrings[i] = st.nextToken();
            
        } catch (XMLParsingException e) {
            // Throw an illegal argument
            // exception back to the constructor
            throw new IllegalArgumentException(e.getMessage());

        }
        catch (Throwable t){
        	throw new IllegalArgumentException (t.toString());
        }
        
        // min_execution_time is optional: any failure to read or parse it leaves -1.
        try {
            String temp = readStringFromNode(xml, node,"min_execution_time",false);
        	minExecutionTime = Integer.parseInt(temp);
        	
    		if (minExecutionTime>0) {
    			/* convert from second to ms. */
    			minExecutionTime*=1000;
    		}
          }
        catch (Throwable t){
        	minExecutionTime = -1;
        }
        
        // error_codes is optional and separated by ";"; a single bad code makes the whole array
        // null, not a partial array.
        try {
        	StringTokenizer st = new StringTokenizer(readStringFromNode(xml, node,"error_codes",false),";");
        
        	errorExitCodes = new int[st.countTokens()];
        	for(int i=0;i<errorExitCodes.length;i++){
        		errorExitCodes[i] = Integer.parseInt(st.nextToken());
        	}
        }
        catch (Throwable t){
        	errorExitCodes = null;
        }
        
        executor = new CommandExecutor();
        executor.setErrorStrings(errorStrings);
        executor.setSuccessStrings(new String[0]);
        executor.setMaxDelay(maxDelay);
        executor.setMinExecutionTime(minExecutionTime);
        executor.setErrorCodes(errorExitCodes);
    }

    /**
     * Gets the table model.
     *
     * @return the table model
     */
    @Override
    public TableModel getTableModel() {
        DefaultTableModel model = (DefaultTableModel) super.getTableModel();

        model.addRow(new String[] {"command_line", commandLine});
        // Converts back to seconds for display; non-positive values are shown unchanged.
        model.addRow(new String[] {"max_execution_time", (maxDelay>0?maxDelay/1000:maxDelay)+" sec"});
        model.addRow(new String[] {"error_strings", VectorUtilities.toVector(errorStrings).toString()});
        model.addRow(new String[] {"error_codes", ArrayUtilities.toString(errorExitCodes).toString()});
        model.addRow(new String[] {"min_execution_time", (minExecutionTime>0?minExecutionTime/1000:minExecutionTime)+" sec"});
        
        return model;
    }	   

   @Override
   protected boolean perform() throws Exception {
	   System_Out_Display.addSaveMsg("ExecuteCommandDailyAction.perform");
	   
	   /* Execute the command. */
	   boolean correctlyTerminated = executor.runCommand(commandLine);
		    
	   if (correctlyTerminated){
		   System_Out_Display.addSaveMsg("ExecuteCommandDailyAction(" + this.commandLine + ") correctly terminated.");
	   }
	   else{
		   System_Out_Display.addSaveMailError("ExecuteCommandDailyAction(" + this.commandLine + ") reported errors (" + executor.getErrorMessage()+ ")");
	   }
	   // Always returns true, even when the command reports errors; errors are reported only by
	   // mail message.
	   return true;
	}
}
