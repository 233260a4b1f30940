/*
 * Polls a configured input directory every five seconds for relay files and starts a QrRelayFiles
 * thread for each file not seen before. instantiate reads the directory, an optional extension
 * filter and the QR preset, then builds the shared movescu template. run loops until a stop is
 * requested. getNewFiles lists the directory and drops paths already handed out, which are
 * remembered for the life of the object.
 */
package lorratec.entity.qrRelay;

import java.io.File;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import lorratec.awt.EntityGUI;
import lorratec.db.util_2;
import lorratec.entity.OldEntity;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.entity.tmrhe.qrPresetManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.System_Out_Display;

public class qrRelay extends OldEntity {
    private Thread tms_thread = null;
    private EntityGUI tmsgui;

    private String directory = null;
    private String fileExtension = null;

    /**
     * Set to false when any configuration step fails.
     */
    private boolean instantiated = true;

    /**
     * Full paths already dispatched, stored as both key and value.
     */
    private Hashtable filesAlreadyRead = new Hashtable();

    /**
     * Reads and checks the entity configuration and prepares the movescu command.
     */
    public void instantiate(final String[] args) {
		try {
		    directory = thisLorratecApplication.getProperties("inputDirectory");
		    if (directory == null || directory.isEmpty()) {
			    System_Out_Display.addSaveError("Variable [inputDirectory] must be filed");
			    instantiated = false;
			} else {
			    File f = new File(directory);
			    if (f == null || f.isDirectory() == false) {
					System_Out_Display.addSaveError("inputDirectory [" + directory + "] is not a valid directory on disk");
				    instantiated = false;
				} else {
			        // A trailing separator lets getNewFiles build paths by plain concatenation:
			        // without it, "in" plus "a.qr" would give "ina.qr".
			        if (!directory.endsWith(File.separator)) directory = directory + File.separator;
			    }
			}

		    fileExtension = thisLorratecApplication.getProperties("inputFilesExtension");

			qrPresetManager cipm = qrPresetManager.getPresetManager();
     		QrInfo ci = (QrInfo)cipm.getPreset(thisLorratecApplication.getProperties("QRpreset"));
			// Sets the static template that every QrRelayFiles thread reads, so it runs here,
			// before run starts any thread.
			QrRelayFiles.setMovescuCommand(ci);
		} catch (Throwable t) {
			System_Out_Display.addSaveError(t, "Impossible to instantiate the entity.");
			instantiated = false;
		}
		System.out.println("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(),0) + " |  (" + Thread.currentThread() + ") qrRelay.instantiate");

    }

    /**
     * Thread main.
     */
    public void run() {
		tms_thread = Thread.currentThread();

		startTheGui();

		Vector files = null;
		while (!isStopRequested()) {
			files = getNewFiles();
			// The loop sleeps only when nothing new was found; after dispatching files it polls
			// again immediately.
			if (files == null || files.isEmpty()) {
		try {
				Thread.sleep(5000);
				} catch(InterruptedException e) {}
				continue;
			}

			for (int i = 0; i < files.size(); i++) {
		// Each file gets its own thread, and the threads are not joined, so several files can be
		// retrieved in parallel.
		QrRelayFiles qrrf = new QrRelayFiles((String) files.elementAt(i));
     		 	qrrf.start();
			}
		}
    }

    /**
     * Returns the name of the application.
     * @return java.lang.String
     */
    public String getApplicationName() {
	  	return "TM-QueryRetrieve relay";
    }

    protected void startTheGui() {
		System.out.println("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(),0) + " |  (" + Thread.currentThread() + ") qrRelay.startTheGUI");
		if(thisLorratecApplication.isGraphical()) {
			tmsgui = new EntityGUI(350, 140, 400, 90);
			tmsgui.displayGUI();
		}
		System.out.println("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(),0) + " |  (" + Thread.currentThread() + ") qrRelay.startTheGUI done");
	}

    private Vector getNewFiles() {
		Vector result = new Vector();

		try {
	    	File f = new File(directory);
	    	String[] list = null;
	    	if (fileExtension == null || fileExtension.isEmpty()) {
	    		// Without an extension every entry name is returned, directories included.
	    		list = f.list();
    		} else {
				list = f.list(new ExtOnlyFilter(fileExtension));
			}
			// list returns null when the directory cannot be read, which yields no files rather
			// than an error.
			if(list != null)
	    	{
		        for (String aList : list)
		            result.addElement(directory + aList);
	    	}
		} catch (Throwable t) {
			System_Out_Display.addSaveError(t, "Impossible to get new files from directory [" + directory + "]: suicide");
			// Any exception while listing ends the process with a dedicated exit code.
			ExitDoor.exit(ExitCode.SUICIDE_QR_INPUT_DIR_NOT_READABLE.getExitCode(),
					getClass().getName(), t, "Impossible to get new files from directory");
		}

        Vector resultNew = new Vector();
    	String file;
    	for(int i=0; i<result.size(); i++) {
    		file = (String) result.elementAt(i);
    		// Each path is returned only once; a file that reappears under the same name is
    		// ignored.
    		if (filesAlreadyRead.containsKey(file)) continue;
    		filesAlreadyRead.put(file,file);
    		resultNew.addElement(file);
		}
		return resultNew;
    }
}
