/*
 * Builds documents from imported colour image files along two paths. handleThisFolder, reached
 * through execute, first checks a run-wide call count against the numberOfDMToCompress property.
 * For a document folder it then names a new document from the folder's first context. Next it
 * walks the folder tree recursively, and at each leaf element folder it reads that folder's rough
 * files into a dicomStudy, transforms and encodes it, and attaches it to the document.
 * loadAndDisplay instead builds one document from a file list through createDocuments, applies
 * worklist data and opens the first element in a viewer.
 */
package telvetro.entity.tmas.coloredImage;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;

import lorratec.db.Correspondancies;
import lorratec.db.ElMM;
import lorratec.db.ElUserAccess;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tmas.AbstractCreatorManager;
import lorratec.entity.tmas.ElementCtx;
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
import lorratec.om.image.dicomStudy;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.worklist.WkObject;

public class CreateADocument extends AbstractCreatorManager implements Extension{

    static boolean firstTime=true;
	/**
	 * Counts handleThisFolder calls across all instances; it is only ever incremented, so the
	 * limit applies to the whole run.
	 */
	static int numberOfDm=0;

	public CreateADocument(){
	}

	/** Execute method of Extension
	 */
    public Object execute(Object command){
        return handleThisFolder((Folder) command);
    }

    /** Main method of the creator manager.
      * @param f The folder structure to handle
      * @return The result dm
      */
    public dm handleThisFolder(Folder f){
		// The count rises before the structure type is checked, so folders rejected below still
		// count toward the limit.
		numberOfDm++;
		int maxi=0;
		// check if more than number of DM desired
		String max=thisLorratecApplication.getProperties("numberOfDMToCompress");
		// An empty property turns the limit off, and so does a value of 0 or less; a non-numeric
		// value makes Integer.valueOf throw out of this method. With the property set to 3, the
		// fourth call exits through ExitDoor.
		if(max.compareTo("")!=0) {
			maxi=Integer.valueOf(max).intValue();
			if(maxi>0 & numberOfDm>maxi){
				ExitDoor.exit(ExitCode.MORE_THAN_NUMBEROFDMTOCOMPRESS.getExitCode(),this.getClass().getName(),null,"To many DM to compress");
			}
		}
		System_Out_Display.addMsg("Balance for maximal creation "+numberOfDm+" "+maxi+" "+max);

        // structure type 0: document folder
        if(f.getFolderInfo().getStructureType()!=0){
            return null;
        }
        dm newdoc=createTheDocument();
        // createTheDocument comes from the base class; a null result ends processing with null.
        if(newdoc==null) return null;
        Vector docCtx=f.getContextVect();
        // A folder without contexts finishes the newly started document and still returns null to
        // the caller.
        if(docCtx.isEmpty()){
            newdoc.finish();
            return null;
        }
        else {
            System_Out_Display.addMsg("handleDocCtx");
            // Only the first context is used, and it must be a ColoredImageDocCtx or a
            // ClassCastException escapes.
            handleDocCtx(newdoc, (ColoredImageDocCtx) docCtx.elementAt(0));
        }
        // The walk's boolean result is not checked; the document is sent and returned either way.
        handleTheFolderTree(newdoc,f);
        sendTheDocument(newdoc);
        return newdoc;
    }

    /** Recursive method on in the Folder tree structure
      * @param ref the dm reference
      * @param f the local Folder
      * @return true if ok
      */
  public boolean handleTheFolderTree(dm ref,Folder f){
    // structure type 1: element folder
    if((f.getRefFolder().isEmpty())&(f.getFolderInfo().getStructureType()==1)){
        // this version leaves all the job to the createTheElement method.
        return createTheElement(ref,f);
    }
    else {
      // Children are visited depth first in vector order, and the first false stops the walk. A
      // folder with children is descended even if its type is 1; an empty folder of another type
      // yields true and creates nothing.
      for(int i=0;i<f.getRefFolder().size();i++){
          if(!handleTheFolderTree(ref,f.getRefFolder().elementAt(i))) return false;
      }
    }
    return true;
  }


  /**
   * handleThisFolder calls this before the tree walk, so every element built later reads
   * recipientsStillToDeliver after fullFillRecipientsStillToDeliver has run.
   */
  public boolean handleDocCtx(dm ref,ColoredImageDocCtx ddc){
    ref.setName(ddc.getName());
    ref.fullFillRecipientsStillToDeliver();
    return true;
  }


  /** Creates one element per element context of the folder
    */
  public  boolean createTheElement(dm ref,Folder f){
    ElMM current=null;
    int u=0;
    // Each context of the leaf folder yields one element, but every element is built from the same
    // roughs, the folder's whole RoughInfo vector. A null element is skipped, so this method
    // returns true in every case.
    for(u=0;u<f.getContextVect().size();u++){
      current=createTheElementWithContext(ref,(ColoredImageElementCtx)f.getContextVect().elementAt(u),f.getRoughInfoVector());
      if(current!=null) addAnElement(ref,current);
    }
    return true;
  }

  /** Called per element to create
	* @param ref the current reference to the doc
	* @param dec the element context
	* @param roughs The vector of frames to concat in the Element
	* @return The created element
	*/
  public ElMM createTheElementWithContext(dm ref,ColoredImageElementCtx dec,Vector roughs){
	 try{
    System_Out_Display.addMsg("before the element creation ");
    dicomStudy toBuild=new dicomStudy();
    // File names are gathered in rough-vector order and passed together to readColorFiles, so all
    // frames go into one study.
    String []filenames=new String[roughs.size()];
    for(int i=0;i<filenames.length;i++){
        filenames[i]=((RoughInfo)roughs.elementAt(i)).getRealName();
    }
    toBuild.readColorFiles(filenames,true);
    System_Out_Display.addMsg("after the element creation ");
    return createTheElementWithContextHelper(ref,dec,toBuild);
	}catch(Exception ex){
	System_Out_Display.addSaveError("CreateADoc.createTheElWithCtx "+ex.toString());
	// The twenty-second pause blocks the calling thread before null is returned; createTheElement
	// then skips this element and continues with the next context.
	try {Thread.sleep(20000);} catch (Exception e){}
	return null;
	}
  }

  /** Fills the element
	* @param ref the current reference to the doc
	* @param dec the element context
	* @param toBuild The partially filled dicomStudy containing the concatenated frames
	* @return The created element
	*/
  public static ElMM createTheElementWithContextHelper(dm ref,ElementCtx dec,dicomStudy toBuild) throws IOException{
	// The id is the document id, a dot and the current element count, read before ref.addElement
	// below; for document id D already holding two elements the new id is D.2.
	String ident=ref.getId()+"."+ref.getNumberElements();
    toBuild.setId(ident);
    toBuild.setName(ident);

    if (toBuild==null) return null;

   	// reverse inverts every slice in place before any downsampling or encoding.
   	if(dec.reverse){
    	for(int i=0;i<toBuild.getNbSlices();i++){
        	toBuild.invert(i);
    	}
    }
    if (toBuild==null) return null;

    // Any value other than 1 calls downsample() with no argument, so the value only switches the
    // step on.
    if(dec.downsample!=1){
    	toBuild.downsample();
    }
    // Unless optimizeWithTMS is exactly yes, the default URL for the id is used; otherwise the
    // file goes under localEmPath as the id plus .tme. This URL is later resolved to a file to
    // record the blob size.
    if(thisLorratecApplication.getProperties("optimizeWithTMS").compareTo("yes")!=0) toBuild.setUrl(basicElHeader.getDefaultUrl(ident));
    else toBuild.setUrl(thisLorratecApplication.getProperties("localEmPath")+File.separator+ident+".tme");

    // compression takes precedence over multiResolution. Each branch sets a compression type and
    // version by name before the same generateCodedVersion call; a failed lookup is swallowed and
    // encoding still runs.
    if(dec.compression){
        try {
            toBuild.setCompressionType(Correspondancies.getIFromCompressionType("Lossy"));
            toBuild.setCompressionVersion(Correspondancies.getIFromCompressionVersion("JPEG"));
        }catch (Exception e){}
        thisLorratecApplication.setInfo("Importing and Compressing ");
        toBuild.getCompressor().generateCodedVersion();
    }
    else if(dec.multiResolution){
        try {
            toBuild.setCompressionType(Correspondancies.getIFromCompressionType("Lossless"));
            toBuild.setCompressionVersion(Correspondancies.getIFromCompressionVersion("LLMRzip 1.0"));
        }catch (Exception e){}
        thisLorratecApplication.setInfo("Saving in compressed format");
        toBuild.getCompressor().generateCodedVersion();
    }
    else {
        try {
            toBuild.setCompressionType(Correspondancies.getIFromCompressionType("Lossless"));
            toBuild.setCompressionVersion(Correspondancies.getIFromCompressionVersion("Zip 6.0"));
        }catch (Exception e){}
        thisLorratecApplication.setInfo("Saving in uncompressed format");
        toBuild.getCompressor().generateCodedVersion();
    }

  	// Creator, signature copy, creation time and recipients are set after encoding; any failure
  	// logs and returns null before the element is added to the document.
  	try{
    		toBuild.setCreator(ref.getCreator());
    		toBuild.setCreatorSignature(util_2.cloneByteArray(ref.getCreatorSignature()));
    		toBuild.setCreationDate(java.util.Calendar.getInstance());
    		toBuild.setDescription(toBuild.getDescription());
            Vector temp=new Vector();
            ElUserAccess eua=null;
            // One ElUserAccess per address in ref.recipientsStillToDeliver; an empty list gives an
            // empty recipient vector.
            for(int k=0;k<ref.recipientsStillToDeliver.size();k++){
                eua=new ElUserAccess();
                eua.setUserTmAddress(ref.recipientsStillToDeliver.elementAt(k));
                temp.addElement(eua);
            }
            toBuild.setRecipients(temp);
   	}catch(Exception e) {
        	System_Out_Display.addSaveError("tmas.cti.createADocument : impossible to set creator: "+e.toString());
        	return null;
    	}
    	try{
      	System_Out_Display.addMsg("filnal blob size "+toBuild.getUrl());
	  	// The blob size is the length of the file behind the URL; any error leaves the size
	  	// untouched.
	  	File f=StorageUtilities.getFileFromUrl(toBuild.getUrl());
        toBuild.setFinalBlobSize(f.length());
          f=null;
    	}catch(Exception e) {}

    // Adding the element raises getNumberElements, which sets the id of the next element.
    ref.addElement(toBuild);
    return toBuild;
  }

  /** Hook called after each element is created
	* @param ref the current reference to the doc
	* @param r the created element
	* @return true if ok
	*/
  public boolean addAnElement(dm ref,ElMM r){
    // Hook run for each non-null element; createTheElement ignores its result.
    return true;
  }

  /**
   * Final step of handleThisFolder; here it does nothing and reports success.
   */
  public boolean sendTheDocument(dm e){
    return true;
  }

	public Vector loadAndDisplay(Vector files, DicomImageDocumentCreator dil, Patient patient,WkObject worklist){
		// Any Throwable is printed, logged and turned into a null result, the same value returned
		// for an empty result.
		try {
			Vector result=createDocuments(files, dil,worklist);
			modifyDocumentsWithWorklist(result, worklist,patient);

			if(result==null||result.isEmpty()) return null;
			dm ref=(dm)result.elementAt(0);
			dicomStudy ds=(dicomStudy)ref.getFirstElement();

			// The viewer URL combines the application name, document id, study id and the current
			// dicomStudy increment.
			ViewerURL v=new ViewerURL(thisLorratecApplication.getName(),ref.getId(),ds.getId(),String.valueOf(dicomStudy.getIncrement()));

			ImageWindowParam iwp=DisplayLayoutManager.getInstance().findAndApplyDisplay(ds);
			Viewer iw=DicomStudyViewer.createViewer(new DisplayedStudy(ds,iwp));
			iw.setURL(v);
			// When the chosen layout asks for all screens, the flag is cleared on the parameter
			// object, and only an ImageWindow then spreads itself across the screens.
			if(iwp.getUseAllScreens()) {
				iwp.setUseAllScreens(false);
				if(iw instanceof ImageWindow) ((ImageWindow)iw).optimizeDisplayOnScreens();
			}
			iw.toFront();
			iw.setName("New document ...");
			iw.setDecompressionFinished();
			return result;
		} catch (Throwable e) {
			System.out.println("tmx.entity.tmas.cti.CreateADocument Exception "+e.toString());
			System_Out_Display.addSaveError("tmx.entity.tmas.dicom.CreateADocument Exception "+e.toString());
		}
		return null;
	}

	public Image getPreview(RoughInfo ri, int maxWidth, int maxHeight) {
		ImageResizerJAI jai = new ImageResizerJAI();
		try {
			// An IOException gives null; an image the resizer cannot decode comes back as an empty
			// array, which ImageIO.read also answers with null.
			return ImageIO.read(new ByteArrayInputStream(jai.resize(ri.getFile(),maxWidth,maxHeight)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates one document through dil, fills one dicomStudy from the file list, and returns a
	 * one-item vector holding the document. Study and series UIDs come from the worklist when
	 * present; a blank series UID is passed as null.
	 */
	@Override
	public Vector createDocuments(Vector files, DicomImageDocumentCreator dil,WkObject wko){
		dm ref=dil.createTheTMDocument();
		Vector result=new Vector();
		result.addElement(ref);
		dicomStudy ds=telvetro.entity.tmas.sunraster.CreateADocument.createImageDocumentsHelper(files, ref);
		String seriesUID=null;
		if (wko!=null&&wko.getSeriesUID()!=null&&!wko.getSeriesUID().isEmpty())
		{
			seriesUID=wko.getSeriesUID();
		}
		ds.readColorFiles(files,true, (wko!=null)?wko.getStudyUID():null, seriesUID);
		// Progress is reported as complete only after all files are read.
		dil.slicePercentageChanged(100);
		System_Out_Display.addMsg("tmx.ColoredImage.createADocument after ColoredImage "+ds.toString());
		// Failures while setting creator or dates are logged, and the document is still returned.
		try{
			ds.setCreator(dil.getDocumentCreator());
			ds.setCreatorSignature(util_2.cloneByteArray(ref.getCreatorSignature()));
			ds.setName("TMAA created element ...");
			ds.setDescription("Manually generated");
            ds.setDmRef(ref);
			ds.setObjectType(false);
			ds.setInstantiated(true);
			if (wko!=null)
				ds.setModality(wko.getModality());
			try{
				// The acquisition date comes from DICOM tag (0008,0020) of the first slice. If
				// that tag yields no date, the worklist study date is used, else the last modified
				// time of the first file, else the creation date.
				ds.setAcquisitionDate(util_2.getCalendarFromString(ds.data.get(0).getDicomHeader().getTLV(0x80020).toDate().trim(), 0));
				ds.setCreationDate(java.util.Calendar.getInstance());
				// The creation date is set first so it can serve as the last acquisition-date
				// fallback.
				if(ds.getAcquisitionDate()==null){
					boolean fromWorklist=wko!=null&&wko.getStudyDateAndTime()!=null;
					if (fromWorklist)
						ds.setAcquisitionDate((java.util.Calendar)wko.getStudyDateAndTime().clone());
					if (ds.getAcquisitionDate()==null)
						ds.setAcquisitionDate((java.util.Calendar)ds.getCreationDate().clone());

					// Find the time of the first file ie ((RoughInfo)files.elementAt(0))
					String filename=null;
					try {
						RoughInfo roughInfo = (RoughInfo) files.elementAt(0);
						filename = roughInfo.getRealName();
						File file = new File(filename);
						// The file time replaces only the creation-date fallback, never a worklist
						// date; lastModified returns 0 when the time is unknown, which keeps the
						// creation date.
						if (!fromWorklist && file.lastModified()>0)
							ds.getAcquisitionDate().setTime(new Date(file.lastModified()));
					} catch (Throwable t) {
						System_Out_Display.addSaveError(t, "Impossible to read the lastModification time of file [" + filename + "]. Using NOW instead");
					}
				}
			}catch (Exception e) {
				// If reading the DICOM tag throws, control lands here, skipping every fallback and
				// the creation date.
				System_Out_Display.addSaveError(e,"ImportRough : tmx.entity.tmas.ColoredImage.CreateADocument  : "+e.toString());
			}
		}catch(Exception e) {
			System_Out_Display.addSaveError(e,"tmx.entity.tmas.ColoredImage.CreateADocument : fill the element "+e.toString());
		}
		return result;
	}
}
