/*
 * Builds a document from Sunraster image files by two routes. In the folder route, execute hands a
 * Folder to handleThisFolder, which counts calls in a static counter against a configured maximum,
 * creates the document, names it from the folder's first document context, and walks the folder
 * tree. Along that walk, each leaf image folder loads its files through ImportSunraster into a
 * study. In the interactive route, loadAndDisplay calls createDocuments, which takes a document
 * from the given creator, attaches a study made by createImageDocumentsHelper, fills it with
 * decoded images, and then opens a viewer on that study; getPreview decodes one file into a
 * preview image.
 */
package telvetro.entity.tmas.sunraster;

import java.awt.Image;
import java.util.Calendar;
import java.util.Vector;

import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.util_2;
import lorratec.em.image.CompressionDefinition;
import lorratec.entity.tmas.AbstractCreatorManager;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.interfaces.DicomImageDocumentCreator;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.System_Out_Display;
import lorratec.worklist.WkObject;

import telvetro.entity.tmas.coloredImage.ImportColoredImage;

public class CreateADocument extends AbstractCreatorManager implements Extension  {

	static boolean firstTime = true;
  /**
   * Static, so the count is shared by every instance and grows with each handleThisFolder call for
   * the life of the process.
   */
  static int numberOfDm = 0;

public CreateADocument(){
  
}

@Override
public Object execute(Object obj){
 return handleThisFolder((Folder)obj);
}

  public dm handleThisFolder(Folder f){
    // 1st Part : handle image related information
  
    numberOfDm++;
    // An empty property leaves maxi at 0, which turns the limit off; a non-numeric value makes
    // Integer.valueOf throw NumberFormatException out of this method.
    String max = thisLorratecApplication.getProperties("numberOfDMToCompress");
    int maxi = 0;
    if (max.compareTo("") != 0){
      maxi = (Integer.valueOf(max)).intValue();
      // The count is raised before this test and before the structure-type check, so rejected
      // folders also use up the quota; with a value of 3, the fourth call sees 4 > 3 and exits,
      // while zero or a negative value never exits.
      if (maxi > 0  & numberOfDm > maxi){
        ExitDoor.exit(ExitCode.MORE_THAN_NUMBEROFDMTOCOMPRESS.getExitCode(),getClass().getName(),null,"To many DM to compress");
        
      }
    }
    System_Out_Display.addMsg(
      "Balance for maximal creation " + numberOfDm + " " + 
      maxi + " " + max);

    // only image folders are handled
    if (f.getFolderInfo().getStructureType() != 0)
      return null;
  
    
    // A null document ends the handling of this folder, and the caller gets null.
    dm newdoc = createTheDocument();
    
    if (newdoc == null)
      return null;
    
    Vector docCtx = f.getContextVect();

  // The document is already created, so it is finished here even though the caller gets null.
  if (docCtx.isEmpty()){
    newdoc.finish();
    return null;
  }
  
   System_Out_Display.addMsg("handleDocCtx");
 
  // Only the first context is used, and it must be a SunrasterDocCtx or the cast throws.
  handleDocCtx(newdoc,(SunrasterDocCtx)docCtx.elementAt(0));
	
  // The boolean result is not checked, so the document is still sent and returned whatever the
  // walk reports.
  handleTheFolderTree(newdoc,f);

  // 2nd Part : handle other information flow
  sendTheDocument(newdoc);

  return newdoc;
}


/**
 * Depth-first walk: a folder with no subfolders and structure type 1 is a leaf that creates its
 * elements, and any other folder recurses into its children, stopping at the first child that
 * returns false; an empty folder of another type simply returns true.
 */
public boolean handleTheFolderTree(dm ref,Folder f){
  // leaf element folders create their elements, others are walked recursively
  if (f.getRefFolder().isEmpty() & 
      f.getFolderInfo().getStructureType() == 1)
    return createTheElement(ref,f);
  else {
    for (int i = 0;i < f.getRefFolder().size();i++){
      if (handleTheFolderTree(ref,f.getRefFolder().elementAt(i)) == false)
        return false;
      }
  }
  return true;
}

/**
 * Copies the context's name onto the document and then asks the document to fill its recipients
 * still to deliver; always returns true.
 */
public boolean handleDocCtx(dm ref,SunrasterDocCtx ddc){
  ref.setName(ddc.getName());
  ref.fullFillRecipientsStillToDeliver();
  return true;
}


/**
 * Each element context of the leaf builds its own element from the same rough-info vector, and
 * null results are skipped, so one failed context does not stop the others; always returns true.
 */
public boolean createTheElement(dm ref,Folder f){

  // go through all ELementCtx and creates them for this file...
  // most often...one...:-)

  ElMM current = null;
  int u = 0;
  for (u = 0;u < f.getContextVect().size() ;u++){
    current = createTheElementWithContext(ref,(SunrasterElementCtx)f.getContextVect().elementAt(u),
	f.getRoughInfoVector());
    if (current != null)
      addAnElement(ref,current);
  }
  return true;
}




/**
 * Decodes the rough infos into a study and lets the coloredImage CreateADocument helper wrap it as
 * an element. On any exception it logs, waits 20 seconds and returns null, which createTheElement
 * skips.
 */
public ElMM createTheElementWithContext(dm ref,SunrasterElementCtx dec,Vector roughs){
  ImportSunraster im = null;
  dicomStudy toBuild = null;
  try {
  // The true flag makes each rough info's name take the context's image extension before decoding,
  // so the header file name leads to its image file.
  im = new ImportSunraster(roughs,true,dec.getImageExtension());
    toBuild = im.loadSunRaster();  
  im.closeStream();

  return telvetro.entity.tmas.coloredImage.CreateADocument.createTheElementWithContextHelper(
      ref,dec,toBuild);   

  }
  catch (Exception r){
    System_Out_Display.addSaveError("CreateADoc.createTheElWithCtx " + r.toString());
    try {
      Thread.sleep(20000);
    } catch (Exception e){
      
    }
    return null;
  }


  
}


/**
 * Returns true without touching the document, and so does sendTheDocument below.
 */
public boolean addAnElement(dm ref,ElMM r){
  return true;
}



public boolean sendTheDocument(dm e){
  return true;
}


/**
 * Only the first document's first element is displayed; other documents are logged and still
 * returned.
 */
@Override
public Vector loadAndDisplay(Vector files,DicomImageDocumentCreator dil,Patient patient,WkObject worklist){
  
  
  try {
	Vector result = createDocuments(files,dil,worklist);
	
	modifyDocumentsWithWorklist(result, worklist, patient);
	
  if (result == null || result.isEmpty())
    return result;
  if (result.size() > 1)
    System_Out_Display.addSaveError("tmas.sunraster.LoadAndDisplay: more than one document");

  dm ref = (dm)result.firstElement();
  // The cast relies on the study from createImageDocumentsHelper being the document's first
  // element.
  dicomStudy ds = (dicomStudy)ref.getFirstElement();

  // The viewer URL combines the application name, the document id, the study id and the current
  // dicomStudy increment as text.
  ViewerURL v = new ViewerURL(
      thisLorratecApplication.getName(),
      ref.getId(),
      ds.getId(),
      ""+dicomStudy.getIncrement()
  );
  
  // When the chosen layout asks for all screens, the flag is cleared on this parameter and an
  // ImageWindow spreads itself with optimizeDisplayOnScreens.
  ImageWindowParam iwp = DisplayLayoutManager.getInstance().findAndApplyDisplay(ds);
  Viewer viewer = DicomStudyViewer.createViewer(new DisplayedStudy(ds,iwp));
  viewer.setURL(v);
  if (iwp.getUseAllScreens()) {
	  // optimize screen use
	  iwp.setUseAllScreens(false);
	  if (viewer instanceof ImageWindow)
		  ((ImageWindow) viewer).optimizeDisplayOnScreens();
  }
  viewer.toFront();
  viewer.setName("New document ...");

  // The study's images were already decoded by loadSunRaster before this viewer was created.
  viewer.setDecompressionFinished();


  return result;
  }
  catch (Throwable  e){
    System.out.println("tmx.entity.tmas.cti.CreateADocument Exception " + e.toString());
    System_Out_Display.addSaveError("tmx.entity.tmas.dicom.CreateADocument Exception " + e.toString());
    return null;
  }
}


@Override
public Image getPreview(RoughInfo ri,int maxWidth,int maxHeight){
  Vector rough = new Vector();
  rough.addElement(ri);
  // The rough info is wrapped in a vector only to reuse checkFileName with "rs", so "scan.hdr"
  // becomes "scan.rs" before decoding.
  ImportSunraster im = new ImportSunraster(rough,true,"rs");
  String name = im.checkFileName(ri.getRealName());

  dicomImage myDicomImages = ImportColoredImage.uncodeThisSunraster(name);
  im.closeStream();
  Image myImage = myDicomImages.createPreview(maxWidth);

  return myImage;
}


@Override
public Vector createDocuments(Vector files,DicomImageDocumentCreator dil,WkObject wko){

  // The result vector always holds exactly this one document.
  dm ref = dil.createTheTMDocument();
  Vector result = new Vector();
  result.addElement(ref);

  // The study is attached to the document and given its id before any image is loaded into it.
  dicomStudy ds = createImageDocumentsHelper(files,ref);

  // central part : the image files are loaded...
  ImportSunraster im = new ImportSunraster(files,true,"rs");
  // The loader receives per-file progress percentages during loadSunRaster.
  im.setDicomImageLoader(dil);
  ds = im.loadSunRaster(ds);
  im.closeStream();
  
  System_Out_Display.addMsg("tmx.sunraster.createADocument after sunraster " + ds.toString());

  try {
  // create the em  handling the object
  ds.setCreator(thisLorratecApplication.getApplicationProfile().getLogin());
  // These setters overwrite values the helper already set; here a failing login lookup goes to the
  // outer catch instead of the helper's fallback.
  ds.setCreatorSignature(util_2.cloneByteArray(ref.getCreatorSignature()));
  ds.setName("TMAA created element ...");
  ds.setDescription("Manually generated");
  ds.setDmRef(ref);
  ds.setObjectType(false);
  ds.setInstantiated(true);
  try {
  // Acquisition and creation dates share one try, so a failure while reading the first slice's
  // header entry leaves both unset here. An example is a study with no slices. The pseudo header
  // built by ImportSunraster holds no entry under this number, and loadSunRaster has already set
  // an acquisition date from the header file.
  ds.setAcquisitionDate(util_2.getCalendarFromString(
	ds.data.get(0).getDicomHeader().getTLV(524320).
	toDate().trim(),0));
  ds.setCreationDate(Calendar.getInstance());
  
  }
catch (Exception e){
  System_Out_Display.addSaveError("ImportRough : tmx.entity.tmas.sunraster.CreateADocument  : " + e.toString());
}




  }
  catch (Exception e){
  System_Out_Display.addSaveError("tmx.entity.tmas.sunraster.CreateADocument : fill the element " + e.toString());  
  }

  return result;
}


  /*
   * 
   * THIS PART IS ALSO INDEPENDENT OF THE FORMAT...
   * 
   */


  public static  dicomStudy createImageDocumentsHelper(Vector files,dm ref)
  {


    // The link to the document is set again after the fields are filled, so it is in place even if
    // filling them throws.
    dicomStudy ds = new dicomStudy();
    ds.setDmRef(ref);

	  try {
	  // create the em  handling the object
	  try {
	  ds.setCreator(thisLorratecApplication.getApplicationProfile().getLogin());
	  } catch (Throwable e){
	  ds.setCreator("Testing");
	  }
	  ds.setCreatorSignature(util_2.cloneByteArray(ref.getCreatorSignature()));

    ds.setName("TMAA created element ...");
 	ds.setDescription("Manually generated");
 	ds.setDmRef(ref);

    ds.getCompressor().setVersionOfCoded("image.Lorratec.7");
    	

	// Both values come from the lossless zip definition and are narrowed to byte.
	ds.setCompressionType((byte) CompressionDefinition.createLosslessZip().getCompressionType());
	ds.setCompressionVersion((byte) CompressionDefinition.createLosslessZip().getCompressionVersion());
	
	
	}
	 catch (Exception e){
		System_Out_Display.addSaveError(e,"ImportRough : fill the element " + e.toString());  
	 }
  
	// The id is built after addElement from the document id and its element count at that point,
	// for example "image.D1.1" when this study is its first element.
	ref.addElement(ds);
	ds.setId("image."+ref.getId()+"."+ref.getNumberElements());
	RoughInfo refRough = null;
		
	// patient and image information are taken from the first rough info
	if (files != null && !files.isEmpty()){
		  refRough = (RoughInfo) files.elementAt(0);
 		  ds.setModality(refRough.getModality());
 		  ds.setPatient(new Patient(refRough.getPatientName(),refRough.getPrimaryId(),null));
 		  ds.setPhotometricInterpretation(refRough.getPhotometricInterpretation());
	}

    return ds;
  }



}
