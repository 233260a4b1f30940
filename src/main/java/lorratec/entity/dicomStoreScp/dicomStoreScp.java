/*
 * Runs an external DICOM store command as a child process in the DICOM directory and keeps
 * restarting it until exit is set. instantiate reads the properties and expands the command
 * template. run first sends an echo to the port to detect another listener, and kills that
 * listener with KillAProcess if found. It then loops: start the process, start a
 * DicomEchoScuWatchdog thread, read output lines, wait for the process to end, then destroy it,
 * stop the watchdog and count a restart. The watchdog reads isActive, getErrorStatus and
 * getTimeOut from this object and calls restartStore, which destroys the process so the loop moves
 * on. The fields p, de, lastActivityTime and error are shared between these threads.
 */
package lorratec.entity.dicomStoreScp;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import lorratec.entity.OldEntity;
import lorratec.generic.thisLorratecApplication;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.ProcessOutputStreamReader;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.PropertiesObjects;

public class dicomStoreScp extends OldEntity
{
    dicomStoreGUI dicomStoreGUI = null;
    // the store command :
    String cmd = null;
    // le répertoire dicom :
    File dicomDir;
    // le port utilisé :
    int port;
    // le dernier instant de raffraichissement de la seconde ligne :
    long timeOut =0;
    // faut-il redémarrer le service ?
    boolean restart = false;
    // valeur de retour :
    int exitV = 0;
    // faut-il sortir ?
    boolean exit = false;
    // l'entité appelante :
    String callerAet = null;
    // l'erreur fatale lorsque l'on ne la connait pas :
    String magicDeadPhrase = null;
    // une erreur est elle survenue ?
    boolean error = false;
    // y a-t-il des données en cours de transfert ?
    boolean receivingData = true;
    // dicom store scp ou Tmdcmwk :
    boolean isStoreSCP = true;
    //le buffer pour afficher les logs :
    int bufferSize = 25;
    // le mode verbeux ou non :
    boolean verboseMode = false;
    // le watchdog sur Echo :
    DicomEchoScuWatchdog de = null;
    // le dernier message affiché par DCMTK :
    String lastPhrase = null;
    // le premier message affiché
    String firstPhrase = null;
    // le processus courant :
    Process p = null;
    // le ProcessOutputStreamReader :
    ProcessOutputStreamReader outputReader = null;
    // les redémarrages comptabilisés :
    int nbRestart = 0;
    // la date de départ du service :
    long startTime = 0;
    // la date the dernière sortie du programme
    long lastActivityTime = new Date().getTime();

    /**
     * Creates the object
     */
    public dicomStoreScp()
    {
        super( "TM-DicomStoreSCP" );
    }

    /**
     * initialise l'entité
     */
    public void instantiate( String[] args )
    {
        try
        {
            // The start time feeds the hours figure shown by setSecondMessage.
            startTime = new Date().getTime();
            String cmdTemplate = thisLorratecApplication.getMandatoryProperty( "dicomStore" );
            // This works on the raw template: a template containing "storescp" sets isStoreSCP,
            // which then chooses the process name and how output lines are scanned.
            checkType( cmdTemplate );
            String dicomPath = thisLorratecApplication.getMandatoryProperty( "dicomPath" );
            dicomDir = new File( dicomPath );

            // stop only sets exit and calls the parent's stop, so the lines below still run, but
            // run's main loop will not start.
            if ( !dicomDir.exists() )
            {
                System_Out_Display.addSaveError( "!!dicomPath does not exist ("+dicomPath+") exiting" );
                stop();
            }

            String jversion = System.getProperty( "java.version" );
            if ( jversion.startsWith( "1.1" ) || jversion.startsWith( "1.2" ) )
            {
                System_Out_Display.addSaveError( "!!Java version must be at least 1.3 ("+jversion+") exiting" );
                stop();
            }

            port = thisLorratecApplication.getIntProperty( "storeScpPort" );

            PropertiesObjects context = new PropertiesObjects();
            // The placeholders available to the dicomStore template are entitydir, dicompath and
            // storeScpPort.
            context.put( "entitydir", new File( "." ).getAbsoluteFile().getCanonicalPath() );
            context.put( "dicompath", dicomDir.getAbsolutePath() );
            context.put( "storeScpPort", ""+port );

            FileTemplate ft = new FileTemplate( context );
            cmd = ft.generateFromString( cmdTemplate );
        }
        catch ( LorratecProperties.NoSuchPropertyException e )
        {
            System_Out_Display.addSaveError( "Property "+e.getProperty()+" must be specified; exiting." );
            stop();
        }
        catch ( IOException e )
        {
            System_Out_Display.addSaveError( e, "IOException in initialisation" );
            stop();
        }
        catch ( FileTemplateException e )
        {
            System_Out_Display.addSaveError( e, "Error in dicomStore command :" + cmd );
            stop();
        } 
        catch ( LorratecProperties.PropertyNumberFormatException e )
        {
            System_Out_Display.addSaveError( "Property '"+e.getProperty()+"' must be an integer ("+e.getValue()+"); exiting." );
            stop();
        }
    }

    /**
     * boucle principale du service
     */
    public void run()
    {
        // Creates the GUI only in graphical mode.
        boolean originalEchoSuccess = false;
        // Outside graphical mode dicomStoreGUI stays null, and setSecondMessage then does nothing.
        if ( thisLorratecApplication.isGraphical() )
        {
            dicomStoreGUI = new dicomStoreGUI( this );
            dicomStoreGUI.displayGUI();
            dicomStoreGUI.setBasicInfo( cmd );
        }

        // premier echo pour detecter une autre appli :
        try
        {
            // The watchdog is only used here for its echo command to localhost on this port; its
            // thread is not started.
            de = new DicomEchoScuWatchdog( this );
            // A failed echo means nothing answers on the port, so the store may start; a
            // successful echo means another program is already listening there.
            if ( !de.testEcho() )
            {
                System_Out_Display.addMsg( "The DICOM port "+port+" is available: starting the DICOM STORE" );
                originalEchoSuccess = true;
            }
            else
            {
                if ( dicomStoreGUI != null )
                    dicomStoreGUI.setSecondMessage( "Another dicomStore already runs on port "+port+"!!!!!" );
                System_Out_Display.addSaveError( "FATAL ERROR: Another dicomStore already runs on port "+port+": exiting" );

                System_Out_Display.addSaveMsg( "Trying to restart DCMTK on port"+port );
                // The process name comes from computeProcessName, for example "storescp104.exe"
                // for a storescp template on port 104.
                KillAProcess kap = new KillAProcess( computeProcessName() );
                if(kap.run()){
                    originalEchoSuccess = true;
                }
                else
                {
                    System_Out_Display.addSaveError( "FATAL ERROR: Cannot restart port "+port+" : exiting" );
                }
            }
        }
        catch ( Throwable e )
        {
            System_Out_Display.addSaveError( e, "During first Dicom Echo" );
            stop();
        }
        finally
        {
            // The probe watchdog is discarded so that the main loop creates a fresh one. If the
            // port was neither free nor freed, ExitDoor ends the program with the
            // CANNOT_RESTART_PORT code.
            de.exit();
            de = null;
            if(originalEchoSuccess == false) {
                ExitDoor.exit(ExitCode.CANNOT_RESTART_PORT.getExitCode(), getClass().getName(), null, "DICOM echo failure");
            }
        }

        // boucle principale :
        while ( !exit )
        {
            try
            {
                lastPhrase = null;

                System_Out_Display.addSaveMsg( " cmd is ["+cmd+"]" );
                System_Out_Display.addSaveMsg( " called in "+dicomDir.getAbsolutePath() );

                // le démarrage du processus
                try
                {
                    // A null environment makes the child inherit this process's environment. The
                    // command string is split on whitespace, and the child runs in dicomDir.
                    p = Runtime.getRuntime().exec( cmd, null, dicomDir );
                }
                catch ( IOException e )
                {
                    System_Out_Display.addSaveError( e, "!!impossible to start dicomStore ("+cmd+") exiting" );
                    exit = true;
                }

                if ( exit )
                {
                    break;
                }

                // fixe le dernier moment d'activité
                lastActivityTime = new Date().getTime();

                // le démarrage de Echo
                if ( de == null )
                {
                    try
                    {
                        // The watchdog constructor throws IllegalArgumentException when an echo
                        // property is missing or not an integer, and stop then sets exit.
                        de = new DicomEchoScuWatchdog( this );
                    }
                    catch ( IllegalArgumentException e )
                    {
                        stop();
                    }
                    de.start();
                }

                if ( exit )
                {
                    break;
                }

                // Boot mode makes the watchdog use the boot gap between checks until its first
                // successful echo.
                de.setBooting( true );

                // The watchdog measures failures from this launch time and calls restartStore once
                // they last longer than maxBootDelay seconds. For example, with 60 a failing echo
                // 61000 ms after launch triggers a restart.
                timeOut = new Date().getTime();
                restart = false;

                try
                {
                    outputReader = new ProcessOutputStreamReader( "TMDCMWK",
                            p,
                            thisLorratecApplication.isDevModeEnabled() );

                    outputReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
                        // Each output line is checked for the dead phrase and for caller
                        // associations. It also refreshes lastActivityTime, which lets isActive
                        // spare the watchdog an active echo.
                        public void onNewLine(ProcessOutputStreamReader reader, String line) {
                            scanLastPhrase( line );

                            lastActivityTime = new Date().getTime();
                        }
                    });

                    outputReader.start();
                    // waitFor also returns when killProcess destroys the process from restartStore
                    // or stopEntity; join then waits for the reader to finish draining the output.
                    p.waitFor();
                    outputReader.join();
                }
                catch ( Exception e )
                {
                    System_Out_Display.addSaveError( "QueryRetrieve.retrieve_subProcess:" + e );
                }
                finally
                {
                    try 
                    {
                        // Any Throwable from destroy is ignored so the loop reaches its cleanup.
                        p.destroy();
                    } 
                    catch ( Throwable e ) 
                    {
                    }
                }

                System_Out_Display.addSaveMsg( "dicomStore :  service stopped" );
            }
            catch ( Exception e )
            {
                System_Out_Display.addSaveError( e, "dicomStore "+e.toString() );
            }
            finally
            {
                // Every loop pass, whatever its cause, destroys the process, stops and joins the
                // watchdog and increments nbRestart.
                killProcess();
                killEcho();
                nbRestart++;
            }// finally
        }// while
        System_Out_Display.addMsg( "dicom Store exit " );
    }

    public dicomStoreGUI getDicomStoreGUI()
    {
        return dicomStoreGUI;
    }

    /**
     * Set the status message
     */
    public void setSecondMessage( String message )
    {
        // Hours are whole hours from integer division by 3600000, for example 5400000 ms elapsed
        // shows as 1 hour.
        if ( dicomStoreGUI != null )
            dicomStoreGUI.setSecondMessage( message + " ("+nbRestart+" restarts in "+( new Date().getTime() - startTime ) / 3600000+" hours)" );
    }


    /**
     * Sets the exit flag before the thread is interrupted, so the main loop ends.
     */
    public void stop()
    {
        // exit is set before the parent's stop so that the main loop ends instead of launching a
        // new process.
        exit = true;
        super.stop();
    }

    /**
     * Sets the status to stop
     */
    public synchronized void stopEntity()
    {
        // Setting exit and then destroying the process lets waitFor return, so run performs its
        // cleanup and leaves the loop.
        System_Out_Display.addSaveMsg( "Stop this entity ..." );
        exit = true;
        killProcess();
    }
    
     /** redémarre le processus et relance Echo */
    public synchronized void restartStore()
    {
        System_Out_Display.addSaveMsg( "restart this entity ..." );
        // on demande le restart :
        restart = true;
        // exit stays false here, so after the destroyed process ends, run's loop starts a new
        // process and watchdog.
        nbRestart++;
        // on kill le processus, on boucle... on kill Echo et on reboucle :
        killProcess();
    }

    /** Kill du processus */
    protected synchronized void killProcess()
    {
        // Synchronized with the other kill methods; p is cleared so a second call does nothing.
        if ( p != null )
        {
            p.destroy();
            p = null;
        }
    }

    /** kill de Echo*/
    protected synchronized void killEcho()
    {
        try
        {
            if ( de != null )
            {
                // exit wakes the watchdog from its wait, and join blocks until its thread leaves
                // its loop; if interrupted, de is left set.
                de.exit();
                de.join();
                de = null;
            }
        }
        catch ( InterruptedException e )
        {

        }
    }

    public long getTimeOut()
    {
        return timeOut;
    }

    public void setVerboseMode( boolean verbose )
    {
        verboseMode = verbose;
        // Both the watchdog and the output reader are dereferenced, so this must be called while
        // the store process is running.
        de.setVerboseMode( verbose );
        outputReader.setVerbose( verbose );
    }

    public boolean getVerboseMode()
    {
        return verboseMode;
    }

    public int getPort()
    {
        return port;
    }

    public File getDicomDir()
    {
        return dicomDir;
    }

    public String getApplicationName()
    {
        return "TM-DicomStoreSCP";
    }

    public String getLastPhrase()
    {
        return lastPhrase;
    }

    public void checkType( String cmdLine )
    {
        isStoreSCP = cmdLine.indexOf( "storescp" ) >= 0;
    }

    public boolean isActive( long now )
    {
        // For example, 1500 ms since the last output line gives false, and the watchdog then sends
        // a real echo.
        long diff = now-lastActivityTime;
        return diff <= 1000;
    }

    public void setMagicDeadPhrase( String phrase )
    {
        magicDeadPhrase = phrase;
    }


    public String computeProcessName()
    {
        String proc = null;
        if ( isStoreSCP )
        {
            proc = "storescp"; // pour dicomSTore
        }
        else
        {
            proc = "tmdcmwk"; // pour TmDCMWK
        }
        // The port is appended to the base name, and then ".exe".
        proc = proc+port;
        proc = proc+".exe";

        return proc;
    }

    public void scanLastPhrase( String phrase )
    {
        if ( phrase != null )
        {
            // A trimmed line starting with the dead phrase sets error. The watchdog then treats
            // every check as a failure until resetErrorStatus clears it.
            if ( magicDeadPhrase != null && phrase.trim().startsWith( magicDeadPhrase ) )
            {
                error = true;
            }

            // en tmdcmwk le premier Association Received
            if ( !isStoreSCP && phrase.trim().startsWith( "Association Received" ) )
            {
                // Lines where "ECHOSCU" appears at a position greater than zero are skipped, so
                // echo associations are not logged as callers.
                if ( phrase.indexOf( "ECHOSCU" ) <= 0 )
                {
                    callerAet = phrase;
                    System_Out_Display.addSaveMsg( "The following entity has established a connection : "+callerAet );
                }
            }
        }
    }

    public void resetErrorStatus() 
    {
        error = false;
    }

    public boolean getErrorStatus() 
    {
        return error;
    }

}
