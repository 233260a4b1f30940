/*
 * Base for button extensions: a subclass supplies the configuration file, action id, name, menu
 * and the work done in onButtonPressed. init loads the subclass's properties, and getAction wraps
 * the extension in an ExtensionAction tied to a frame. Clicking that action records its frame as
 * owner and runs onButtonPressed on a new thread, turning a false result or an
 * IllegalArgumentException into an error dialog. The static getActions chooses extensions from the
 * frame's type, initialises each and collects its action.
 */
package lorratec.extention;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.ConfigurationFile;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;

public abstract class AbstractButtonExtension implements ButtonExtension
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	public boolean setIndex(String index)
	{
		ind = index ;
		
		return true ;
	}
	
	public boolean loadExtension(Map<String,String> args) 
	{ 
		return true ; 
	}

	public boolean init(String[] args) 
	{ 
		loadProperties();
		
		return true ; 
	}
	
	public boolean finish(){ return true ; }
	
	public Object execute(Object command)
	{	return new Object(); } 
		
	public String getIndex()
	{ return ind ; }
	
	protected abstract File getConfigFile();
	
	/**
	 * Entries are split on '='. A null file counts as loaded with no properties, while a failed
	 * load returns before propertyLoaded is set, so the next init tries again.
	 */
	private void loadProperties()
	{
		if ( !propertyLoaded )
		{
			File file = getConfigFile();
			if ( file != null )
			{
				LorratecProperties properties = ConfigurationFile.loadConfigurationFile(file.getParent(), file.getName(),"=");
				if ( properties == null )	// could not load!
				{
					LOGGER.error("Impossible to load property file for " + file );
					return;
				}
				this.properties = properties;
			}
			
			propertyLoaded = true;
		}
	}
	
	protected LorratecProperties getProperties()
	{ return properties; }
	
	/**
	 * One extension can hand out actions for several frames, so owner only holds the frame of the
	 * latest call until a click restores the right one.
	 */
	public Action getAction( JFrame owner ) 
	{ 
		this.owner = owner; 
		ExtensionAction action = new ExtensionAction() ;
		action.frame = owner ;
		return action ; 
	}
	
    // Template methods DoIt !
	protected abstract String getActionId() ;
	protected abstract String getActionName() ;
	protected abstract String getMenu() ;
	protected String getActionIcon() { return "action.gif"; } ;
	
	protected abstract boolean onButtonPressed( JFrame owner ) ;
	

	private void perform()
	{
		// Copied into a final local so the worker thread keeps the frame of this click even if
		// another action reassigns owner meanwhile.
		final JFrame frame = owner;
		Runnable r = new Runnable()
		{
			public void run()
			{
				try{
					boolean ok = onButtonPressed( frame );					
					if ( !ok )
						LorratecDialog.errorDialog( getActionName(), frame);
				} catch ( IllegalArgumentException e ) {
					LorratecDialog.errorDialog(frame,Language.translate("Error"),e.getMessage());
				}
			}
		};
		// The thread is named after the action id, and actionPerformed returns without waiting for
		// onButtonPressed to finish.
		new Thread( r, getActionId() ).start();
	}
			
	
    // Internal class to perform an action when user press the button 
	protected class ExtensionAction extends Action
				implements ActionList.IExtensionAction
	{
		private JFrame frame = null ;
		
		ExtensionAction()
		{
			super( getActionId(),  getActionName(), getActionIcon() ) ;
		}
		
		public void actionPerformed(ActionEvent arg0)
		{
			// Restores the frame this action was built for, since a later getAction call on the
			// same extension may have overwritten owner.
			AbstractButtonExtension.this.owner = frame ;
			perform() ; 
		}
		
		public boolean isDataLostIfWindowClosed()
		{ 
			return AbstractButtonExtension.this.isDataLostIfWindowClosed() ; 
		}

		public boolean isValid()
		{ 
			return AbstractButtonExtension.this.isValid();
		}
		
		@Override
		public String getMenu()
		{ return AbstractButtonExtension.this.getMenu(); }
		/** Always returns true */
		public boolean shouldHighlightConcernedViewer() { return true; }
	} ;

	/**
	 * @return true if the data of the window are lost if the window is closed whithout saving. 
	 */
	protected boolean isDataLostIfWindowClosed() { return false ; }
	
	/**
	 * @return true if the action is valid
	 */
	abstract public boolean isValid() ;

	protected void cleanMemory() {}

	/**
	 * Returns extended actions to use on JFrame
	 * @param owner ImageSliceViewer  
	 */
	public static Vector<Action> getActions(JFrame owner)
	{		
		// ImageWindow is tested inside this branch, so image windows get plugin, registered button
		// and image-processing extensions, other slice viewers only the first two, and BorneGUI
		// frames get image-processing browser and plugin extensions.
		if ( owner instanceof ImageSliceViewer )
		{  
			Vector exts = PluginCommand.getExtentions();
			if( owner instanceof ImageWindow )
			{
				exts.addAll(ExtensionManager.getExtension(
				"lorratec.extention.AbstractButtonExtension"));
				exts.addAll( ImageProcessingViewer.getExtentions());
			}
			else 
				exts.addAll(ExtensionManager.getExtension(
					"lorratec.extention.AbstractButtonExtension"));
			
			return getActions( exts, owner );
		}
		else if ( owner instanceof BorneGUI )
		{
			Vector exts = ImageProcessingBrowser.getExtentions() ;
			exts.addAll( PluginCommand.getExtentions());
			return getActions( exts, owner );
		}
		// Any other frame yields null rather than an empty vector, so callers must check for it.
		return null ;		
	}
	
	private static Vector<Action> getActions( Vector exts, JFrame owner )
	{
		Vector<Action> result = new Vector<Action> (); 
		
		if ( !exts.isEmpty() )
		{			
			for ( int i=0; i<exts.size(); i++ )
			{				
				AbstractButtonExtension ex = null ;
				
				try 
				{			
					ex = (AbstractButtonExtension)exts.elementAt(i);				
					// init runs on every call; loadProperties skips the reload once properties
					// have loaded.
					ex.init( null ) ;
					
					result.addElement(ex.getAction(owner)) ;
				}
				catch ( ClassCastException e )
				{
					// the failed cast leaves ex null: report the element itself
					LOGGER.error( "Invalid extention: expected IImageWindowExtention but is " + exts.elementAt(i).getClass().getName() , e );
				}
				catch ( Throwable t )
				{
					LOGGER.error( "Extention : " + ex.getClass() , t );
				}
			}
		}
				
		return result ;
	}
	
	/**
	 * True as soon as any ExtensionAction among the viewer's actions reports data loss; actions of
	 * other kinds are ignored.
	 */
	public static boolean isDataLostIfWindowClosed( ImageSliceViewer viewer )
	{
		Vector<Action> actions = viewer.getActions().getActions();
		for( Action action : actions )
		{
			if ( action instanceof ExtensionAction )
			{
				ExtensionAction windowAction = (ExtensionAction)action;
				if ( windowAction.isDataLostIfWindowClosed() ) 
					return true ;
			}
		}
		
		return false ;
	}
	
	private String ind = null ;
	private boolean propertyLoaded = false;
	private LorratecProperties properties = null;
	private JFrame owner = null;
}
