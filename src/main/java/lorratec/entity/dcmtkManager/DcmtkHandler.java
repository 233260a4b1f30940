package lorratec.entity.dcmtkManager;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.event.DefaultEventProducer;

/**
 * This class handles a given Port
 * It starts and stops the process for the dcmtk service
 * It tests the free port
 * It starts and monitors a thread
 * It provides feedback on state
 * It fires events when service goes down or up
 */
public class DcmtkHandler extends Thread
{

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	//Types of port only based on standard DICOM services
	public enum PortType {
		Store,Worklist,QR,Mpps,StorageCommit
	};
	public enum PortStatus 
	{Idle,Busy,Broke,Off,Starting}
	
	//for display porpuse (only three possibilities)
	public enum PortActivity{Idle,Busy,Off}
	//for last echo status
	public enum EchoStatus{OK,KO,NotYet}
	// common attributes for all port types
	private PortType type;
	private int port=-1;
	private String options="";
	private String brand="";
	private String description="";
	private String modality="";
	private String room="";
	private String processName;
	private File dicomDir;
	private File fLog;
	private long startTime;
	private String outputDcmPath="";
	private PortStatus status; 
	//last result of dicom echo
	private EchoStatus lastEchoStatus;
	
	/**
	 * Cleared only by stopPort(). It ends the monitoring loop after the current sleep.
	 */
	private boolean ALIVE=true;	

	//initial time between 2 checks in ms
	private long waitingTime=5*1000;

	private DefaultEventProducer eventProducer = new DefaultEventProducer();

	/** constructor for a Dicom port
	* @param type 
	* @param port 
	* @param options
	* @param brand
	* @param description
	* @param modality
	* @param room
	* @param dicomPath
	**/
	public DcmtkHandler(PortType type,int port,String options,String brand,String description,String modality,String room,String dicomPath)
	{ 
		//give thread a group to name it
		super(new ThreadGroup("dcmtk"+type.toString()+port),"dcmtk"+type.toString()+port);
		this.status=PortStatus.Starting;
		this.lastEchoStatus=EchoStatus.NotYet;
		this.type=type;
		this.port=port;
		this.options=options;
		if(brand!=null)
			this.brand=brand; 
		if(description!=null)
			this.description=description;
		if(modality!=null)
			this.modality=modality; 
		if(room!=null)
			this.room=room;
		// dicomPath must be non-null: it is trimmed before use. The drive conversion depends on
		// the port type, so type must be assigned first.
		dicomDir=new File(dcmtkManager.convertDrive(dicomPath.trim(),this.type));
		createLogDirectory();
		if(type==PortType.Store){
			processName=("dcmtkS"+this.port)+".exe";
			outputDcmPath=(" -od "+FileUtilities.quotePath(dicomDir.toString()));
			
			//log activity File
			fLog=new File("./sysinfo/msgS"+this.port+".log");	
		}
		else if(type==PortType.Worklist){
			processName=("dcmtkW"+this.port)+".exe";
			outputDcmPath=(" -dfp "+FileUtilities.quotePath(dicomDir.toString()));
			fLog=new File("./sysinfo/msgW"+this.port+".log");	

		}
		else if(type==PortType.QR){
			processName=("dcmtkQR"+this.port)+".exe";
			outputDcmPath=(" -od "+FileUtilities.quotePath(dicomDir.toString()));
			fLog=new File("./sysinfo/msgQR"+this.port+".log");	
		
		}
		else if(type==PortType.Mpps){
			processName=("dcmtkM"+this.port)+".exe";
			outputDcmPath=(" -od "+FileUtilities.quotePath(dicomDir.toString()));
			fLog=new File("."+File.separatorChar+"sysinfo"+ File.separatorChar+"msgM"+this.port+".log");	
		
		}	
		else if(type==PortType.StorageCommit){
			processName=("dcmtkSC"+this.port)+".exe";
			outputDcmPath=(" -od "+FileUtilities.quotePath(dicomDir.toString()));
			fLog=new File("."+File.separatorChar+"sysinfo"+ File.separatorChar+"msgSC"+this.port+".log");	
		
		}	
	


	}

		/**
		 * Try to create the "sysinfo" directory
		 */
		private void createLogDirectory() {
			Path path = Paths.get("sysinfo");
			try {
				Files.createDirectory(path);
			} catch (FileAlreadyExistsException e) {
				LOGGER.info("The sysinfo directory already exists, not need to recreate it.");
			} catch (IOException e) {
				LOGGER.error("Something went wrong while creating the sysinfo directory", e);
			}
		}



	/** 
	* Checks that the dicom path exists, creates it if needed and shows an error dialog if it still does not exist
	* Does not update info on status as thread is not yet launched
	* @return true or false depending on the path given if it exist or not
	**/
	public boolean initialize()
	{
		//dicomDir has been configured according to "dicomPath" and the PortType during constructor
		if(dicomDir==null)
		{
			return false;
		}
		if(!dicomDir.exists())
			dicomDir.mkdirs();
		if(!dicomDir.exists())
		{
			LorratecDialog.okDialog("Impossible to start port "+this.port,"DicomPath does not exist ("+dicomDir+") exiting"+" (Port: "+type+" "+port+")",thisLorratecApplication.getReferenceFrame(),LorratecDialog.ICON_ERROR, true, false);
			LOGGER.error("DicomPath does not exist ("+dicomDir+") exiting"+" (Port: "+type+" "+port+")");
			return false;
		} else {
			return true;
		}
	}
	

	public void run() 
	{
		// The four branches cover each combination of "something listens on the port" and "a
		// process with this name is already in the list". Each branch calls isFreePort() again, so
		// the port state can change between tests.
		if(isFreePort() && !dcmtkManager.vProcessName.contains(processName))
		{
			startPort();
		    monitorThread();
		}
	    //restart thread with same command, must kill process beforehand
	    else if(isFreePort() && dcmtkManager.vProcessName.contains(processName))
		 {
	    	dcmtkManager.killProcessByName(processName);
	    	startPort();
		    monitorThread();
		 }
		//port is already busy
	    else if(!isFreePort()&& !dcmtkManager.vProcessName.contains(processName))
		{
			 LOGGER.error("Port "+this.port+" is already used for another dcmtk or application");
			 LOGGER.error("Need to change configuration for "+this.type+" "+this.port+" / "+this.brand+" / "+this.modality+" / "+this.description);
			setBroke();
		}
		//port and process name are already ok
		else if(!isFreePort()&& dcmtkManager.vProcessName.contains(processName))
		{
			monitorThread();
		}
		
	}

	/** starts the dcmtk process for the port
	 * */
	 public void startPort()
	 {
		 try 
		 {
			 // The first test after a launch waits intervalBeforeFirstTest, giving the new process
			 // time to open its port.
			 waitingTime=dcmtkManager.intervalBeforeFirstTest;
			 
			 String exeCmd="";
			 if(type==PortType.Store)
			 {
				 //get complete dicom exe path
				 exeCmd=dcmtkManager.dicomStoreExe;
				 		 }
			 else if(type==PortType.Worklist)
			 {
				//get complete dicom exe path
				 exeCmd=dcmtkManager.dicomWklExe;
				 
			 }
			 else if(type==PortType.QR){
				 exeCmd=dcmtkManager.dicomQRExe;
			 }
			 else if(type==PortType.Mpps){
				 //get complete dicom exe path
				 exeCmd=dcmtkManager.dicomMppsExe;
			 }
			 else if(type==PortType.StorageCommit){
				 //get complete dicom exe path
				 exeCmd=dcmtkManager.dicomStorageCommitExe;
			 }
			 
			 //keep only the name of the exe + absolute path
			 String exePath=exeCmd.substring(0,dcmtkManager.getExeEnd(exeCmd)).replace('/',File.separatorChar);

			 String whereExeIs="."+File.separatorChar+"temp"+File.separatorChar+processName;
			 //clear old exe
			 if(new File(whereExeIs).exists())
			 {
			    String command=(File.separatorChar=='\\'?"cmd.exe /c del /F ":"rm -f ")+whereExeIs;
			    try
			    {

			        ExecuteCommand executeCommand =new ExecuteCommand(command);
			        executeCommand.setMustWaitUntilEndOfProcess(true);
			        executeCommand.run();
			        int exitCode = executeCommand.getExitCode();
			        if(exitCode!=0)
					{
						LOGGER.error("Trying to delete .exe in ."+File.separatorChar+"temp folder ("+command+"): exit code "+executeCommand.getExitCode()+": "+executeCommand.getErrorOutput());
					}
			    }
			    catch (Throwable t)
			    {
			    	LOGGER.error("Trying to delete .exe in ."+File.separatorChar+"temp folder ("+command+")",t);
	        	
			    }
			 }
			 //create exe
			 while(!new File(whereExeIs).exists())
			 {
			 	String command=File.separatorChar=='\\'?"cmd.exe /c copy /B "+exePath+" "+whereExeIs+" /Y":"cp "+exePath+" "+whereExeIs;
				ExecuteCommand executeCommand = new ExecuteCommand(command);
		        try
			    {

			        executeCommand.setMustWaitUntilEndOfProcess(true);
			        executeCommand.run();
			        int exitCode = executeCommand.getExitCode();
			        if(exitCode!=0)
					{
						LOGGER.error("Trying to create .exe in ."+File.separatorChar+"temp folder ("+command+"): exit code "+executeCommand.getExitCode()+": "+executeCommand.getErrorOutput());
					}
					if(!new File(whereExeIs).exists())
					{
						LOGGER.error("Trying to create .exe in ."+File.separatorChar+"temp folder ("+command+"): file was not copied ");
					}
			        
			     }
			     catch (Throwable t)
			     {
			        	LOGGER.error("Trying to create .exe in ."+File.separatorChar+"temp folder ("+command+")",t);
	        	
			     }
			     if(!new File(whereExeIs).exists())
			     {
			        	setBroke();
			        	return;
			     }
			        
			 }
			 if (!dicomDir.exists())
			 {
				if (!dicomDir.mkdir()) 
				{
					setBroke();
					LOGGER.error("Error in output file : "+dicomDir.getAbsolutePath()+"("+this.toString()+")");
					return;
				 }   
			 }
				// The per-port copy in temp is launched through detachProcess. Each port then has
				// a distinct process name, which killMyProcess and the process list can target.
				// Output goes to the port's log file, whose modification time drives the
				// monitoring.
				String launcher="."+File.separator+"tools"+File.separator+"detachProcess.exe "+dcmtkManager.consoleReaderExe+" ./temp/"+processName+" "+options+" " +outputDcmPath+" "+port+" ./sysinfo/"+fLog.getName();
				if (LOGGER.isDebugEnabled())
				 {
				        LOGGER.info("Launch: "+launcher);
				 }
				 // The exec result is not kept. Liveness is inferred only from the process list
				 // and the log file's timestamp.
				 Runtime.getRuntime().exec(launcher);
				 startTime=System.currentTimeMillis();
				 setStarting();
				 LOGGER.info("Start port : "+this.toString());

		 } catch (IOException e) {
			LOGGER.error("Problem while starting port",e);
		 
		 }
		 
	 }

	 /**
	 * kills process in charge of port
	 */
	public void stopPort()
	 {
		 try 
		 {
		   String commandDelete=(File.separatorChar=='\\'?"cmd.exe /c del /F .\\temp\\":"rm -f ./temp/")+processName;
		   // Actual kill process 
		   killMyProcess();
		   //delete process when everything is finished
		   Runtime.getRuntime().exec(commandDelete); 

		 }
		 catch (IOException e) 
		 {
			LOGGER.error("Problem while stopping port",e);
		  }
		 LOGGER.info("Stop port : "+this.toString());
		 //need to update process list
		dcmtkManager.scanProcess();

		 ALIVE=false;	 
	 }
	 
	 
	 /** 
	 * kills the process until it is no longer in the process list, then starts the port again
	 */
	private void restartPort()
	 {
		 // kill process
		 do
		 { 
			 killMyProcess();
			 try
			 {
				 Thread.sleep(1000);
			 }
			 catch (InterruptedException e)
			 {
				 e.printStackTrace();
			 }
			  dcmtkManager.scanProcess();
		  }
		 while(dcmtkManager.vProcessName.contains(getProcessName()));
		 startPort();
	 }

	 /** 
	 * Monitors the process and starts again at some intervals till it stops
	 *  - health of dicom management
	 * - echos the dicom port in order to have fresh activity log
	 * - monitors time  between 2 echo request
	 * - monitors last dcmtk echo request to try to restart
	 * Things that can go wrong:
	 * - automatic creation of directories is not allowed by the OS
	 * - dicomManagement defines the server for dcmtk but it has not been started
	 * - another server has using the same port (at some moment or someone has automatically created a job)
	 */
	 private void monitorThread()
	 {
		 try
		 {
			 waitingTime=dcmtkManager.intervalBeforeFirstTest;
			 while (ALIVE)
			 {
				 Thread.sleep(waitingTime);			 
				 //if port off wait another interval before testing again
				 if(status!=PortStatus.Off)
				 {
					 if((type==PortType.Store)&&(!dicomDir.exists()))
					 {
						 setBroke();
						 //recreate
						 dicomDir.mkdir();
						 //restart process to check new directory
						 restartPort();

					 }


					 // Recent log activity means the port is serving traffic, so it is marked Busy
					 // and no echo is sent. Only a quiet log triggers an echo to provoke a log
					 // line.
					 if(!this.isLogActivity(dcmtkManager.intervalLogActivity))
					 {
							 //echo Dicom port to check quality of connection
							 doDicomEcho();
							 //wait for the echo request to be logged
							 Thread.sleep(dcmtkManager.intervalDicomEcho);
							 // The echo is checked against a window of intervalDicomEcho plus 2500
							 // ms, so a log line written while the echo was being sent still
							 // counts. With a 3000 ms echo interval, for example, the window is
							 // 5500 ms.
							 if(this.isLogActivity(dcmtkManager.intervalDicomEcho+2500))
							 { 
								 // normal behavior
								 //kill if out of authorized time
								 if(System.currentTimeMillis()-startTime>dcmtkManager.maxDcmtkActivityInterval)
								 {
									setBroke();
									restartPort();
									waitingTime=dcmtkManager.intervalBeforeFirstTest;
									LOGGER.info("Restart due to reach of maxDcmtkActivityInterval : Free memory ("+this.toString()+")");
								 }
								 else
								 {
									setIdle();
									//waitingTime augmente jusqu'à un max
									if(waitingTime<dcmtkManager.maxIntervalTest-1000)
										waitingTime+=dcmtkManager.intervalStep;
									else
										waitingTime=dcmtkManager.maxIntervalTest;
								 }
							 }
							 else 
							 {
								 //no log activity after the echo: the port did not answer
									 setBroke();
									 // setBroke() leaves Off unchanged. This test therefore
									 // restarts only when the status is Broke, so a port switched
									 // Off meanwhile is not relaunched.
									 if(status!=PortStatus.Starting && status!=PortStatus.Idle && status!=PortStatus.Busy)
									 {
										 LOGGER.info("Restart due to exeeded time after dicom echo ("+this.toString()+")");
										 restartPort();
									 }
									 waitingTime=dcmtkManager.intervalBeforeFirstTest;
							 }
				 	}
					else
					{
						setBusy();				 
						waitingTime=dcmtkManager.intervalBeforeFirstTest;
					}
				}
				 else
				waitingTime=dcmtkManager.intervalBeforeFirstTest;
						
		 	}
		}
		catch (InterruptedException e) 
		{
			LOGGER.error("Problem while monitoring thread",e);
	    }
	 }
	
	/**
	* Tests log modification time
	* @param interval
	* @return true if log has been modified within the define interval
	*/
	public boolean isLogActivity(long interval)
	{
		 // lastModified() returns 0 for a missing file, so a log never written counts as having no
		 // activity.
		 long modified = fLog.lastModified();  
	     long now = new Date().getTime();
	     return ((now-modified)<interval);
	}

	/**
	* checks the freeness of a port
	* @return true if nothing is listening on the port
	*/
	private boolean isFreePort()
	{
		  // A successful connection on localhost means something already listens, so the port is
		  // not free. Every failure, including unknown host and other IO errors, is reported as
		  // free.
		  try 
		  {	
		    InetAddress remote = InetAddress.getByName("localhost");
		    Socket socket=new Socket(remote, this.getPort());
		    //must close it if no error
		    socket.close();
		    return false;
		  }
		  catch (ConnectException e)
		  {
		      return true;
		  }
		  catch (UnknownHostException e) {
			  LOGGER.error("Unknown host",e);
		      return true;
		  }
		  catch (IOException e) {
			  LOGGER.error("Problem while freeing port",e);
			  return true;
		   }
	}
	
	 
	
	//dicom echos
	public void doDicomEcho()
	 {
		 
		 try
		 {
			 String launcher="."+File.separator+"tools"+File.separator+"detachProcess.exe "+dcmtkManager.dicomEchoExe+" "+this.port;
			  Runtime.getRuntime().exec(launcher);
			
		 } catch (IOException e)
		 {
			 LOGGER.error("Problem while echoing dicom",e);
		 }
	 }
	 
	
	 /**
	 * Tries to make a proper kill of the process
	 */
	private void killMyProcess()
	 {
		 try {
			 String commandKill="."+File.separator+"tools"+File.separator+"detachProcess.exe "+dcmtkManager.killerProcess+" "+processName;
			 Runtime.getRuntime().exec(commandKill);
			
		 } catch (IOException e) {
			 LOGGER.error("Problem while killing process",e);
		 }

	 }

	 
	
/**
* test function echo dicom port.
*/
	public void test()
	{
		
		
		new Thread()
		{

			public void run() 
			{
				try {		
					
					// echo request
					doDicomEcho();
					//some time to be logged
					sleep(1000);
					//test if the echo has been logged
					if(!isLogActivity(dcmtkManager.intervalLogActivity))
					{
						lastEchoStatus=EchoStatus.KO;
					}
					else
					{
						lastEchoStatus=EchoStatus.OK;
					
					}
					//fire event to later update the frame title
					eventProducer.fireEvent(new DcmtkHandlerEvent(DcmtkHandler.this));
					//let the test state some time on display
					sleep(dcmtkManager.lastEchoTimeDisplay);
					//reset echo status and display the proper title
					lastEchoStatus=EchoStatus.NotYet;
					eventProducer.fireEvent(new DcmtkHandlerEvent(DcmtkHandler.this));
					
									
										
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				

		 	}
		}.start();
		 
		
	}
	
	/**
	* modify the port and write the new values to file
	* if port, options or dicom dir change, the process is killed and restarted
	 */
	public boolean modify(int newPort,String newOptions,String newBrand,String newDescription,String newModality,String newRoom,String newDicomDir)
	{
		//if only description , room or modality have changed then only write in file
		if(newPort==port && newOptions.compareTo(options)==0 && newDicomDir.trim().compareTo(this.dicomDir.toString().trim())==0)
		{
			// The old entry is removed before the new one is saved, so the port appears only once
			// in the config file.
			removeInFile();
			setBrand(newBrand);
			setDescription(newDescription);
			setModality(newModality);
			setRoom(newRoom);
			saveInFile();
		}
		else
		{
			//kill process
			killMyProcess();
			setBroke();
			//kill entries in file
			removeInFile();
			lastEchoStatus=EchoStatus.NotYet;
	
			//modify everything and update interface
			setPort(newPort);
			if(newOptions!=null)
				setOptions(newOptions);
			if(newBrand!=null) 
				setBrand(newBrand);
			if(newDescription!=null) 
				setDescription(newDescription);
			if(newModality!=null) 
				setModality(newModality);
			if(newRoom!=null) 
				setRoom(newRoom);
			dicomDir=new File(dcmtkManager.convertDrive(newDicomDir.trim(),this.type));
			if(this.type==PortType.Store)
			 {
				processName=("dcmtkS"+this.port)+".exe";
				outputDcmPath=(" -od "+FileUtilities.quotePath(dicomDir.toString()));
				fLog=new File("./sysinfo/msgS"+this.port+".log");

			}
			else if(this.type==PortType.Worklist)
			 {
				processName=("dcmtkW"+this.port)+".exe";
				outputDcmPath=(" -dfp "+FileUtilities.quotePath(dicomDir.toString()));
				fLog=new File("./sysinfo/msgW"+this.port+".log");

			}			
			else if(this.type==PortType.QR)
			 {
				processName=("dcmtkQR"+this.port)+".exe";
				outputDcmPath=(" -od "+FileUtilities.quotePath(dicomDir.toString()));
				fLog=new File("./sysinfo/msgQR"+this.port+".log");
				
			}	
			else if(this.type==PortType.Mpps)
			 {
				processName=("dcmtkM"+this.port)+".exe";
				outputDcmPath=(" -od "+FileUtilities.quotePath(dicomDir.toString()));
				fLog=new File("./sysinfo/msgM"+this.port+".log");
				
			}	
			else if(this.type==PortType.StorageCommit)
			{
				processName=("dcmtkSC"+this.port)+".exe";
				outputDcmPath=(" -od "+FileUtilities.quotePath(dicomDir.toString()));
				fLog=new File("./sysinfo/msgSC"+this.port+".log");
				
			}
			//write all data and restart process
			startPort();
			saveInFile();
		}
		return true;
		
	}
	
	
	
	 
/* -----------------------------------Accesseurs-------------------------------------*/
	public DefaultEventProducer getEventProducer()
	{
		return eventProducer;

	}
	public String getProcessName() 
	{
		return processName;
	}
	
	public void setProcessName(String processName)
	{
		this.processName = processName;
	}

	public File getDicomDir() 
	{
		return dicomDir;
	}

	public void setDicomDir(File dicomDir) 
	{
		this.dicomDir = dicomDir;
	}

	public PortType getType() 
	{
		return type;
	}



	public int getPort() 
	{
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	public String getBrand()
	{
		return brand;
	}
	public void setBrand(String brand) 
	{
		this.brand = brand;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	public EchoStatus getLastEchoStatus()
	{
		return lastEchoStatus;
	}

	public String getModality() 
	{
		return modality;
	}

	public void setModality(String modality)
	{
		this.modality = modality;
	}

	public String getRoom() 
	{
		return room;
	}

	public void setRoom(String room) 
	{
		this.room = room;
	}

	public String getOptions() 
	{
		return options;
	}

	public void setOptions(String options) 
	{
		this.options = options;
	}
	
	public String toString()
	{
		return "Port type:"+type.toString()+" /Port:" + port +" /Brand:" + brand +" /Modality:" + modality +" /Room:" + room +" /Description:" + description +" /processName:" + processName+" /Dicom dir:" + dicomDir.toString();
	}

	/** 
	* Sets port state to starting
	*/
	private void setStarting()
	{
		//only if dcmtkManager has not stopped it
		if(status!=PortStatus.Off && getStatus()!=PortStatus.Starting)
		{
			LOGGER.info("Port Starting : "+this.toString());
			this.status = PortStatus.Starting;
			eventProducer.fireEvent(new DcmtkHandlerEvent(this));

		}
		
	}
	
	private void setIdle() 
	{
		if(status!=PortStatus.Off && getStatus()!=PortStatus.Idle)
		{
			LOGGER.info("Port Idle : "+this.toString());
			this.status = PortStatus.Idle;
			eventProducer.fireEvent(new DcmtkHandlerEvent(this));
		}
	}
	
	private void setBusy() 
	{
		if(status!=PortStatus.Off && getStatus()!=PortStatus.Busy) 
		{
			LOGGER.info("Port Busy : "+this.toString());
			this.status = PortStatus.Busy;
			eventProducer.fireEvent(new DcmtkHandlerEvent(this));
		}
	}
	
	
	private void setBroke()
	{
		if(status!=PortStatus.Off && getStatus()!=PortStatus.Broke)
		{
			LOGGER.info("Port Broke : "+this.toString());
			this.status = PortStatus.Broke;
			eventProducer.fireEvent(new DcmtkHandlerEvent(this));
		}
		
	}
	
	public PortStatus getStatus() 
	{
		return status;
	}

	/** 
	* Set off the associated port
	*/
	public void setOff() 
	{
		
		// some time to be sure that current state have been read before to be overwritten
		try {
			// The cast applies to Math.random() before the multiplication, so it is always 0 and
			// the sleep lasts 0 ms.
			sleep((long)Math.random()*500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		LOGGER.info("Port set OFF : "+this.port);
		status = PortStatus.Off;
		killMyProcess();
		eventProducer.fireEvent(new DcmtkHandlerEvent(this));
		
		
	}
	public void setOn() 
	{
		new Thread()
		{

				public void run() 
				{
						try {
							// (long)(Math.random()+1) is always 1, so the delay is always 1000 ms.
							sleep((long) (Math.random()+1)*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// setOn toggles the port: a port that is not Off is switched Off, and an
						// Off port is switched back on.
						if((status!=PortStatus.Off))
						{
							LOGGER.info("Port set OFF : "+port);
							status = PortStatus.Off;
							killMyProcess();
							eventProducer.fireEvent(new DcmtkHandlerEvent(DcmtkHandler.this));
						}
						else
						{
							LOGGER.info("Port set ON : "+port);
							// Off is left by direct assignment, because the setX helpers refuse to
							// change status while it is Off.
							status = PortStatus.Broke;
							//must set status to broke to let dcmtkManager restart process in this case (as status can be broke or starting), or event th process still exist 

							eventProducer.fireEvent(new DcmtkHandlerEvent(DcmtkHandler.this));
							waitingTime=dcmtkManager.intervalBeforeFirstTest;
							restartPort();

						}

			 	}
			}.start();

		}

	
	/** 
	* port is considered OK if idle, busy or off
	*/
	public boolean isOK() 
	{
		// Starting and Broke count as not OK. Off counts as OK because it is a wanted state.
		if((this.status!=PortStatus.Idle)&&(this.status!=PortStatus.Busy)&&(this.status!=PortStatus.Off))
			return false;
		else
		return true;
			
	}
	
	public boolean isON()
	{
		if((this.status!=PortStatus.Idle)&&(this.status!=PortStatus.Busy)&&(this.status!=PortStatus.Starting))
			return false;
		else
		return true;
	
	}
	
	public PortActivity getActivity()
	{
		// Starting and Broke are displayed as Off.
		if(status==PortStatus.Busy)
			return PortActivity.Busy;
		else if((status==PortStatus.Broke) || (status==PortStatus.Off) || (status==PortStatus.Starting))
			return PortActivity.Off;
		else	if(status==PortStatus.Idle)
			return PortActivity.Idle;
		else
			return PortActivity.Off;
	
	}

	/** 
	*utility for called of appropriate cfg file
	*/
	public void openCfgFile()
	{
		try {
			String cfgFilePath="";
			if(type==PortType.Store)
			 {
				cfgFilePath=dcmtkManager.storePortsFile.replace('/',File.separatorChar);
		
			 }
			 else if(type==PortType.Worklist)
			 {
				cfgFilePath=dcmtkManager.wklPortsFile.replace('/',File.separatorChar);

			}
			 else if(type==PortType.QR)
			 {
				cfgFilePath=dcmtkManager.qrPortsFile.replace('/',File.separatorChar);
				
			}
			 else if(type==PortType.Mpps)
			 {
				cfgFilePath=dcmtkManager.mppsPortsFile.replace('/',File.separatorChar);
				
			}
			 else if(type==PortType.StorageCommit)
			 {
				cfgFilePath=dcmtkManager.storageCommitPortsFile.replace('/',File.separatorChar);
				
			}
			String launcher=dcmtkManager.openCfgFileUtility+" "+cfgFilePath;
			Runtime.getRuntime().exec(launcher);
			
		} catch (IOException e) 
		{
			LOGGER.error("Problem while opening config file",e);

		}
	}
	
	/** 
	* Save config in file with comment according to norm
	* @return true or false depending on successful file access
	*/
	public boolean saveInFile()
	{
		String variable=""+this.port;
		
		//shorten absolute path to relative one
		String localDicomDir=this.dicomDir.getAbsolutePath().replace('/',File.separatorChar);
		
		if(type==PortType.Store)
	 	{
			// The saved path is stored relative to the type's base DICOM path, replacing the
			// absolute path computed above.
			localDicomDir=FileUtilities.computeRelativePath(this.dicomDir,dcmtkManager.dicomStorePath);
	
	 	}
		else if(type==PortType.Worklist)
	 	{
			localDicomDir=FileUtilities.computeRelativePath(this.dicomDir,dcmtkManager.dicomWklPath);

		}	
		else if(type==PortType.QR)
	 	{
			localDicomDir=FileUtilities.computeRelativePath(this.dicomDir,dcmtkManager.dicomQRPath);
		}
		else if(type==PortType.Mpps)
	 	{
			localDicomDir=FileUtilities.computeRelativePath(this.dicomDir,dcmtkManager.dicomMppsPath);
		}
		else if(type==PortType.StorageCommit)
	 	{
			localDicomDir=FileUtilities.computeRelativePath(this.dicomDir,dcmtkManager.dicomStorageCommitPath);
		}

		localDicomDir=localDicomDir.replace('/',File.separatorChar);
		// The entry format is modality;brand;room;options;dir, keyed by port, with the description
		// as comment. Fields containing ';' would shift the columns.
		String value=this.modality+";"+this.brand+";"+this.room+";"+this.options+";"+localDicomDir;
		String comment=this.description;
		String filePath=getFilePath();
		
		try
		{
			thisLorratecApplication.saveThisParameter(filePath,variable,value,comment);	
			return true;	
		
		}
		catch (IOException e)
		{
			LOGGER.error("IO Exception when adding port ("+this.toString()+")");
			e.printStackTrace();
			return false;
		}
	}
	
	private String getFilePath() 
	{
		String filePath="";
		if(type==PortType.Store)
	 	{
			 filePath=dcmtkManager.storePortsFile;
	
	 	}
		else if(type==PortType.Worklist)
	 	{
			 filePath=dcmtkManager.wklPortsFile;
	
		}	
		else if(type==PortType.QR)
	 	{
			 filePath=dcmtkManager.qrPortsFile;

		}	
		else if(type==PortType.Mpps)
	 	{
			 filePath=dcmtkManager.mppsPortsFile;

		}	
		else if(type==PortType.StorageCommit)
	 	{
			 filePath=dcmtkManager.storageCommitPortsFile;

		}
		return filePath;
	}


	/** 
	* remove saved parameters in file, keeps comments, and backs up the old file
	 */
	public boolean removeInFile()
	{
		try
		{
			//retrieve corresponding file path
			String filePath=getFilePath();
	
			File inFile = new File(filePath);
		    
			if (!inFile.isFile()) {
				LOGGER.error("No good file path for deleting ("+this.toString()+")");
		      return false;
		    }
		    
		    //Construct the new file that will later be renamed to the original filename. 
		    File tempFile = new File(inFile.getAbsolutePath() + ".tmp");

		    BufferedReader br = new BufferedReader(new FileReader(filePath));
		    PrintWriter pw =new PrintWriter(new FileWriter(tempFile));
		    
		    String line = null;

		    //Read from the original file and write to the new  unless content matches data to be removed.
		    while ((line = br.readLine()) != null) {

		      // Every line whose trimmed text starts with the port digits, not followed by another
		      // digit, is dropped. Other ports sharing the same prefix, such as 1040 for 104, are kept.
		      String trimmed=line.trim();
		      String key=""+port;
		      if (!(trimmed.startsWith(key) && (trimmed.length()==key.length() || !Character.isDigit(trimmed.charAt(key.length()))))) {
		    	pw.println(line);
		        pw.flush();
		      }
		    }
		    pw.close();
		    br.close();

		    //save backup old in and Replce the old file with the new file
			    File backup=new File(thisLorratecApplication.getProperties("localCfgPath")+File.separator+"backup"+File.separator+inFile.getName()+"_"+inFile.lastModified()+".backup");
			    backup.mkdirs();
			    FileUtilities.moveFile(inFile,backup);
			    // The original has already been moved away. If the rename fails, only the backup
			    // and the .tmp file remain.
			    if (tempFile.renameTo(inFile))
				     return true;
		     else
		    {        
		    	LOGGER.error("Error : File cannot be renamed ("+tempFile.getAbsolutePath()+")");
		    	return false;
		    }
		    
		}
		catch (FileNotFoundException ex) {
			LOGGER.error("FileNotFoundException when deleting port ("+this.toString()+")",ex);
			return false;
		}
		catch (IOException ex) {
			LOGGER.error("IO Exception when deleting port ("+this.toString()+")",ex);
			return false;
		}
	}


	

}
