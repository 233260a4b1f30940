package lorratec.entity.dicomStoreScp;

import java.io.IOException;
import java.util.Date;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;

/**
 * Background thread that echoes the local store port at intervals. It restarts the store once
 * echoes have failed for longer than maxBootDelay since the last store timestamp, and then ends
 * itself.
 */
public class DicomEchoScuWatchdog extends Thread  
{


    // la commande d'echo :
    DicomEchoScu cmd = null;
    // le mode verbeux ou non :
    boolean verboseMode = true;
    // le buffer pour afficher les logs :
    int bufferSize = 6;
    // le mot attendu en cas de succès :
    String successWord = null;
    //le dicomStore :
    dicomStoreScp myDicomStore = null;
    // est-ce encore le bootage ?
    boolean booting = true;
    // durée bootage
    int maxBootTime;
    // durée entre deux echos :
    int timeBetweenCheck;
    int timeBetweenCheckForBoot;
    // la chaine signifiant un échec permanant
    String magicDeadPhrase = null;
    //le timeout :
    int timeOutEcho;

    // faut-il sortir ?
    boolean exit = false;

    /**
     * Reads the interval, timeout and boot-delay properties, and aims the echo at localhost on the
     * store's port. A missing or non-integer property becomes IllegalArgumentException. The
     * timeOutEcho value is logged but is not passed to the echo command, which keeps its default
     * of 20 seconds.
     */
    public DicomEchoScuWatchdog( dicomStoreScp store ) throws IllegalArgumentException 
    {
        super( "DicomEchoScu" );

        myDicomStore = store;
        verboseMode = store.getVerboseMode();


        // récupération des propriétés :
        try
        {
            timeBetweenCheck = thisLorratecApplication.getIntProperty( "dicomEchoGap" );
            timeBetweenCheckForBoot = thisLorratecApplication.getIntProperty( "dicomEchoBootingGap" ); 
            timeOutEcho = thisLorratecApplication.getIntProperty( "dicomEchoTimeout" );
            maxBootTime = thisLorratecApplication.getIntProperty( "maxBootDelay" );
            magicDeadPhrase = thisLorratecApplication.getProperties( "magicDeadPhrase" );
            // An empty magicDeadPhrase means none. Only a non-empty phrase is pushed to the store,
            // because an empty prefix would match every output line.
            if ( magicDeadPhrase.compareTo( "" ) == 0 )
            {
                magicDeadPhrase = null;
            }
            else
            {
                myDicomStore.setMagicDeadPhrase( magicDeadPhrase );
            }
            cmd = new DicomEchoScu( "localhost", myDicomStore.getPort() );
        }
        catch ( LorratecProperties.NoSuchPropertyException e )
        {
            System_Out_Display.addSaveError( "Property not found, exiting :" + e.getProperty() );
            throw new IllegalArgumentException( e.getProperty() );
        } 
        catch ( LorratecProperties.PropertyNumberFormatException e )
        {
            System_Out_Display.addSaveError( "Property " + e.getProperty() +
                                             " is not a valid integer (" +
                                             e.getValue() +
                                             ") , exiting : dicomEchoGap, dicomEchoFirstGap or dicomEchoTimeout" );
            throw new IllegalArgumentException( "dicomEchoGap, dicomEchoFirstGap or dicomEchoTimeout" );
        }


        System_Out_Display.addSaveMsg( "Dicom Echo command is :" + cmd.getCommand() );
        System_Out_Display.addSaveMsg( "Dicom Echo time between checks is :" + timeBetweenCheck );
        System_Out_Display.addSaveMsg( "Dicom Echo time between checks for boot is :" + timeBetweenCheckForBoot );
        System_Out_Display.addSaveMsg( "Dicom Echo maximum boot delay is :" + maxBootTime );
        System_Out_Display.addSaveMsg( "Dicom Echo timeout is :" + timeOutEcho );
    }

    /**
     * Each pass waits, then checks the store. A failure is timed against the store's getTimeOut()
     * stamp. For example, with maxBootDelay=60, a restart happens once more than 60000 ms have
     * passed. The loop then exits, because the store loop creates a new watchdog.
     */
    public void run()
    {
        while ( !exit ) {
            try {
                int sleepTime;

                try {
                    sleepTime = booting ? timeBetweenCheckForBoot : timeBetweenCheck;
                    if ( verboseMode )
                    {
                        System_Out_Display.addMsg( "Next Echo in "+sleepTime+" sec" );
                    }
                    // Waiting on this monitor lets exit() wake the thread at once through
                    // notifyAll(), instead of sleeping out the whole interval.
                    synchronized ( this ) {
                        wait( sleepTime * 1000 );
                    }
                } catch ( InterruptedException e ){
                }

                // Checked again after the wait and after the echo, so a stop requested meanwhile
                // does not trigger a restart.
                if (exit) break;

                boolean result = true;

                // A dead phrase seen in the store output counts as failure even when echoes
                // answer.
                result = !myDicomStore.getErrorStatus() && isStoreScpOK();

                if (exit) break;

                if(!result) {
                    myDicomStore.setSecondMessage( "Not successfull Echo @"+new Date().toLocaleString() );

                    long gapBetweenEchoAndLastOutput = new Date().getTime() - myDicomStore.getTimeOut();

                    if(booting) {
                        System_Out_Display.addSaveMsg("dicomEcho : time since boot : " + gapBetweenEchoAndLastOutput + " (max :" + maxBootTime + ")");
                    }

                    // if maximum waiting time has been reached, then restart.
                    if(gapBetweenEchoAndLastOutput > maxBootTime * 1000) {
                        myDicomStore.restartStore();
                        exit = true;
                    }
                } else {
                    if ( booting )
                    {
                        System_Out_Display.addSaveMsg( "end of boot detected" );
                        booting = false;
                    }

                    myDicomStore.setSecondMessage( "Successfull Echo @"+new Date().toLocaleString() );
                }
            } catch (Exception ex) {
                System_Out_Display.addSaveError("Exception in dicomEcho main loop"+ex.toString());
            }
        }

        System_Out_Display.addSaveMsg("exit dicom echo");
    }


    /**
     * Returns recent activity status or triggers an actual echo if needed.
     * @return "true" if application is OK
     */
    public boolean isStoreScpOK() {
        // Recent output from the store (within 1000 ms) is taken as proof of life, which avoids
        // running an external echo while it is busy.
        boolean res = false;

        // The dicom store scp is active if it has received input within the last second.
        boolean isOk = myDicomStore.isActive( new Date().getTime() );

        // If active
        if(isOk) {
            // We consider the application to be responding OK
            res = true;
        }
        else {
            // No output was received in the last second, so we launch an active Echo.

            try {
                res = testEcho();
            } catch (Exception ex) {
                System_Out_Display.addSaveError("Exception in dicomEcho main loop"+ex.toString());
            }
        }
        return res;
    }

    /**
     * This methods launches an Echo and return true if it succeeded.
     */
    public boolean testEcho() throws IOException
    {
        return cmd.run();
    }

    public void setVerboseMode( boolean verbose )
    {
        verboseMode = verbose;
    }

    /** cette méthode est appelée lorsque le Store est relancé */
    public void setBooting( boolean value )
    {
        booting = true;
    }

    /**
     * Synchronized so that notifyAll() holds the monitor that run() waits on.
     */
    public synchronized void exit()
    {
        exit = true;
        notifyAll();
    }

}
