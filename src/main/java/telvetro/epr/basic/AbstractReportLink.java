package telvetro.epr.basic;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.ReportDoctor;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.ReportLinkInterface;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.service.interfaces.GetDocMMForOneExamMessage;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

public abstract   class AbstractReportLink implements Extension, ReportLinkInterface {
	
	/** The list of exam ids whose opening has been requested by the third party.
	 * 
	 */
	Vector<String> idRequestedByTP = new Vector<String>();
	
	/**
	 * The list of exam ids whose notification must not be processed.
	 * It is filled by addToOpenAndNotNotifyFromTM().
	 */
	Vector<String> temporaryIDNotToOpen = new Vector<String>();
	
	
	/**  The list of the documents whose the opening has been requested by the third party software */
	Vector<DocMM> openingRequestedByTP = new Vector<DocMM>();
	
	/**  The list of the documents whose the closing has been requested by the third party software */
	Vector<DocMM> closingRequestedByTP = new Vector<DocMM>();

	/**  The list of the documents whose the cancelling has been requested by the third party software */
	Vector<DocMM> cancelRequestedByTP = new Vector<DocMM>();

	
	Set<String> assignRequested = new LinkedHashSet<String>();
	
	/** The remote index */
	String ind = null;
	
	/** SetIndex() is called externally.
    * This is for an Entity
    */
	public    boolean     setIndex(String i){
		ind = i;
		return true;
	}
	
	public  boolean     loadExtension(Map<String,String> propP) {
		return true;
	}
	 
	 /** The extension has been loaded, activated and started
	 * @return false if extension failed to initialize
	 */
	public    boolean    init(String[] arguments)
    {
		return true;
	}
	
	
	 /** Clean up. */
    public    boolean    finish() {return true;}



	/** Runs the command
	 * 
	 * @param arg
	 * @return  an optional return object, depending on arg and caller.
	 */
	public    Object     execute(Object arg) {
		return new Object();
	}
	
	
   /** Gets the remote Index (for Entity) */
   public     String     getIndex()        {return ind;}

	
	//############################################################################
	// Constructors 
	
	
	/** Whether the configuration file has been loaded. */
	boolean    propertyLoaded = false;

	public AbstractReportLink() {
		
		loadProperties();
	}
	
	
	
	//
	//############################################################################
	////
	//// Request from TM  
	
	/** From the Lorratec interface. This is called by the TM to warn the ReportLink that the operator wants to open a report.
	 */
	@Override
	public  void  requestToOpenFromTM(Vector mmdocs, int newStatus, String comment, ReportDoctor doctor)  {
		for (int i=0; i< mmdocs.size(); i++) {
			DocMM currentdocmm= (DocMM) mmdocs.elementAt(i);
			basicElHeader bel = currentdocmm.getFirstElement();
			String currentexamid=null;
			if (bel instanceof ElMM) {currentexamid = ((ElMM)bel).getExamIndex();}
			
			// The TM is told about an opening only for a non-empty exam id that is not temporarily
			// ignored, not already in the opening list and not already requested by the third
			// party.
			if (    currentexamid!=null 
				&& !currentexamid.isEmpty()					    // An exam id ...
				&& !isTemporaryDoNotNotify(currentexamid)   // That is not tmp ignored. 	
				&& (alreadyOpened(currentexamid) == null)   // And not already openened...
				& !alreadyRequestedByID(currentexamid))     // by and not already requested by TP id. 
				{
					boolean toNotify = true;
					
					// Check all documents  
					System_Out_Display.addMsg("AbstractReportLink.requestToOpenFromTM: Check for already open "+ currentexamid +
							" "+currentdocmm.getElementsVector().size());
					for (int t=0; t<currentdocmm.getElementsVector().size(); t++)
					{
						bel = currentdocmm.getElementsVector().elementAt(t);
						System_Out_Display.addMsg("AbstractReportLink.requestToOpenFromTM: status " + bel.getReportStatus( ));

						// A report status of 3, 4 or 5 on any element of the document stops the
						// notification.
						if ( (bel.getReportStatus()==3) || (bel.getReportStatus()==4) || (bel.getReportStatus()==5)) {
							toNotify=false;
						}
						
						// Check if date is valid
						int maxDays = 30;
						// The limit is in seconds: 24*3600*30 = 2,592,000, so a document created
						// 31 days ago (2,678,400 s) is not notified.
						long max = 24*3600*maxDays;
						long creationTime = bel.getCreationDate().getTime().getTime();
						long today = java.util.Calendar.getInstance().getTime().getTime();
						// The time is in milliseconds, so dividing by 1000 gives the age in
						// seconds, the same unit as max.
						long time = (today-creationTime)/1000;
						if (time>max) {
							System_Out_Display.addMsg("AbstractReportLink.requestToOpenFromTM: doc too old"+(time/(24*3600) )+" > "+maxDays+" days");

							toNotify=false;
						}
						else System_Out_Display.addMsg("AbstractReportLink.requestToOpenFromTM: time OK"+(time/(24*3600)) );
					}
					System_Out_Display.addMsg("AbstractReportLink.requestToOpenFromTM: notify  " + toNotify);
					// bel is the last element checked by the loop, not the first element of the
					// document.
					if (toNotify) notifyOpening(currentexamid, newStatus, comment, doctor, bel);
					
			   }
			// The document is added to the opening list even when nothing was notified, so a
			// second request for the same exam is found by alreadyOpened() and skipped.
			VectorUtilities.addElementUnique(openingRequestedByTP, new dm((DocMM)mmdocs.elementAt(i)));
		}
	}
	



	/* The TM requested the closure of the document.
	 *    
	 * */
	public  void  requestToCloseFromTM(Vector mmdocs, int newStatus, String comment, ReportDoctor doctor) {
		for (int i=0; i< mmdocs.size(); i++) {
		   DocMM currentdocmm= (DocMM) mmdocs.elementAt(i);
		   basicElHeader bel = currentdocmm.getFirstElement();
		   String currentexamid=null;
		   if (bel instanceof ElMM) {currentexamid = ((ElMM)bel).getExamIndex();}
		   
		   // No notification is sent once the exam is in the closing or cancel list, so repeated
		   // requests notify only once.
		   if (currentexamid!=null 
				   && !currentexamid.isEmpty()						// An exam id ...
		             && (alreadyClosed(currentexamid) == null)       // And not already closed by TX
		             && (alreadyCancelled(currentexamid) == null)    // And not already cancelled by TX
		             ) {    
		      // ... notify to the listener
		      notifyClosing( currentexamid,  newStatus, comment, doctor, bel);
		   }
		   // Add to closing list
		   VectorUtilities.addElementUnique(closingRequestedByTP, new dm((DocMM)mmdocs.elementAt(i)));
		   // Remove to opening list.
		   openingRequestedByTP.remove(currentdocmm);
		}
	}

	
	
	
	/** The TM requested the cancellation of the document.
	 */
	public  void  requestToCancelFromTM(Vector mmdocs, int newStatus, String comment, ReportDoctor doctor) {
		for (int i=0; i< mmdocs.size(); i++)
		{
		   // Get the open exam id of the document 
		   DocMM currentdocmm= (DocMM) mmdocs.elementAt(i);
		   basicElHeader bel = currentdocmm.getFirstElement();
		   String currentexamid=null;
		   if (bel instanceof ElMM) 
		   	   {
		   	   		currentexamid = ((ElMM)bel).getExamIndex();
		   	   }
		   // Cancelling uses the same rule as closing: it is skipped when the exam is already
		   // cancelled or already closed.
		   if (currentexamid!=null 
				&& !currentexamid.isEmpty()
				&& alreadyCancelled(currentexamid) == null  //Not already cancelled 
				&& alreadyClosed(currentexamid) == null //Not already closed 
			    )    
			   {
			      // ... notify to the listener
			      notifyCancelled( currentexamid,  newStatus, comment, doctor, bel);
			   }
		   // Add to cancel list
		   VectorUtilities.addElementUnique(cancelRequestedByTP, new dm((DocMM)mmdocs.elementAt(i)));
		   // Remove to opening list.
		   openingRequestedByTP.remove(currentdocmm);
		}
	}


	/* The document has been assigned.*/
	public  void  requestToAssignFromTM(Vector mmdocs, int newStatus, String comment, ReportDoctor doctor) {
		for (int i=0; i< mmdocs.size(); i++) {
		   // Get the open exam id of the document 
		   DocMM currentdocmm= (DocMM) mmdocs.elementAt(i);
		   basicElHeader bel = currentdocmm.getFirstElement();
		   String currentexamid=null;
		   if (bel instanceof ElMM) {
		   		currentexamid = ((ElMM)bel).getExamIndex();
		   }
		   
		   
		   if (    currentexamid!=null 
				&& !currentexamid.isEmpty()					    // An exam id ...
				) {    
			   
			   // Not already assign 
			   currentexamid = currentexamid.trim();
			   // Each exam is assigned only once for the life of this object, because ids are
			   // never removed from assignRequested.
			   if (assignRequested.contains(currentexamid) == false){
				   
					boolean toNotify = true;
					
					// Check all documents  
					System_Out_Display.addMsg("AbstractReportLink.requestToAssignFromTM: Check for already open "+ currentexamid +
							" "+currentdocmm.getElementsVector().size());
					for (int t=0; t<currentdocmm.getElementsVector().size(); t++)
					{
						bel = currentdocmm.getElementsVector().elementAt(t);
						System_Out_Display.addMsg("AbstractReportLink.requestToAssignFromTM: status " + bel.getReportStatus( ));

						if ( (bel.getReportStatus()==3) || (bel.getReportStatus()==4) || (bel.getReportStatus()==5)) {
							toNotify=false;
						}
						
						// Check if date is valid
						int maxDays = 30;
						long max = 24*3600*maxDays;
						long creationTime = bel.getCreationDate().getTime().getTime();
						long today = java.util.Calendar.getInstance().getTime().getTime();
						long time = (today-creationTime)/1000;
						if (time>max) {
							System_Out_Display.addMsg("AbstractReportLink.requestToAssignFromTM: doc too old"+(time/(24*3600) )+" > "+maxDays+" days");

							toNotify=false;
						}
						else System_Out_Display.addMsg("AbstractReportLink.requestToAssignFromTM: time OK"+(time/(24*3600)) );
					}
					System_Out_Display.addMsg("AbstractReportLink.requestToAssignFromTM: notify  " + toNotify);
					if (toNotify) 
						notifyAssign(currentexamid, newStatus, comment, doctor, bel);
				   
				   // Add to assigned list.
				   assignRequested.add(currentexamid);
			   }
			   
		   }
		}
	}

	
	
	
	
	
	
	
	
	
	
	//
	//############################################################################
	////
	//// Request from TP  
	

	/** The TP requested to open a document.
	 * id is the exam id
	 * 
	 */
	public void requestToOpenFromTP(String id)
	{ 
		System_Out_Display.addMsg("AbstractReportLink.requestToOpenFromTP: "+ id);
		// Add to the list of exams requested by the third party.
		if (id != null && !id.isEmpty())
		VectorUtilities.addElementUnique(idRequestedByTP, id.trim()); // the trim is critical

	}

	/** The TP requested to close a document
	 */
	public void requestToCloseFromTP(String currentexamid, String comment) {
		// Get the DocMM
		DocMM ref = alreadyOpened(currentexamid); // pas dans la liste des ouverts en TX

           // Fall back to the viewer showing this accession number
		if(ref == null) {
            ref = ViewerManager.getDocOfFirstViewerForAccessionNumber(currentexamid);
            if(ref != null) {
                // A copy of the viewer's document is put in the closing list, so a later closing
                // request from the TM for this exam is not notified.
                DocMM docMM = new DocMM();
                docMM.copyFrom(ref);
                VectorUtilities.addElementUnique(closingRequestedByTP, docMM);
            }
        }

		if (ref != null) {
			// Close the document through the browser
		    final Vector docMms = new Vector();
		    final Patient patient = ref.getUniquePatient();
			//Make the Dm
			dm copy = new dm(ref);
			docMms.addElement(copy);
			// A null or empty comment leaves the report comment of the elements unchanged.
			if(comment != null  && !comment.isEmpty()) {
				for(int j=0; j<copy.getElementsVector().size(); j++){
					basicElHeader elt = copy.getElementsVector().elementAt(j);
					elt.setReportComment(comment);
				}
			}
			// The browser update and the closing of the viewers run on the Swing event thread.
			SwingUtilities.invokeLater(new Runnable(){
            public void run()
            {
            thisLorratecApplication.getReferenceFrame().toFront();
              boolean closeAll = false;
                try
                {
                  // Status 4 is applied here; the viewers of the patient are closed only when the
                  // browser returns true.
                  closeAll =ViewerManager.getReferenceBrowser().doDocumentUpdateReportStatus(4, docMms,
                     thisLorratecApplication.getReferenceFrame(), null, false, true, true);
                }
                catch (Throwable t)
                {
                  System_Out_Display.addSaveError(t);
                }
                if (closeAll) {ViewerManager.closeViewersForPatient(true, patient);}
              }}
            );
		}
		else 
		{
			System_Out_Display.addSaveMsg("AbstractReportLink.requestToCloseFromTP: exam id not found among the viewers: \""+currentexamid+"\"");
		}
	} // End of method requestCloseFromTP

	public void requestToCancelFromTP(String mmdocs) {
	  requestToCancelFromTP(mmdocs, true);
	}

	public void requestToCancelFromTP(String mmdocs, boolean closeViewers) {
		// Status 1 means cancel: changeStatusFromTP() only closes the viewers and does not update
		// the report status for it.
		changeStatusFromTP(mmdocs, Integer.valueOf(1), closeViewers);
	}

	public void requestToSaveFromTP(String examId) {
	  requestToSaveFromTP(examId, true);
	}

	public void requestToSaveFromTP(String examId, boolean closeViewers) {
	  changeStatusFromTP(examId, Integer.valueOf(6), closeViewers);
	}

	public void requestToSignFromTP(String examId) {
	  requestToSignFromTP(examId, true);
	}

	public void requestToSignFromTP(String examId, boolean closeViewers) {
	  changeStatusFromTP(examId, Integer.valueOf(5), closeViewers);
	}

	public void requestToSentToTypistFromTP(String examId) {
	  requestToSentToTypistFromTP(examId, true);
	}

	public void requestToSentToTypistFromTP(String examId, boolean closeViewers) {
	  changeStatusFromTP(examId, Integer.valueOf(7), closeViewers);
	}

  private void changeStatusFromTP(String examId, Integer status, boolean closeViewers) {
    DocMM ref = alreadyOpened(examId);
    Patient patient;
    List<DocMM> docMms = null;
    // When the exam is not in the opening list, its documents are fetched from the server. If that
    // fetch fails or finds none, nothing is closed or changed.
    if (ref == null) {
      // From TP : Another way to find the document to requested status
        Message message = new GetDocMMForOneExamMessage(examId);
        try
        {
            docMms = (List<DocMM>)DMManager.getBrowserDMManager().getOpenMomo().getInterface().execute(message).get(0);
        }
        catch (Exception e)
        {
            System_Out_Display.addSaveError(e, "AbstractReportLink.changeStatusFromTP: impossible to get the documents of exam id \""+examId+"\"");
        }
        if (docMms == null || docMms.isEmpty()) {
            System_Out_Display.addSaveMsg("AbstractReportLink.changeStatusFromTP: no document found for exam id \""+examId+"\"");
            return;
        }
        patient = docMms.get(0).getUniquePatient();
     }
     else {
         docMms = new Vector<DocMM>();
         docMms.add(new dm(ref));
         patient = ref.getUniquePatient();
         // The document is taken out of the opening list, so a later opening request for this exam
         // can be notified again.
         openingRequestedByTP.remove(ref);
     }
     if (closeViewers) ViewerManager.closeViewersForPatient(true, patient);
     // Change status
  	if (status.intValue() != 1) {
  		ViewerManager.getReferenceBrowser().doDocumentUpdateReportStatus(status.intValue(), (Vector)docMms,
  			thisLorratecApplication.getReferenceFrame(), null, false);
  	}
  }

	//
	//############################################################################
	////
	//// Utils
	
	
	private void loadProperties(){
		try {
			// This runs from the constructor; propertyLoaded stays false when the file cannot be
			// included.
			thisLorratecApplication.includeThisEntityFile("reportLink.lorratec.cfg", thisLorratecApplication.getProperties("localCfgPath"));
		}
		catch (Exception e) {
			System_Out_Display.addSaveError("AbstractReportLink.loadProperties: impossible to load property file for reportLink.lorratec.cfg " + e.toString());
			return ;
		}
		
		propertyLoaded = true;
	}
	
	private DocMM alreadyOpened(String e) {
		return alreadyIn( e,  openingRequestedByTP);
	}
	
	private DocMM alreadyClosed(String e) {
		return alreadyIn( e,  closingRequestedByTP);
	}
	
	
	private DocMM alreadyCancelled(String e) {
		return alreadyIn( e,  cancelRequestedByTP);
	}
	
	
	/** Checks if an exam id is in the list.
	 * Several documents for the same exam id may be contained in the vector; the first one is returned.
	 */
	private  DocMM alreadyIn(String eid,  Vector<DocMM> docs) {
		if (eid==null || eid.isEmpty()) {
			return null;
		}
		
		String currentexamid=null;
		for (DocMM currentdocmm: docs) {
			currentexamid=null;
			basicElHeader bel = currentdocmm.getFirstElement();
			if (bel instanceof ElMM) 
				{currentexamid = ((ElMM)bel).getExamIndex();}
			if ( (currentexamid!=null) && (eid.equals(currentexamid)) )
		   {	  
			  return currentdocmm;
		   }
		}
		return null;
	}

	

	public abstract void notifyOpening(String examId, int newStatus, String comment, ReportDoctor doctor, basicElHeader bel);
	public abstract void notifyCancelled(String exmaId, int newStatus, String comment, ReportDoctor doctor, basicElHeader bel);
	public abstract void notifyClosing(String examId, int newStatus, String comment, ReportDoctor doctor, basicElHeader bel);
	public abstract void notifyAssign(String examId, int newStatus, String comment, ReportDoctor doctor, basicElHeader bel);
	
	
	/** Check if an exam id has already been requested through an idRequest and remove it from the list */
	private boolean alreadyRequestedByID(String examid) {
		if (examid==null || examid.isEmpty()) return false;
		
		for ( String s : idRequestedByTP) {
			if ( examid.trim().equals(s) ) 
				{
				 idRequestedByTP.remove(s);
				 return true;
				}
		}
		return false;
	}
	
	
	/** Check if an exam id must be temporarily ignored for notification. Does not remove it from the list */
	private boolean isTemporaryDoNotNotify(String examid) {
		if (examid==null || examid.isEmpty()) return false;
		for ( String s : temporaryIDNotToOpen) {
			if ( examid.trim().equals(s) ) 
				{
				 return true;
				}
		}
		
		return false;
	}

	
	
	
	
	/** Add the elements of the list in the temporaryIDNotToOpen so as to avoid any notification about them if requested before a removal to this list. 
	 * 
	 */
	public void addToOpenAndNotNotifyFromTM(List idDocToOpenByTM)  {
		 DocMM currentdocmm=null;
		 String currentexamid = null;
		 basicElHeader bel = null;
		for (Object mmdoc : idDocToOpenByTM){
			currentexamid = null;
			
			// Get the docMM and the current exam id
			currentdocmm= (DocMM) mmdoc;
			bel = currentdocmm.getFirstElement();
			if (bel instanceof ElMM) {currentexamid = ((ElMM)bel).getExamIndex();}
			
			if ( currentexamid!=null && !currentexamid.isEmpty() ) {
				VectorUtilities.addElementUnique(temporaryIDNotToOpen, currentexamid);
			}
		}
	}
	
	
	/** Clear the list of exam ids whose notification must be ignored.
	 */
	public void clearTemporaryDoNotNotify()  {	
		 temporaryIDNotToOpen.removeAllElements();
	}
	
	
} // End of class
