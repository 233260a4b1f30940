/*
 * Runs an external image-processing plugin on the selected studies in one of two modes chosen from
 * its properties. In directory mode, onButtonPressed clears the inputPath and outputPath folders,
 * exports each study into outputPath through saveFiles, launches the plugin, then reads what it
 * left in inputPath back through getReturnFiles and showResultAndGetDoc. In socket mode,
 * socketLoop connects to the plugin, streams the studies over the connection, answers its progress
 * and dialog requests, and collects the DICOM images it sends back before showResult displays
 * them. The outDir and inDir fields carry the directories between these steps, and cleanup runs
 * both before export and when the command ends. Subclasses supply how a study is loaded and how
 * related information is exported.
 */
package lorratec.extention;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

import org.slf4j.Logger;

import lorratec.awt.ListChoiceDialog;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.ElObjects;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.ExportInDicomCommand;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.SocketFile;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.export.ImageOutputContainer;
import lorratec.profile.IpPortEntry;
import lorratec.util.ArrayUtilities;
import lorratec.util.Controler;
import lorratec.util.DocumentExporter;
import lorratec.util.DocumentImporter;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressMonitorProgressModelAdaptor;
import lorratec.util.SocketUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.memo;
import lorratec.util.properties.PropertiesObjects;
import lorratec.worklist.WkObject;

public abstract class ImageProcessingFile extends PluginCommand{
  private final static Logger  LOGGER=LoggerFactory.getInstance().getDefaultLogger();;
 /**
  * When false, showResultAndGetDoc returns null without importing, so any non-empty result makes
  * showResult report failure.
  */
 protected boolean viewerOpen=true;
 /**
  * Counts onButtonPressed calls in progress: raised on entry and lowered in its finally block, so
  * it returns to its prior value on every exit path.
  */
 protected int pluginRunning=0;
 private static final int DEFAULT_JPEG_QUALITY=75;
 /**
  * Set from inputPath and outputPath in directory mode and read later by saveFiles, getReturnFiles
  * and cleanup; nothing resets them to null afterwards, so values from an earlier call remain in
  * place.
  */
 private File outDir=null,inDir=null;
 /**
  * Written in socketLoop and used for the studies and the dialog replies; the socket is closed in
  * socketLoop's finally block.
  */
 private OutputStream outputStreamSocket=null;
 
 public ImageProcessingFile(File configFile){
  super(configFile);
 }
 
 @Override
 protected boolean onButtonPressed(JFrame iw){
  pluginRunning++;
  try{ 
   // see if standard (in/out) plugin or socket
   String socket=getTrimmedProperty("socket");
   
   // Directories are read only when there is no valid socket definition; with a valid socket
   // getPath is not called.
   if ((socket==null || socket.isEmpty() ||
         !SocketUtilities.isValidSocketDefinition(socket))){ 
    
    // standard (in/out) plugin so get the output/input dirs
    outDir=getPath("outputPath");
    inDir=getPath("inputPath");
   }
   // The socket branch runs only when at least one directory is missing; missing directories
   // without a usable socket end with a message and false.
   if ((outDir==null || outDir.getPath()==null || outDir.getPath().isEmpty()) ||
      (inDir==null || inDir.getPath()==null || inDir.getPath().isEmpty())){
    
    if ((socket!=null && !socket.isEmpty() &&
          SocketUtilities.isValidSocketDefinition(socket))){          
     // socket plugin, start it first!
     List studies=getSelectedStudies(iw);
     // drop the studies of patients that cannot be opened
     warningIfVipPatient(studies);
     //instantiate the memo
     memo md=new memo(Language.translate("Exporting selection"));
     // The plugin application is started before socketLoop, which then keeps retrying the
     // connection while the application starts up.
     launchApplication(studies,false);
     Vector<SocketFile> resultImagesKeys=socketLoop(socket, studies, md, iw);
     // A null result means the connection, the data transfer or the exchange failed, whereas an
     // empty vector means the plugin sent nothing back.
     if (resultImagesKeys==null){
      // an error occured during the interaction between plugin and Lorratec
      LorratecDialog.errorDialog(Language.translate(
        "Errors when interacting with the plugin"),iw);
      return false;
     }
     //display result
     dicomStudy ds=(dicomStudy)studies.get(0);
     return showResult(ds,resultImagesKeys);
    }
    System_Out_Display.addSaveMsg("plugin '"+getActionName()+"' : either the communication must correctly define an \"inputPath\""+
      " and an \"outputPath\", or the plugin must define a \"socket\" to communicate with the Lorratec Application. Stopping.");
    return false;
   }
   // Files from a previous run are removed before exporting so that getFirstGeneratedFile and
   // getReturnFiles see only this run's output.
   cleanup();
   List studies=getSelectedStudies(iw);
   // drop the studies of patients that cannot be opened
   warningIfVipPatient(studies);
  
  
   boolean ok=true;
   //instantiate the memo
   memo md=new memo(Language.translate("Exporting selection"));
   try{
    md.setVisible(true);
    for (int i=0;i<studies.size();i++){
     // The label shows a zero-based index, e.g. the second of three studies reads "1 / 3".
     if (studies.size()>1)
      md.name(Language.translate("Exporting selection")+" ... "+i+" / "+studies.size(),"");
     else md.name(Language.translate("Exporting selection")+" ... ","");
     if (studies.get(i)instanceof dicomStudy){
      dicomStudy ds=(dicomStudy)studies.get(i);
      ds=getInstantiatedStudy(ds,iw);
      // Because && short-circuits, once one export fails saveFiles is no longer called for the
      // remaining studies.
      ok=ok && saveFiles(ds,iw,new ImageOutputContainer(outDir));
     }
     else if (studies.get(i) instanceof ElObjects){
      List<DocMM> list = new ArrayList<DocMM>();
      list.add(((ElObjects)studies.get(i)).getDmRef());
      ProgressMonitor progressMonitor = new ProgressMonitor(thisLorratecApplication.getReferenceFrame (), Language.translate("Export in DICOM"), "", 0, 100);
      // The monitor waits one second before deciding whether to pop up.
      progressMonitor.setMillisToPopup(1000);
      ProgressMonitorProgressModelAdaptor progressModel = new ProgressMonitorProgressModelAdaptor (progressMonitor);
      ExportInDicomCommand command = new ExportInDicomCommand(list, outDir.getPath(), null, progressModel);
      command.performCommand(DMManager.getBrowserDMManager());
     }
    }
   }
   finally{
    md.dispose();
   }
  
   if (ok){
    //check for possible generated file put it in the properties
    File firstGeneratedFile=getFirstGeneratedFile(outDir);
    if (firstGeneratedFile!=null)
     getProperties().setProperty("outputFile",firstGeneratedFile.getAbsolutePath());
   
    boolean exec=launchApplication(studies);
    if (exec){
     // Results are read back only when the first study is an image study; otherwise a successful
     // launch simply returns true.
     if (studies.get(0)instanceof dicomStudy){
      dicomStudy ds=(dicomStudy)studies.get(0);
      // A null entry vector makes showResult read the returned files from inDir.
      return showResult(ds,null);
     }
     else{
      return true;
     }
    }
   }
   return false;
  }
  catch(Throwable t){
   System_Out_Display.addSaveError(t,"ImageProcessingFile.onButtonPressed: "+t);
   return false; 
  }
  finally{
   cleanup();
   pluginRunning--;  
  }
 }

 private Vector<SocketFile> socketLoop(String socket, List studies,memo md,JFrame frame){
  // Default connection window in seconds, used when the property is absent or cannot be parsed.
  int applicationStartupMaxDelay=15;
  String applicationStartupMaxDelayString=getTrimmedProperty("application_startup_max_delay");
  if (applicationStartupMaxDelayString!=null){
   try{
    // Integer.decode also accepts hexadecimal such as 0x1E (30) and treats a leading zero as
    // octal; an unparsable value keeps 15.
    applicationStartupMaxDelay=Integer.decode(applicationStartupMaxDelayString);
   }
   catch(Throwable t){
    System_Out_Display.addSaveError("ImageProcessingFile.socketLoop: impossible to extract the "+
      "[application_startup_max_delay] property from plugin '"+getActionName()+
      "'. Using 15 seconds.");
   }
  }
  // Converted to milliseconds, e.g. the default 15 becomes 15000, which serves both as the retry
  // window and as each connect timeout.
  applicationStartupMaxDelay*=1000;
  IpPortEntry socketDef=IpPortEntry.getIpPortEntry(socket);
  // retry the connection every second until the startup delay is over
  Socket client=null;
  long startTime=new Date().getTime();
  // Each failed attempt other than an unknown host waits one second and retries with a fresh
  // Socket until the window closes; since one connect may block for the whole window, the loop can
  // also end after a single timed-out attempt.
  while (new Date().getTime()-startTime <applicationStartupMaxDelay){
   try{
    client=new Socket();
    client.connect(
      new InetSocketAddress(socketDef.getAddress(),socketDef.getPort()),applicationStartupMaxDelay);
    System_Out_Display.addSaveMsg("client connection status: "+client.isConnected());
    break;
   }
   catch(UnknownHostException e){
    System_Out_Display.addSaveError(e,"ImageProcessingFile.socketLoop: Bad configuration: socket address ["+
      socket+"]");
    return null;
   }
   catch(Throwable t){
    try{
     Thread.sleep(1000);
    }
    catch(InterruptedException ie){}
   }
  }
  if (client!=null && client.isBound() && client.isConnected()){
   System_Out_Display.addSaveMsg("Connection obtained with the plugin in "+
     (new Date().getTime()-startTime)+" msec");
  }
  else{
   System_Out_Display.addSaveError("ImageProcessingFile.socketLoop: Impossible to connect to plugin using "+
     "socket address ["+socket+"] in the "+
     (applicationStartupMaxDelay/1000)+" seconds max delay");
   return null;
  }
  Vector<SocketFile> resultImagesKeys=new Vector<SocketFile>();
  try{
   
   // output message for the plugin
   outputStreamSocket=client.getOutputStream();
   InputStream inputStreamSocket=client.getInputStream();
         
   // message start
   SocketUtilities.writeString(outputStreamSocket,"LORRATEC_SOCKET_PLUGIN");
   
   long startImageTime=new Date().getTime();
   
   boolean transferOK=true;
                
   md.setVisible(true);
   for (int i=0;i<studies.size();i++){
    if (studies.size()>1)
     md.name(Language.translate("Exporting selection")+" ... "+i+" / "+studies.size(),"");
    else md.name(Language.translate("Exporting selection")+" ... ","");
    // The cast requires every selected element to be a dicomStudy; anything else throws and the
    // catch below returns null.
    dicomStudy ds=(dicomStudy)studies.get(i);
    ds=getInstantiatedStudy(ds,frame);
    // The non-short-circuit &= keeps sending the remaining studies after a failure, so the plugin
    // still receives the end token before the error is reported.
    transferOK&=saveFiles(ds,frame,new ImageOutputContainer(outputStreamSocket));
    }
   SocketUtilities.writeString(outputStreamSocket,"DATA_TRANSFER_FINISHED");
   md.name(Language.translate("Plugin is running"),"");
   System_Out_Display.addSaveMsg("Data correctly transfered to the plugin in "+
       (new Date().getTime()-startTime)+ " msec.");
   // Failure is checked only after DATA_TRANSFER_FINISHED has been written.
   if (!transferOK){
    System_Out_Display.addSaveError("Plugin "+socket+": impossible to transfer the data to the plugin");
    return null;
   }     
   
   //now get the results
   boolean transferFinished=false;
   boolean duringResultTransfer=false;
   long totalBytesTransfered=0;
   long totalNbImages=0;
   // Tokens are read until RESULTS_TRANSFER_FINISHED; unknown tokens are skipped, and SERIES_START
   // is honoured only after START_TRANSFERING_RESULTS.
   while (!transferFinished){
    String info=SocketUtilities.readString(inputStreamSocket);
    if (duringResultTransfer && "SERIES_START".equals(info)){
     System_Out_Display.addSaveMsg("IPF.socketLoop: About to receive a new series");
     info=SocketUtilities.readString(inputStreamSocket);
     long bytesTransfered=0;
     int nbImages=0;
     // Each image arrives as the DICOM_IMAGE token, an int byte length and that many bytes; the
     // bytes are registered with SocketFile and wrapped as a File entry for the importer.
     while ("DICOM_IMAGE".equals(info)){
      startImageTime=new Date().getTime();
      int dicomImageLength=SocketUtilities.readInt(inputStreamSocket);
      if (LOGGER.isDebugEnabled())System_Out_Display.addSaveMsg("IPF.socketLoop: Ready to read the "+
        dicomImageLength+" bytes of the image.");
      byte[] dicomImage=SocketUtilities.readByteArray(inputStreamSocket,dicomImageLength);
      bytesTransfered+=dicomImage.length;
      resultImagesKeys.addElement(new SocketFile(SocketFile.addPluginAnswer(dicomImage)));
      if (LOGGER.isDebugEnabled())System_Out_Display.addSaveMsg("IPF.socketLoop: Image #"+nbImages+" ("+dicomImage.length+" bytes) received in "+
              (new Date().getTime()-startImageTime) +" msec.");      
      nbImages++;
      // next token: another image or the end of the series
      info=SocketUtilities.readString(inputStreamSocket);
     }
     // A token other than SERIES_END here is consumed without being dispatched, and that series'
     // counts are not added, though its images stay in the result.
     if ("SERIES_END".equals(info)){
      System_Out_Display.addSaveMsg("IPF.socketLoop: Series correctly received: "+nbImages+" images, "+
        bytesTransfered+" bytes received in "+(new Date().getTime()-startTime) +" msec.");
      totalBytesTransfered+=bytesTransfered;
      totalNbImages+=nbImages;
     }
    }
    else if ("START_TRANSFERING_RESULTS".equals(info)){
     System_Out_Display.addSaveMsg("IPF.socketLoop: START_TRANSFERING_RESULTS");
     duringResultTransfer=true;
    }
    else if ("RESULTS_TRANSFER_FINISHED".equals(info)){
     System_Out_Display.addSaveMsg("IPF.socketLoop: RESULTS_TRANSFER_FINISHED");
     transferFinished=true;
    }
    else if ("PROGRESS".equals(info)){
     handleProgress(md,inputStreamSocket);
    }
    else if ("OPEN_CHOICE_DIALOG".equals(info)){
     handleListQuestion(inputStreamSocket,outputStreamSocket,frame);
    }
    else if ("OPEN_OK_CANCEL_DIALOG".equals(info)){
     handleOkCancel(inputStreamSocket,outputStreamSocket,frame);
    }
   }
  }
  catch(Throwable t){
   // A reset connection or end of stream is taken as the plugin application exiting, and the
   // images received so far are returned.
   if ((t instanceof SocketException && t.toString().contains("Connection reset")) || (t instanceof EOFException)){
    System_Out_Display.addSaveMsg("Plugin "+socket+": connection reset due most probably to application stop");
    // return whatever we have
    return resultImagesKeys;
   }
   else{
    System_Out_Display.addSaveError(t,"Error connecting to plugin at socket "+socket);
    return null;
   }
  }
  finally{
   // The memo passed in by onButtonPressed is disposed here on every path.
   if (md!=null) md.dispose();
   if (client!=null){
    try{
     client.close();
    }
    catch(IOException ioe){
    }
   }
  }
  
  return resultImagesKeys;
 }
 
 private void handleOkCancel(InputStream inputStreamSocket,OutputStream outputStreamSocket,
   JFrame frame)
    throws IOException{
  // Reads a title and description, shows a blocking question dialog, and replies with
  // OK_CANCEL_DIALOG_RESULT, the same title so the plugin can match the answer, and "ok" or
  // "cancel".
  String title=SocketUtilities.readString(inputStreamSocket);
  String description=SocketUtilities.readString(inputStreamSocket);
  boolean okPressed=LorratecDialog.okCancelDialog(title, description, frame, LorratecDialog.ICON_QUESTION);
  
  SocketUtilities.writeString(outputStreamSocket,"OK_CANCEL_DIALOG_RESULT");
  SocketUtilities.writeString(outputStreamSocket,title);
  SocketUtilities.writeString(outputStreamSocket,okPressed ? "ok" : "cancel");
 }

 private void handleListQuestion(InputStream inputStreamSocket,OutputStream outputStreamSocket,
   JFrame frame)
    throws IOException{
  String title=SocketUtilities.readString(inputStreamSocket);
  String description=SocketUtilities.readString(inputStreamSocket);
  // Message layout: title, description, choice count, that many strings, then a mode string where
  // "multiple" in any case enables multi-selection.
  int nbChoices=SocketUtilities.readInt(inputStreamSocket);
  String[] choices=null;
  if (nbChoices>=0)
   choices=new String[nbChoices];
  for (int i=0;i<choices.length;i++){
   choices[i]=SocketUtilities.readString(inputStreamSocket);
  }
  String multiple=SocketUtilities.readString(inputStreamSocket);
  
  ListChoiceDialog listDialog=new ListChoiceDialog(frame,title);
  listDialog.setAllowMultipleSelection("multiple".equals(multiple.toLowerCase()));
  
  listDialog.setDescription(description);
  listDialog.setChoices(choices);
  
  listDialog.setVisible(true);
  int[] result=null;
  if (listDialog.isCancelResult()){
   System_Out_Display.addSaveMsg("list canceled");
   // a cancel is sent as the single index -1
   result=new int[1];
   result[0]=-1;
  }
  else{
   System_Out_Display.addSaveMsg("Selected item(s) = "+
     (listDialog.getNumberOfSelectedItems() == 0 ?
       " NO SELECTION" :
       ArrayUtilities.toString(listDialog.getSelectedIndexes())));
   // When the dialog is accepted, the reply carries the selected indexes exactly as the dialog
   // returns them.
   result=listDialog.getSelectedIndexes();
  }
  
  
  // Reply layout: CHOICE_DIALOG_RESULT, the echoed title, the number of indexes, then each index
  // as an int.
  SocketUtilities.writeString(outputStreamSocket,"CHOICE_DIALOG_RESULT");
  SocketUtilities.writeString(outputStreamSocket,title);
  SocketUtilities.writeInt(outputStreamSocket,result.length);
  for (int aResult : result)
   SocketUtilities.writeInt(outputStreamSocket,aResult);
 }

 private void handleProgress(memo md,InputStream inputStreamSocket)throws IOException{
  String description=SocketUtilities.readString(inputStreamSocket);
  int percentage=SocketUtilities.readInt(inputStreamSocket);
  // A third string is read and discarded so the stream stays aligned even when no memo is shown.
  SocketUtilities.readString(inputStreamSocket);
  if (md==null){
   return;
  }
  md.setVisible(true);
  // A negative percentage shows the description alone; e.g. "Filtering" with 40 becomes
  // "Filtering: 40 %".
  md.name(null,
    description+(percentage < 0 ? 
      "" : 
      ": "+percentage+" %"));
 }
 
 private File getPath(String prop){
  String property=getTrimmedProperty(prop);
    
  File path=new File(property);
  // An empty value or one resolving to the working directory is refused, which keeps the working
  // directory out of the deleteDir calls in cleanup; e.g. "./" and "dir/.." both normalize to it.
  if (property==null || property.isEmpty() ||
      path.getAbsoluteFile().toPath().normalize().equals(
        new File(".").getAbsoluteFile().toPath().normalize())){
   System_Out_Display.addSaveMsg(
     "ImageProcessingFile.onButtonPressed: "+prop+" undefined or badly defined "+
     "for plugin '"+getActionName()+"'");
   return null;
  }
  // Missing directories are created so the export and the plugin find them; the result of mkdirs
  // is not checked.
  if (!path.exists())
   path.mkdirs();
  return path;
 }
 
 private String getTrimmedProperty(String prop){
  String property=getProperties().getProperty(prop).trim();
  // One pair of double quotes, then one pair of single quotes, is stripped; e.g. "'/tmp/out'"
  // wrapped in double quotes becomes /tmp/out, and because trim runs only before stripping, spaces
  // inside the quotes are kept.
  if (property.startsWith("\"") && property.endsWith("\"")){
   property=property.substring(1,property.length()-1);
  }
  if (property.startsWith("'") && property.endsWith("'")){
   property=property.substring(1,property.length()-1);
  }
  return property;
 }
 
 /**
  * Called before each study is exported in both modes; the returned study is the one saveFiles
  * exports.
  */
 protected abstract dicomStudy getInstantiatedStudy(dicomStudy study,JFrame iw);
 protected abstract void releaseStudy(dicomStudy study);
  
 @Override
 protected void addCommandProperties(PropertiesObjects objs,List <ElMM> studies){
  super.addCommandProperties(objs,studies);
  
  //add the output path
  String out=getProperties().getProperty("outputPath").trim();
  // Relative paths are resolved against the working directory before being exposed as command
  // variables.
  File outDir=new File(out);
  objs.put("outputPath",outDir.getAbsolutePath());
  
  //add the input path
  String in=getProperties().getProperty("inputPath").trim();
  File inDir=new File(in);
  objs.put("inputPath",inDir.getAbsolutePath());
  
  // add the "outputFile" variable
  String outF=getProperties().getProperty("outputFile").trim();
  if (outF!=null && !outF.isEmpty()){
   File outFile=new File(outF);
   objs.put("outputFile",outFile.getAbsolutePath());
  }
 }

 
 private boolean showResult(dicomStudy ds,Vector<SocketFile> hashtableEntries){
  // Socket results: an empty list counts as success with nothing shown; otherwise the plugin
  // answers held by SocketFile are reset after the import.
  if (hashtableEntries!=null){
      if (hashtableEntries.isEmpty())
          return true;
      DocMM doc=showResultAndGetDoc(hashtableEntries,ds);
      SocketFile.resetPluginAnswers();
      return (doc!=null);
  }
  else{  
    // File results are read from inDir; finding none counts as success.
    File[] files=getReturnFiles();
    if (files!=null){
        if (files.length==0)
            return true;
        
        DocMM doc=showResultAndGetDoc(VectorUtilities.toVector(files),ds);
        return (doc!=null);
    }
    return true;
  }
 }
 
 protected boolean saveFiles(dicomStudy ds,JFrame iw,ImageOutputContainer imageOutputContainer)
	throws IOException{
  // outputFormat holds the export format name, optionally followed by a comma and an
  // information-file format, e.g. "JPG,SER".
  String formatNames=getProperties().getProperty("outputFormat").trim();
 String[] formatName=StringUtilities.getTokens(formatNames,",",false);
  System_Out_Display.addSaveMsg("ImageProcessingFile.saveFiles: study "+ds.getId()+" in "+
    imageOutputContainer+" with format "+formatNames);

	// Only the first token chooses the format, matched case-insensitively against FORMAT_NAMES;
	// its index i is what DocumentExporter.export receives, and the method returns at the first
	// match.
	for (int i=0;formatName.length>0 && i<DocumentExporter.FORMAT_NAMES.length;i++){
		if (formatName[0].equalsIgnoreCase(DocumentExporter.FORMAT_NAMES[i])){
			if (imageOutputContainer.getDir()!=null){
       // name the output file after the plugin id
       imageOutputContainer.setFile(FileUtilities.getTempFileName(
           imageOutputContainer.getFile(),getActionId(),null));
      }
      System_Out_Display.addSaveMsg("ImageProcessingFile.saveFiles: start export: "+    
        ds.getId()+" - "+ds.getName()+" to "+
        (imageOutputContainer.getFile()!=null ?
          (imageOutputContainer.getFile()+" "+i+" "+DEFAULT_JPEG_QUALITY) : formatName[0]));

			// The frame must implement Controler for this cast; image output uses the fixed JPEG
			// quality of 75.
			List exported=DocumentExporter.export(ds,imageOutputContainer,
        i,(Controler)iw,DEFAULT_JPEG_QUALITY,false,true);
			boolean info=true;
      boolean objects=true;
			// The exported files are renamed to outputExtension, then the subclass exports related
			// objects, then the optional information file is written; the export and both
			// follow-up steps must succeed for true.
			if (exported!=null){
        String ext=getProperties().getProperty("outputExtension");
        changeFilesExtension((Vector)exported,
          ext);
        //export relevant objects to the destination
        objects=exportRelatedInformation((Vector)exported,ds,
           (imageOutputContainer.getFile()!=null) ? imageOutputContainer.getFile().getParentFile() : null,
            imageOutputContainer.getFileName());
        if (formatName.length>1)
				 info=generateInformationFile(ds,formatName[1],
            imageOutputContainer.getFile().getParentFile(),(Vector)exported);
         
			}
			if (exported!=null && objects && info){
        System_Out_Display.addSaveMsg("ImageProcessingFile.saveFiles: done export");
        return true;
      }
			else{
        System_Out_Display.addSaveError("ImageProcessingFile.saveFiles: problem during export");
        return false;
      }
		}
	}
 // Reached only when no format matched, including when outputFormat yields no tokens; the log
 // lists every supported name.
 String formats="";
 for (int i=0;i<DocumentExporter.FORMAT_NAMES.length;i++){
  formats+=" "+DocumentExporter.FORMAT_NAMES[i];
 }
 System_Out_Display.addSaveError("ImageProcessingFile.saveFiles: format not supported. "+
  "Supported formats are:"+formats);
 return false;
 }

 protected abstract boolean exportRelatedInformation(
  Vector entries,dicomStudy ds,File dirToExportTo, String fileName);
  
 /**
  * Paths are replaced in the vector so callers see the renamed files; e.g. "/out/img1.jpg" with
  * ext "png" becomes "/out/img1.png", while a name already ending with ext is left alone.
  */
 private void changeFilesExtension(Vector files,String ext){  
  if (ext==null || ext.isEmpty())
   return;
   
  for (int i=0;i<files.size();i++){
   String file=(String)files.elementAt(i);
   if (!file.endsWith(ext)){
    String newFile=file;
    int extLocation=file.lastIndexOf('.');
    if (extLocation>=0)
     newFile=file.substring(0,extLocation);
    // The dot is added once and stays in ext for the following files.
    if (!ext.startsWith("."))
     ext="."+ext;
    newFile+=ext;
    File f=new File(file);
    FileUtilities.moveFile(f,new File(newFile),true);
    files.setElementAt(newFile,i);
   }
  }
 }
 
 private boolean generateInformationFile(dicomStudy ds,String formatName,File where,Vector exported)
	throws IOException{
	// Images are paired by position with the exported paths, so the counts must match or no file
	// is written.
	if (ds.getSelectedImages().size()!=exported.size())
		return false;
	File f=new File(where,"examFile."+formatName);
	BufferedWriter br=new BufferedWriter(new FileWriter(f));
	boolean written=false;
	// Only the SER format has content; any other name creates the file, then deletes it and
	// returns false.
	if ("SER".equals(formatName)){
		br.write("VERN 1.0");
		br.newLine();
		br.write("EXID "+ds.getExamIndex());
		br.newLine();
		Vector data=ds.getSelectedImages();
		br.write("IMG# "+data.size());
		dicomHeader dh=null;
		for (int i=0;i<data.size();i++){
			dicomImage di=(dicomImage)data.elementAt(i);
			dh=di.getDicomHeader();
			br.newLine();
			// tag (0018,0015)
			br.write("IMAG "+getString(dh,1572885));
			br.newLine();
			String path=(String)exported.elementAt(i);
         String[] paths=StringUtilities.getTokens(path,File.separator,false);
			// Only the last path component is written, split on the platform separator.
			br.write("FILE "+paths[paths.length-1]);
			br.newLine();
			// tag (0018,5101)
			br.write("VIEW "+getString(dh,1593601));
			br.newLine();
			// Resolution is the reciprocal of pixel spacing truncated to two decimals; e.g. a
			// spacing of 0.3 gives 3.333…, then 333, then 3.33.
			float spX=(int)(1/di.getPixelSpacingX()*100)/100F;
			float spY=(int)(1/di.getPixelSpacingY()*100)/100F;
			br.write("RESX "+spX);
			br.newLine();
			br.write("RESY "+spY);
		}
		// patient tags (0010,0010), (0010,0020), (0010,0040), (0010,0030)
		br.newLine();
		br.write("PNAM "+getString(dh,1048592));
		br.newLine();
		br.write("PAT# "+getString(dh,1048608));
		br.newLine();
		br.write("GEND "+getString(dh,1048640));
		br.newLine();
		br.write("PDOB "+getString(dh,1048624));
		written=true;
	}
	br.close();
	if (written)
		return true;
	else{
		f.delete();
		return false;
	}
 }
 
 /**
  * Any failure, including a null header or a value that is not a String, yields an empty string
  * instead of an exception.
  */
 private String getString(dicomHeader dh,int tag){
	try{
		String str=(String)dh.getTlvValue(tag);
		if (str==null)
			return "";
		return str;
	}
   catch(Throwable e){
    return "";
   }
 }
 
 private File[] getReturnFiles(){
  // inputExtension is a comma-separated list; when it is empty the filter gets null and accepts
  // every entry in inDir.
  String formatName=getProperties().getProperty("inputFormat").trim();
  String extensions=getProperties().getProperty("inputExtension").trim();
  String[] extensionTemp=null;
  if (!extensions.isEmpty()){
   extensionTemp= StringUtilities.getTokens(extensions,",",false);
  }
  final String[] extension= extensionTemp;
  
  System_Out_Display.addSaveMsg("ImageProcessingFile.getReturnFiles: start looking for "+formatName+
    " ending with "+extensions+" in "+inDir.getAbsolutePath());
  Vector files=getFiles(inDir.getAbsolutePath(),extension);
  if (files!=null){
    // Returned files are renamed to carry inputFormat as extension before import, e.g. result.dat
    // with DCM becomes result.DCM.
    changeFilesExtension(files,formatName);
    System_Out_Display.addSaveMsg("ImageProcessingFile.getReturnFiles: found "+
      files.size()+" files");
    File[] result=new File[files.size()];
    for (int i=0;i<files.size();i++)
        result[i]=new File((String)files.elementAt(i));
    return result;
  }
  System_Out_Display.addSaveError("ImageProcessingFile.getReturnFiles: no files found");
  return null;
 }
 
 /**
  * The filter collects matching absolute paths as a side effect and the value returned by
  * File.list is unused; a missing directory makes list return null, leaving the vector empty.
  */
 private Vector getFiles(String whereName,final String[] extension){
	final Vector files=new Vector();
		File where=new File(whereName);
		where.list(
         new FilenameFilter(){
          @Override
          public boolean accept(File dir,String name){
           if (extension==null){  
            files.addElement(dir.getAbsolutePath()+File.separator+name);
            return true;
           }
					else{
           for (String anExtension : extension) {
            // Suffixes compare case-insensitively after trimming, e.g. " .dcm" matches "A.DCM".
            if (name.toLowerCase().endsWith(
                    anExtension.toLowerCase().trim())) {
             files.addElement(dir.getAbsolutePath()+File.separator+name);
             return true;
            }
           }
           return false;
					}
        }
		});
		return files;
 }
 
 private DocMM showResultAndGetDoc(Vector<? extends File> files,dicomStudy ds){
  // With the viewer closed nothing is imported, so showResult reports failure for non-empty
  // results.
  if (!viewerOpen)
      return null;
  String formatName=getProperties().getProperty("inputFormat").trim();
	int format=-1;
	// The loop has no break, so the last matching index wins, and -1 remains when inputFormat
	// names no known format.
	for (int i=0;i<DocumentExporter.FORMAT_NAMES.length;i++){
        if (formatName.equalsIgnoreCase(DocumentExporter.FORMAT_NAMES[i])){
          format=i;
        }
  }
  
  if (files==null || files.isEmpty()){
      System_Out_Display.addSaveMsg("No images returned by the plugin");
      return null;
  }
  else{
     System_Out_Display.addSaveMsg("ImageProcessingFile.showResult: start create doc from "+
     (files.firstElement() instanceof SocketFile ?
       (files.size()+" sockets answers") : (files.size()+" files written in "+formatName)));
     DocMM doc=new DocumentImporter().importFiles(files,format);
			// for JPGs, add Study demographics information
			// this avoid having them showing empty demographics into the viewer
			if (doc!=null && formatName.equalsIgnoreCase("JPG"))
				completeDemographics((dicomStudy)doc.getFirstElement(),ds);
     if (doc==null){
     	System_Out_Display.addSaveError("ImageProcessingFile.showResult: problem "+
         "during create doc");
        	return null;
     }
     // only the first element is displayed
     basicElHeader elem=doc.getFirstElement();
     if (elem!=null && elem instanceof dicomStudy){
      DocumentImporter.displayStudy((dicomStudy)doc.getFirstElement());
		   System_Out_Display.addSaveMsg("ImageProcessingFile.showResult: done show doc");
     }
     else{
      System_Out_Display.addSaveError("ImageProcessingFile.showResult: problem during show doc");
     }
     // The document is returned even when its first element could not be displayed.
     return doc;
  }
}

	private void completeDemographics(dicomStudy newStudy,dicomStudy ds){
		// Each field is copied in its own try block so one failure, such as a study without a
		// patient, leaves the other fields set.
		WkObject wko=new WkObject();
		try{
			wko.setDescription(ds.getDescription());
		}
      catch(Throwable e){
			;
		}
		try{
			wko.setAccessionNumber(ds.getExamIndex());
		}
      catch(Throwable e){
			;
		}
		try{
			wko.setExamOrientation(ds.getExamOrientation());
		}
      catch(Throwable e){
			;
		}
		try{
			wko.setPatientBirthdate(
         util_2.getDicomStringFromDateCalendar(
            ds.getPatient().getBirthDate(),0));
		}
      catch(Throwable e){
			;
		}
		try{
			wko.setPatientSex(ds.getPatient().getSex());
		}
      catch(Throwable e){
			 ;
		}
		try{
			wko.setPatientBirthPlace(ds.getPatient().getBirthPlace());
		}
      catch(Throwable e){
			 ;
		}
		try{
      wko.setPersonIdentifiers(ds.getPatient().getPersonIdentifiers());
		}
      catch(Throwable e){
			 ;
		}
		try{
			wko.setPatientName(ds.getPatient().getName());
		}
      catch(Throwable e){
			 ;
		}
		// The collected values are applied to the imported study in one call.
		newStudy.updateDemographicsParameters(wko);
	}
  
 private void cleanup(){
  try{
   // Errors are ignored, including null directories when getPath was never called in socket mode.
   FileUtilities.deleteDir(outDir.getAbsolutePath(),true,true);
   FileUtilities.deleteDir(inDir.getAbsolutePath(),true,true);
  }
  catch(Throwable e){
   ;
  }
 }

    /**
     * Removes studies whose documents the browser manager refuses to open. Only the first study of
     * each consecutive run of the same patient is checked and its answer applies to the whole run;
     * a patient appearing again later is checked again.
     */
    private void warningIfVipPatient(List<dicomStudy> studies) {
        Patient currentPatient=null;
        boolean toDelete=false;
        ListIterator<dicomStudy> iter=studies.listIterator();
        while (iter.hasNext()){
          ElMM study=iter.next();
          // assume they are ordred by patient, avoid querying db
          if (currentPatient==null || !currentPatient.equals(study.getPatient())){
            // verify if can be opened
            toDelete=false;
            currentPatient=study.getPatient();
            if (!DMManager.getBrowserDMManager().canBeOpened(study.getDmRef()))
              toDelete=true;
          }
          if (toDelete)
            iter.remove();
        }
    }

 
 /**
  * File.listFiles gives no order, so with several files the one returned is arbitrary, and it may
  * also be a subdirectory.
  */
 private File getFirstGeneratedFile(File outputDir){
  if (outputDir!=null && outputDir.exists() &&
      outputDir.isDirectory() && outputDir.listFiles().length>0){
    return outputDir.listFiles()[0];
  }
  return null;
 }
 
}
