package lorratec.entity.tmwkl;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lorratec.db.util_2;
import lorratec.entity.BasicEntity;
import lorratec.entity.tms.dailyactions.DailyActionContainer;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.InstanceExistence;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.VanillaSocketFactory;
import lorratec.properties.UpgradeProperties;
import lorratec.synchronization.Synchronization;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.worklist.WorklistListener;

import telvetro.entity.tms.QueryRetrieveResponder;

/**
 * The entity to receive dicom worklist requests and to serve them with dicom worklist responses.
 * tmwkl implements a daily action.
 *
 */
public class tmwkl extends BasicEntity implements DailyActionContainer
{		
	/**
	 * Shared by every instance and rebuilt wholesale by reloadQueryingModalities; keyed by AET, so
	 * two files with the same AET keep only the last one read.
	 */
	private static volatile Map<String,WorklistQueryingModality> queryingModalities = new HashMap<String,WorklistQueryingModality>();		// list of AETs allowed to submit a worklist query
	private DailyActionManager dailyActionsManager = new DailyActionManager(); 



	/**
	 * Constructor
	 */
	public tmwkl()
	{	
		super("TM-DicomWorklist"); //$NON-NLS-1$
	}



	/**
	 * init
	 * @param args String[]
	 */
	protected boolean initialize(String[] args) 
	{               
		// Port check and RMI start run before anything else; a configuration failure is only
		// logged and startup continues without RMI.
		try 
		{			
			// verify port availability first
			VanillaSocketFactory.exitIfPortAlreadyBound( RemoteServiceServerManager.getPort() ) ;

			// Starting rmi service
			RemoteServiceServerManager.startRMIService();				
		}
		catch (RemoteServiceServerManager.RemoteServiceConfigurationException | RemoteServiceServerManager.RemoteServiceConfigurationAlreadyInUse e1) 
		{  
			System_Out_Display.addSaveError( e1, "Impossible to start RMI service" );	//$NON-NLS-1$
		}       
		thisLorratecApplication.createProgressModelManager();            
		// load the properties from the default server
		UpgradeProperties.getPropertiesFromServer(thisLorratecApplication.getProperties("defaultServer"));	//$NON-NLS-1$
		startTheGui();
		// Fixed port used only as the single-instance lock, not for DICOM traffic.
		int defaultTMRportNumber = 4979;        
		
		// check if another copy of tmwkl is running 
		InstanceExistence instanceExist = new InstanceExistence(defaultTMRportNumber);
		// The GUI is already shown at this point, so a second instance displays its window briefly
		// before returning false.
		if (!instanceExist.checkForAnotherInstance())
		{
			LorratecDialog.timeOutDialog(thisLorratecApplication.getApplicationName()
												+ ": " + "Another instance is already running." ); //$NON-NLS-1$  //$NON-NLS-2$
			// stop the Application
			return false;
		}

		// A missing or broken dicomService.lorratec.cfg is logged and startup goes on with whatever
		// settings are already loaded.
		try 
		{        
			thisLorratecApplication.includeThisEntityFile( "dicomService.lorratec.cfg", thisLorratecApplication.getProperties("localCfgPath") ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (Exception e) 
		{ 
			System_Out_Display.addSaveError( "tmwkl.initialize : exception in loading dicomService.lorratec.cfg: " + e.toString() ); //$NON-NLS-1$ 
		}
		

		// start daily actions
		dailyActionsManager.start();
		
		// start the Worklist Response Generator
		startWklRspGenerator();
		
		// start the worklist manager
		startWorkListManager();

		// register the online infos
		WorklistOnlineInfoGroup.registerOnlineinfos();
		
		// start the synchronization
		new Synchronization();
		
		// Returning true keeps the application running; only the duplicate-instance check returns
		// false.
		return true;
	}

	@Override
	protected void cleanup() 
	{
		// Guarded because cleanup may run after a failed or partial initialize.
		if ( dailyActionsManager != null )
		{
			dailyActionsManager.exit();
		}
	}

	/**
	 * startWorkListManager
	 */
	private void startWorkListManager()
	{
		System.out.println( "START " + util_2.getStringHHMMSSmmmFromTimeCalendar( Calendar.getInstance(), 0 ) + " |  (" + Thread.currentThread() + ") tmwkl.startWorklistManager" );

		WorklistListener.startWkListener();
		
		System.out.println( "START " + util_2.getStringHHMMSSmmmFromTimeCalendar( Calendar.getInstance(), 0 ) + " |  (" + Thread.currentThread() + ") tmwkl.startWorklistManager done" );

	}



	/**
	 * startWklRspGenerator
	 */
	private void startWklRspGenerator()
	{
		System.out.println( "START " + util_2.getStringHHMMSSmmmFromTimeCalendar( Calendar.getInstance(), 0 ) + " |  (" + Thread.currentThread() + ") tmwkl.startWklRspGenerator" );

		// The responder is created before the configuration is migrated and loaded, but only
		// initialised afterwards, so the AET table is filled before it serves queries.
		QueryRetrieveResponder qr = new QueryRetrieveResponder();

		// convert the old property files to tmwkl-style configuration files
		migrateConfiguration();
		// Must follow migrateConfiguration so AETs written by the migration are loaded on first
		// start.
		reloadQueryingModalities();

		qr.init( null );

		System.out.println( "START " + util_2.getStringHHMMSSmmmFromTimeCalendar( Calendar.getInstance(), 0 ) + " |  (" + Thread.currentThread() + ") tmwkl.startWklRspGenerator done" );
	
	}



	/**
	 * startGUI
	 */
	protected void startTheGui()
	{
		System.out.println( "START " + util_2.getStringHHMMSSmmmFromTimeCalendar( Calendar.getInstance(), 0 ) + " |  (" + Thread.currentThread() + ") tmwkl.startTheGUI" );

		if ( thisLorratecApplication.isGraphical() )
		{
			TmWklGUI gui = new TmWklGUI( 350, 140, 400, 90 );
			gui.displayGUI();
		}
		
		System.out.println( "START " + util_2.getStringHHMMSSmmmFromTimeCalendar( Calendar.getInstance(), 0 ) + " |  (" + Thread.currentThread() + ") tmwkl.startTheGUI done" );

	}



	/**
	 * Returns the daily action manager
	 * @return DailyActionManager
	 */
	public DailyActionManager getDailyActionsManager()
	{
		return dailyActionsManager ; 
	}



	/**
	 * migrate the configuration from tmwkl properties file into tmwkl-style configuration files
	 */
	private void migrateConfiguration()
	{
		// Migration runs only when no ".worklistClient.xml" file exists yet; a single existing
		// file skips it, so old property files are never re-imported.
		if ( WorklistQueryingModality.FILE_PATH.exists() )			// new configuration directory exists
		{
			File[] files = WorklistQueryingModality.FILE_PATH.listFiles( new FilenameFilter()
			{
				public boolean accept( File dir, String name )
				{
					return name.endsWith( ".worklistClient.xml" );
				}
			} );

			// listFiles returns null on an I/O error, which would throw here.
			if ( files.length > 0 )			// there already are some config files
			{
				System_Out_Display.addMsg( "tmwkl running in 4.10 configuration mode" );		//$NON-NLS-1$
				return;
			}
		}

		System_Out_Display.addMsg( "tmwkl migrating to 4.10 configuration mode" );		//$NON-NLS-1$

		LorratecProperties aetToRoom = new LorratecProperties();
		String correspRoom = thisLorratecApplication.getProperties( "aetToRoomFile" );		//$NON-NLS-1$
		// An unset or empty file name leaves an empty table, so its AETs add nothing to the union
		// below.
		if ( correspRoom != null && !correspRoom.isEmpty() )
		{
System_Out_Display.addSaveMsg( "tmwkl.loadCorrepondancies: loading <AET -> Room> table from file " + correspRoom ); //$NON-NLS-1$

			File file = new File( correspRoom ) ;
			LorratecProperties properties =
				ConfigurationFile.loadConfigurationFile( file.getParent(), file.getName(), "\t" ); //$NON-NLS-1$
			if ( properties != null )
			{
				aetToRoom = properties;
			}
			else
			{
				System_Out_Display.addSaveError( "tmwkl.loadCorrepondancies: impossible to load <AET -> Room> table" );		//$NON-NLS-1$
			}
		}

		LorratecProperties aetToModality = new LorratecProperties();
		String correspModality = thisLorratecApplication.getProperties( "aetToModalityFile" );		//$NON-NLS-1$
		if ( correspModality != null && !correspModality.isEmpty() )
		{
System_Out_Display.addSaveMsg( "tmwkl.loadCorrepondancies: loading <AET -> Modality> table from file " + correspModality ); //$NON-NLS-1$

			File file = new File( correspModality ) ;
			LorratecProperties properties =
				ConfigurationFile.loadConfigurationFile( file.getParent(), file.getName(), "\t" ); //$NON-NLS-1$
			if ( properties != null )
			{
				aetToModality = properties;
			}
			else
			{
				System_Out_Display.addSaveError( "tmwkl.loadCorrepondancies: impossible to load <AET -> Modality> table" );		//$NON-NLS-1$
			}
		}

		// The union of both tables, so an AET listed in only one file still gets a configuration.
		Set<String> allAET = new HashSet<String>();
		allAET.addAll( aetToRoom.getAllPropertyNames() );
		allAET.addAll( aetToModality.getAllPropertyNames() );

		WorklistQueryingModality.FILE_PATH.mkdirs();		// create configuration folder if necessary

		for ( String aet : allAET )
		{
System_Out_Display.addSaveMsg( "tmwkl.migrateConfiguration: treating aet " + aet );		//$NON-NLS-1$
			WorklistQueryingModality config = new WorklistQueryingModality();
			config.setAet( aet );

			// load rooms
			String rooms = aetToRoom.getProperty( aet );
			// Rooms come from a comma-separated list, e.g. "R1,R2" gives two rooms.
			if ( rooms != null && !rooms.isEmpty() )
			{
				config.setRooms( StringUtilities.getTokensList( rooms, ",") ); //$NON-NLS-1$
			}

			// load modalities
			boolean filterOnMod = thisLorratecApplication.getBooleanProperty( "checkModalityFromAET", false ); //$NON-NLS-1$
			String mods = aetToModality.getProperty( aet );
			if ( mods != null && !mods.isEmpty() )
			{
				// With checkModalityFromAET on, modalities act as a filter only when the AET has
				// no rooms, so rooms take precedence; with it off, the raw string is sent as a
				// forced modality instead.
				if ( filterOnMod )
				{
					// fill modalities only if rooms are empty
					if ( config.getRooms() == null || config.getRooms().isEmpty() )
					{
						config.setModalities( StringUtilities.getTokensList( mods, ",") ); //$NON-NLS-1$
					}
				}
				else			// actually use them as sent modalities
				{
					config.setForceModality( mods );
				}
			}

			config.setTodayOnly( thisLorratecApplication.getBooleanProperty( "checkTodayOnly", false ) ); //$NON-NLS-1$
			config.setUpperCase( thisLorratecApplication.getBooleanProperty( "convertUpperCase", false ) ); //$NON-NLS-1$
			config.setGroupByStudy( groupByAccessionNumber( aet ) );
			config.setAddRequestedProcedureID( addReqProcID( aet ) );
			config.setProtocolCodeCodingScheme( thisLorratecApplication.getProperties( "protocolCodeCodingScheme" ) ); //$NON-NLS-1$

			// A write failure skips only this AET; the others are still migrated.
			try 
			{
				config.writeToFile();
			}
			catch ( IOException e ) 
			{
				System_Out_Display.addSaveError( e, "tmwkl.migrateConfiguration: could not save configuration for " + aet ); //$NON-NLS-1$
			}
		}

		System_Out_Display.addMsg( "tmwkl DONE migrating to 4.10 configuration mode" );		//$NON-NLS-1$
	}

	
	/**
	 * (re-)load querying modalities from configuration files
	 */
	private static synchronized void reloadQueryingModalities()
	{
		if ( WorklistQueryingModality.FILE_PATH.exists() )
		{
			File[] files = WorklistQueryingModality.FILE_PATH.listFiles( new FilenameFilter()
			{
				public boolean accept( File dir, String name )
				{
					return name.endsWith( ".worklistClient.xml" );
				}
			} );

			// Built aside and swapped in once complete, so a missing folder keeps the previous map;
			// a null listing would throw before the swap and also keep it.
			Map<String,WorklistQueryingModality> loaded = new HashMap<String,WorklistQueryingModality>();
			for ( File file : files )
			{
				try 
				{
					WorklistQueryingModality config = new WorklistQueryingModality();
					config.readFromFile( file );
					loaded.put( config.getAet(), config );
				}
				catch ( Throwable e ) 
				{
					System_Out_Display.addSaveError( e, "tmwkl.loadQueryingModalities: could not read configuration from file " + file ); //$NON-NLS-1$
				}
			}
			queryingModalities = loaded;
		}
		else
		{
			// With no folder the map is left as it was, not cleared.
			WorklistQueryingModality.FILE_PATH.mkdirs();
		}
	}



	/**
	 * groupByAccessionNumber
	 */
	private boolean groupByAccessionNumber( String aet )
	{
		// Exact, case-sensitive match of the AET against a comma-separated list of AETs.
		String prop = thisLorratecApplication.getProperties( "groupRspForAET" ); //$NON-NLS-1$

		String tokens[] = StringUtilities.getTokensHE( prop, "," ); //$NON-NLS-1$

		for ( String token : tokens )
		{
			if ( token.equals( aet ) )
			{
				return true;
			}
		}

		return false;
	}



	/**
	 * addReqProcID
	 */
	private boolean addReqProcID( String aet )
	{
		// Same exact-match rule as groupByAccessionNumber, applied to a separate property.
		String prop = thisLorratecApplication.getProperties( "addRequestedProcedureIDForAET" ); //$NON-NLS-1$

		String tokens[] = StringUtilities.getTokensHE( prop, "," ); //$NON-NLS-1$

		for ( String token : tokens )
		{
			if ( token.equals( aet ) )
			{
				return true;
			}
		}

		return false;
	}



	/**
	 * get an existing worklist querying modality configuration
	 * @param aet				AET of the modality
	 * @return WorklistQueryingModality
	 */
	public static WorklistQueryingModality getConfig( String aet )
	{
		return queryingModalities.get( aet );
	}



	/**
	 * get a set of all the AETs for which there are configurations
	 * @return Set<String>
	 */
	public static Set<String> getConfigAETList()
	{
		// Returns the key set of the current map; the next reload replaces the map rather than
		// changing this set, and removals from it change that map.
		return queryingModalities.keySet();
	}



	/**
	 * remove an existing configuration
	 * @param aet				AET of the configuration to remove
	 */
	public static void removeConfig( String aet )
	{
		WorklistQueryingModality config = queryingModalities.get( aet );
		if ( config != null )
		{
			File file = config.getFile();
			if ( file != null && file.exists() )
			{
				// The result of delete is ignored; if it fails, the reload reads the file again
				// and the AET reappears.
				file.delete();
			}

		}
		reloadQueryingModalities();
	}



	/**
	 * add a new configuration
	 * @param config			new config
	 */
	public static void addConfig( WorklistQueryingModality config ) throws IOException 
	{
		// The file is written first; the map only changes through the reload, so a write that
		// throws leaves it as it was.
		config.writeToFile();
		reloadQueryingModalities();
	}



	/**
	 * modify an existing configuration
	 * @param config			new config
	 */
	public static void modifyConfig( WorklistQueryingModality config ) throws IOException 
	{
		config.writeToFile();
		reloadQueryingModalities();
	}
}
