package lorratec.entity.tmas;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.cti.ImportManager;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;
import lorratec.util.couple;
import lorratec.util.triple;

/**
 * <P>Thanks to this interface, you can parametrize
 * any specific file type management. This file is special in the way
 * that, the data are not stored in it : they are in the directory.
 */


public abstract class ElementCtx implements Ctx{


  /**
   * Holds the time of the last touch in milliseconds since the epoch, not a count; it stays 0
   * until resetTouchCounter is called, so before that getTouchCounter reports the time since the
   * epoch and isReadyToGo times out at once.
   */
  protected long counter = 0;
  protected int status = NORMAL;

  public static final int NORMAL = 0;
  public static final int FULL = 1;

  /** to know if this filter can handle this specific data. */
  protected Vector matching = null;
  /** The down sample coefficient that must be done */
  public int downsample = 1;
  /** The given by the scanner may be reverse. Mostly for 16 bit stuff */
  public boolean reverse = false;
  /** If the final images must be compressed with deflate algorithm */
  public boolean compression = false;
  /** The number of rough file we waiting for building
   * an image */
  protected int numberOfSlice = -1;
  /**
   * Filled by setDate from the three tab-separated fields that follow the DATE keyword.
   */
  protected triple date = null;
  /** Time in minute after which files are proceeded. */
  protected int timeOut =  2;
  /** To delete files after treatment. */
  protected boolean destroyAfter = false;
  /** When deleting files, check also here. */
  protected String destroyFilesExtension = null;

  /** A extension for final Image File. Default is RS. */
  protected String imageExtension = "rs";

  /** The receiver -- List of
   * Folder to push to.
   * Implemented via Vector of string*/
  protected Vector receiver = null;
  /** Used if the specifier has the PARSE key.
   * Implemented by Vector of Vector of String (name, host, user,password)
   */
  protected Vector toParseReceiver = null;
  /** What have to be used to compute the name */
  protected Vector nameData = null;
  /** the name we want to use. */
  protected String name = null;
  /** What to obtain the entity (order / serie) name */
  protected Vector beforeName = null;
  /**
   * beforeName, afterName and postProcessingFile run parallel to nameData: setForceName adds
   * exactly one entry to each per FORCENAME line (an empty string where a field is absent), so
   * index k matches across all four.
   */
  protected Vector afterName = null;
  protected Vector postProcessingFile = null;
  /** To allow the handling of multiresolution image format */
  public boolean multiResolution = false;
  /** Extension name. */
  public String extension = null;

  /**
   * Every list is created empty here, so the setters and setName can add to them or read them
   * without null checks.
   */
  public ElementCtx(){
    matching = new Vector();
    receiver = new Vector();
    toParseReceiver = new Vector();
    nameData = new Vector();
    beforeName = new Vector();
    afterName  = new Vector();
    postProcessingFile = new Vector();
  }//EO Constructor


  /** load the object from a configuration file.
   *@param name the name of the file.
   *@return true if ok, false on error.
   */
  public final boolean loadFromFile(String name){
    // The error messages below always name dicom.spec under localCfgPath, whatever file was
    // actually opened.
    String filename = name;
    DataInputStream inFileSpec = null;
    try{
      inFileSpec = new DataInputStream(new BufferedInputStream(
                     new SentinelFileInputStream(filename),128));
    }catch(FileNotFoundException e){
      System_Out_Display.addSaveError("Impossible to open "
          + thisLorratecApplication.getProperties("localCfgPath")+File.separator+"dicom.spec"
                                      + e.toString());
      return false;
    }
    String n = null;
    boolean done = false;
    /////////////////////////////////////////////////////////////
    do{
      try{
        // DataInputStream.readLine strips the line terminator; null at end of file ends the loop.
        n = inFileSpec.readLine();
        if(n != null){
          // Keywords are tested with startsWith, so an unknown line is ignored, and a keyword that
          // is a prefix of another must come after it: DELETE_AFTER_EXTENSION has to be checked
          // before DELETE_AFTER.
          if(n.startsWith("MATCHING")){
            setMatching(n);
          }
          else if(n.startsWith("RECEIVER")){
            setReceiver(n);
          }
          else if(n.startsWith("REVERSE")){
            setReverse(n);
          }
          else if(n.startsWith("TIME_OUT")){
            setTimeOut(n);
          }
          else if(n.startsWith("COMPRESSION")){
            setCompression(n);
          }
          else if(n.startsWith("DOWNSAMPLE")){
            setDownsample(n);
          }
          else if(n.startsWith("EXTENSION")){
            setExtension(n);
          }
          else if(n.startsWith("FORCENAME")){
            setForceName(n);
          }
          else if(n.startsWith("DATE")){
            setDate(n);
          }
          else if(n.startsWith("NUMBER_OF_IMAGES")){
            setNumberOfImages(n);
          }
          else if(n.startsWith("DELETE_AFTER_EXTENSION")){
            setDestroyAfterExtension(n);
          }
          else if(n.startsWith("DELETE_AFTER")){
            setDestroyAfter(n);
          }
          else if(n.startsWith("IMAGE_EXTENSION")){
            setImageExtension(n);
          }
          else if(n.startsWith("MULTIRESOLUTION")){
            setMultiResolution(n);
          }
        }
        else done = true;
      }catch(Exception e){
        // Any exception, including a NumberFormatException thrown by a setter, stops reading; it
        // is logged, the stream is closed and the method returns false.
        System_Out_Display.addSaveError("Error while reading " + filename + " " + e.toString());
        try{ inFileSpec.close(); }catch(Exception f){}
        return false;
      }
    }while(!done);
    try{
      inFileSpec.close();
    }catch(Exception e){
      System_Out_Display.addSaveError("Impossible to open "
          + thisLorratecApplication.getProperties("localCfgPath")+File.separator+"dicom.spec"
                                      + e.toString());
      return false;
    }
    return true;
  }//EO loadFromFile


  /** To eventually delete after treatment.
   *@param name the string of the specification command.
   */
  public final boolean setDestroyAfter(String name){
    // Spec lines are tab-separated: keyword, then a value. Only a value that reads YES in any case
    // sets the flag; nothing here clears it.
    StringTokenizer st = new StringTokenizer(name,"\t");
    if (st.nextToken().trim().compareTo("DELETE_AFTER")!=0){
      System_Out_Display.addSaveError("SunrasterDocCtx : set matching Error in receiver coding " + name);
      return false;
    }
    if (st.hasMoreTokens()){
       String val = st.nextToken().trim().toUpperCase();
       if (val.compareTo("YES")==0)destroyAfter = true;
    }
    return true;
  }//EO setDestroyAfter


  /** To eventually delete after treatment.
   *@param name the string of the specification command.
   */
  public final boolean setDestroyAfterExtension(String name){
    // The value is kept lower-cased as one comma-separated list, for example "txt,hdr";
    // deleteThisRough splits it on commas.
    StringTokenizer st = new StringTokenizer(name,"\t");
    if (st.nextToken().trim().compareTo("DELETE_AFTER_EXTENSION")!=0){
      System_Out_Display.addSaveError("SunrasterDocCtx : set matching Error in receiver coding " + name);
      return false;
    }
    if (st.hasMoreTokens()){
       String val = st.nextToken().trim().toLowerCase();
       destroyFilesExtension = val;
    }
    return true;
  }//EO setDestroyAfterExtension

  /** To set the final image extension.
   * by default with be .rs
   *@param name the string of the specification command.
   */
  protected boolean setImageExtension(String name){
    // With no value after the keyword, imageExtension keeps its default "rs".
    StringTokenizer st = new StringTokenizer(name,"\t");
    if (st.nextToken().trim().compareTo("IMAGE_EXTENSION")!=0){
      System_Out_Display.addSaveError("SunrasterDocCtx : set matching Error in receiver coding " + name);
      return false;
    }
    if (st.hasMoreTokens()){
       String val = st.nextToken().trim().toLowerCase();
       imageExtension = val;
    }
    return true;
  }//EO setImageExtension


  /** Add all the matching.
   *@param name the string of the specification command.
   */
  public boolean setMatching(String name){
    // Two forms are accepted: "MATCHING EQUALS key value" stores the key with a one-element
    // Vector; "MATCHING ISIN key file" stores the key with the Vector loaded from that file. Each
    // becomes a couple in matching.
    StringTokenizer st = new StringTokenizer(name,"\t");
    if (st.nextToken().trim().compareTo("MATCHING")!=0){
      System_Out_Display.addSaveError("SunrasterDocCtx : set matching Error in receiver coding " + name);
      return false;
    }
    try{
      String type = st.nextToken();
      if (type.trim().compareTo("EQUALS")==0){
        String ttype = st.nextToken();
        Vector v = new Vector();
        v.addElement(st.nextToken());
        couple c = new couple(ttype,v);
        matching.addElement(c);
      }else if (type.trim().compareTo("ISIN")==0){
        String ttype = st.nextToken();
        // If the list file yields null, the rule is dropped and the method still returns true.
        Vector ve = DocCtx.putAFileInVector(st.nextToken());
        if(ve != null){
          couple c = new couple(ttype,ve);
          matching.addElement(c);
        }
      }else System_Out_Display.addSaveError("SunrasterDocCtx : unknown matching type");
      return true;
    }catch(Exception e){
      System_Out_Display.addSaveError("SunrasterDocCtx : set matching end Error in receiver coding " + name + " " +e.toString());
      return false;
    }//EO catch
  }//EO setMatching


  /** add to the receiver vector which element are to set.
   * as a DICOM field.
   @param name the string of the specification command.
   */
  public boolean setReceiver(String name){
    // The keyword is compared without trim here, unlike the other setters, so trailing spaces make
    // it fail.
    StringTokenizer st = new StringTokenizer(name,"\t");
    if (st.nextToken().compareTo("RECEIVER")!=0){
        System_Out_Display.addSaveError("SunrasterDocCtx : set receiver Error in receiver coding " + name);
        return false;
    }
    try{
      // When the second token is PARSE, the next four (name, host, user, password) go into
      // toParseReceiver, so "RECEIVER PARSE a b c d" needs six tokens. When it is NAME, the third
      // is added to receiver.
      String typ = st.nextToken();
      if (typ.compareTo("PARSE")==0){
        Vector v = new Vector();
        v.addElement(st.nextToken());
        v.addElement(st.nextToken());
        v.addElement(st.nextToken());
        v.addElement(st.nextToken());
        toParseReceiver.addElement(v);
      }else{
        if (typ.compareTo("NAME")==0){
          String t = st.nextToken();
          receiver.addElement(t);
        }
      }//EO else PARSE
      return true;
    }catch(Exception e){
      // A NoSuchElementException from a short line ends up here and returns false.
      System_Out_Display.addSaveError("SunrasterDocCtx : set receiver end Error in receiver coding " + name);
      return false;
    }
  }//EO setReceiver

  /** To do the post processing.
   *@param n the name
   *@param pp file to match
   *@return the new name
   */
  public static String postProcessingName(String n,String pp){
    // The file sits under localBasePath and holds lines of the form "prefix=replacement". The
    // first line whose prefix starts n gives the result, for example "AB=Head" maps "AB12" to
    // "Head". With no match, n is returned as is.
    if (pp.compareTo("")==0) return n;
    Vector result = new Vector();
    BufferedReader bufr= null;
    try{bufr = new BufferedReader(
                   new FileReader(thisLorratecApplication.getProperties("localBasePath")+File.separator+pp));
      while (bufr.ready())result.addElement(bufr.readLine());
      bufr.close();
      for(int i=0;i<result.size();i++){
        StringTokenizer st = new StringTokenizer((String)
            result.elementAt(i),"=");
        if(st.hasMoreElements()){
          String val = st.nextToken().trim();
          // A line with only a prefix and no '=' throws here, and the catch then returns n
          // unchanged.
          if (n.startsWith(val))return st.nextToken();
        }
      }//EO for
      return n;
    }
    catch(Exception e){return n;
    }catch(Error f){return n;}
  }//EO postProcessingName

  ////////////////////////////////////////////////////////////////////
  /** Associate a Folder to this Ctx.
   * If and only if roughInf file can be the first one.
   * Create the specific CoordActDocument then.
   *
   *@param f the Folder which is associated.
   @param ri the rough info to analyze.
   @return the associated Ctx.
   */
  public Ctx associateAFolder(Folder f,RoughInfo ri){
    // A match adds the new context to the folder; any exception means the folder is not taken and
    // null is returned.
    try{
      if (!isMatching(ri))return null;
      Ctx c = createElementCtx(ri);
      f.addContext(c);
      return c;
    }catch(Exception e){
      return null;
    }
  }//EO associateAFolder

  ////////////////////////////////////////////////////////////////////
  /** A simple function to known is this element can handle
   * this folder
   *@param ri the rough info to handle.
   @return true if this element can handle it.
   */
  public abstract boolean isMatching(RoughInfo ri);

  ////////////////////////////////////////////////////////////////////
  /** Create a specific Ctx. and create all the associated sub-Folder
   *with it.
   *
   *@param ri the rough info to determine the kind of Ctx to create.
   @return the new generated one.
   */
  public abstract ElementCtx createElementCtx(RoughInfo ri);



  ////////////////////////////////////////////////////////////////////
  /** To known is the Folder is "ReadyToGo".
   * For this filter a folder is ReadyToGo when
   * >*) Time out is over
   * >*) The number of rough files is nominal.
   *
   * @return true -> it is ready to go.
   * @param f the Folder.
   */
  public boolean isReadyToGo(Folder f){
    // FULL is sticky: once set, the folder stays ready until someone calls setStatus again.
    if (getStatus()==FULL)return true;
    // timeOut is in minutes; the default of 2 gives 2*1000*60 = 120000 ms. The product is int
    // arithmetic, so it overflows above about 35791 minutes.
    long o = timeOut *1000*60;//minutes
    if (getTouchCounter()>o){
      setStatus(FULL);
      return true;
    }//EO if counter
    if (numberOfSlice != -1){
      // The count must be exact: a folder with more rough files than numberOfSlice becomes ready
      // only through the time-out.
      if (f.getRoughInfoVector().size() == numberOfSlice){
        setStatus(FULL);//should be useless
        return true;
      }
    }//EO if numberofSlice
    return false;
  }//EO isReadyToGo

  /** Set the number of images.
   *@param name the string of the specification command.
   */
  public final void setNumberOfImages(String name){
    StringTokenizer st = new StringTokenizer(name,"\t");
    if(st.nextToken().compareTo("NUMBER_OF_IMAGES")!=0)
      System_Out_Display.addSaveError("Error in receiver coding " + name);
    // The value is only read when exactly one token follows the keyword; a non-number throws, and
    // loadFromFile then stops reading.
    if (st.countTokens()==1){
      numberOfSlice = Integer.parseInt(st.nextToken().trim());
    }//EO if counter
  }//EO setNunberOfImages



  /** To set the Compression value
   *param name the string of the specification command.
   */
  public final void setCompression(String name){
    StringTokenizer st = new StringTokenizer(name,"\t");
    // The errors below are only logged; a line with a single token still throws at nextToken.
    if(st.countTokens()<2)
      System_Out_Display.addSaveError("Error in receiver coding " + name);
    if(st.nextToken().compareTo("COMPRESSION")!=0)
      System_Out_Display.addSaveError("Error in receiver coding " + name);
    String value = st.nextToken().trim().toLowerCase();
    // Any value other than "yes" (compared case-insensitively) turns compression off.
    if (value.compareTo("yes")==0)compression = true;
    else compression = false;
  }//EO setcompression


  /** To set the downsample coefficient.
   *@param n the name.
   */
  public final void setDownsample(String n){
    StringTokenizer st = new StringTokenizer(n,"\t");
    if(st.nextToken().compareTo("DOWNSAMPLE")!=0)
      System_Out_Display.addSaveError("Error in downsample coding " + n);
    if (st.countTokens()==1){
      downsample = Integer.parseInt(st.nextToken().trim());
    }//EO if counter
  }//EO setDownsample




  /** To set the Time out parameters.
   *@param n the name.
   */
  public final void setTimeOut(String n){
    StringTokenizer st = new StringTokenizer(n,"\t");
    if(st.nextToken().compareTo("TIME_OUT")!=0)
      System_Out_Display.addSaveError("Error in downsample coding " + n);
    // Minutes, used by isReadyToGo; zero makes a folder ready on its first check.
    if (st.countTokens()==1){
      timeOut = Integer.parseInt(st.nextToken().trim());
    }//EO if counter
  }//EO setTimeout


  /** To set the force name command. "free style" is allowed.
   *<BR>The codage is on the form : "FORCENAME POS_START NAME_LENGTH FIRST_NAME SECOND_NAME COUPLE FILE NAME"
   * Example : 10 12 first second.txt
   *@param n the specification string.
   */

  public void setForceName(String n){
    StringTokenizer st = new StringTokenizer(n,"\t");
    if(st.nextToken().compareTo("FORCENAME")!=0)
      System_Out_Display.addSaveError("Error in downsample coding " + n);
    // Three name fields are read while only two are checked for, so a line with exactly two tokens
    // after FORCENAME throws here. The optional fields fill in order: before, after,
    // post-processing file.
    if (st.countTokens() >= 2){
      String pos = st.nextToken();
      String length = st.nextToken();
      String ttype = st.nextToken();
      triple t = new triple(pos, length,ttype);
      nameData.addElement(t);
      if(!st.hasMoreTokens()){
        beforeName.addElement("");
        afterName.addElement("");
        postProcessingFile.addElement("");
        return;
      }
      beforeName.addElement(st.nextToken());
      if (!st.hasMoreTokens()){
        afterName.addElement("");
        postProcessingFile.addElement("");
        return;
      }
      afterName.addElement(st.nextToken());
      if(!st.hasMoreTokens()) {
        postProcessingFile.addElement("");
        return;
      }
      postProcessingFile.addElement(st.nextToken());
    }//EO if counter
  }//EO setForceName



  /** To set the reverse value.
   *@param n the string.
   */
  public final void setReverse(String n){
    StringTokenizer st = new StringTokenizer(n,"\t");
    if(st.nextToken().compareTo("REVERSE")!=0)
      System_Out_Display.addSaveError("Error in downsample coding " + n);
    if (st.countTokens()==1){
      // Only a lower-case "yes" sets the flag; nothing here resets it.
      if (st.nextToken().trim().compareTo("yes")==0)reverse = true;
    }//EO if counter
  }//EO setReverse

  /** To set the acquisition brut date.
   *@param n the string.
   */
  public void setDate(String n){
    StringTokenizer st = new StringTokenizer(n,"\t");
    if(st.nextToken().compareTo("DATE")!=0)
      System_Out_Display.addSaveError("Error in downsample coding " + n);
    // Three tokens are read after checking for two, so a line with exactly two throws.
    if (st.countTokens()>=2)
      date = new triple(st.nextToken(), st.nextToken(),st.nextToken());
  }//EO setDate

  ////////////////////////////////////////////////////////////////////
  /** Set the name of the parcel. This function base itself on
   *the name.
   *@param dfi the import manager.
   *@return true -> name set, false name not set.
   */
  public boolean setName(ImportManager dfi){
    // For each FORCENAME entry, one segment "before + name + after" is added, followed by a space,
    // so the result always ends with a space.
    if (!nameData.isEmpty()){//do we have force name order?
      String specificFoundName="";
      for(int k=0;k<nameData.size();k++){
          String insideName = null;
          // The name is read from the input at the position and length of the FORCENAME line.
          triple t = (triple)nameData.elementAt(k);
          insideName = dfi.getStringFromCti(Integer.decode((String)t.getFirst()).intValue(),
              Integer.decode((String)t.getSecond()).intValue(),(String)t.getThird()).trim();
          insideName = postProcessingName(insideName,
              (String)postProcessingFile.elementAt(k));
          specificFoundName+=(String)beforeName.elementAt(k)+insideName+
              (String)afterName.elementAt(k);
          specificFoundName +=" ";
      }
      name=specificFoundName;
    }
    return true;
  }//EO setName


  ////////////////////////////////////////////////////////////////////
  /** Just to notify the handling od a folder.
   * particulary you can reset here a counter.
   *@param f the folder at work.
   *@return true: if it is OK
   */
  public boolean notifyHandling(Folder f){
    Vector roughIn = f.getRoughInfoVector();
    // Deletes the real files of every rough info in the folder, but only when DELETE_AFTER YES was
    // set.
    if ((destroyAfter)&&(roughIn!=null)&&(!roughIn.isEmpty())){
      for(int i=0;i<roughIn.size();i++){
        deleteThisRough(((RoughInfo)roughIn.elementAt(i)).getRealName());
      }//EO for
    }//EO if roughInv
    return true;
  }//EO notifyHandling

  /** To delete a given rough info.
   *@param fil the file name
   *@return false if no file name is given, true otherwise.
   */
  protected boolean deleteThisRough(String fil){
    if (fil==null)return false;
    File f = new File(fil);
    // The result of delete is ignored, so a file that could not be deleted still returns true.
    f.delete();
    if (destroyFilesExtension!=null){//do a specific effort
      // With no dot, the whole name is kept: "scan1" together with "hdr" gives "scan1.hdr".
      int lastPoint = fil.lastIndexOf('.');
      if (lastPoint==-1)lastPoint = fil.length();
      //get the extension list
      //tokenize, create file name, and delete
      StringTokenizer st = new StringTokenizer(destroyFilesExtension,",");
      String currentFile = null;
      while(st.hasMoreElements()){
        currentFile = fil.substring(0,lastPoint) + "." + st.nextToken();
        f = new File(currentFile);
        f.delete();
      }//EO while
    }//EO if destroy by files extension
    return true;
  }//EO deleteThisRough

  /** To get the final extension of images.
   * By default it is RS
   *@return the specified default value.
   */
  public final String getImageExtension(){
    return imageExtension;
  }//EO getImageExtension





  public boolean isFull(Folder f){
    return false;
  }

  //////////////////////////////////////////////////////////////////////////
  /** To known if this folder can receive a new sub-folder.
   *@param f the folder to analyze.
   */
  public boolean canANewSubFolderBeAdded(Folder f){
    return false;
  }//EO canANewSubFolderBeAdded

  /** Set the value of multi resolution enable.
   *<BR>Definition is MULTIRESOLUTION TAB BOOLEAN
   * where BOOLEAN is yes or no.
   * Default is no
   */
  public final void setMultiResolution(String name){
    StringTokenizer st = new StringTokenizer(name,"\t");
    if(st.countTokens()<2)
      System_Out_Display.addSaveError(
          "Filter.setMultiResolution: error in coding "
          + name);
    if(st.nextToken().compareTo("MULTIRESOLUTION") != 0)
      System_Out_Display.addSaveError(
          "Filter.setMultiResolution: error in coding "
          + name);
    String value = st.nextToken().trim();
    if(value.compareTo("yes") == 0)
      multiResolution = true;
    else
      multiResolution = false;

  }//EO setMultiResolution


  /** To set the extension.
   @param name the string of the specification command.
   */
  public boolean setExtension(String name){
    StringTokenizer st = new StringTokenizer(name,"\t");
    if (st.nextToken().trim().compareTo("EXTENSION")!=0){
        System_Out_Display.addSaveError(
            "CtiDocCtx : set extension Error in receiver coding "
            + name);
        return false;
    }
    try{
      extension = st.nextToken();
      return true;
    }catch(Exception e){
      System_Out_Display.addSaveError(
          "CtiDocCtx : set extension end Error in receiver coding "
          + name + " " +e.toString());
      return false;
    }//EO CATCH
  }//EO setExtension



  ///////////////////////////////////////////////////////////////////
  /** To set the status of this element
   *with the given i.
   */
  public void setStatus(int i){
    status = i;
  }//eo setStatus

  ///////////////////////////////////////////////////////////////////
  /** To get the status of this element filter.
   * @return the status.
   */
  public int getStatus(){
    return status;
  }//EO getStatus

  /** To set the counter to say that this element have been touched.
   */
  public void resetTouchCounter(){
    // Stores the current time so that getTouchCounter measures the idle time since then.
    counter = (new Date()).getTime();
  }//EO resetTouch

  /** To get the last time an element has been touched.
   *@return the time.
   */
  public long getTouchCounter(){
    return (new Date()).getTime() - counter;
  }//EO getCounter


}//EO CLASS ElementCtx
