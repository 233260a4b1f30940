package lorratec.db;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.util.CalendarUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;

/**
 * Class of the methods that make up the LORRATEC WEB SQL class.
 * Classe de méthodes qui composent la classe SQL LORRATEC WEB
 */

@SuppressWarnings({  "unchecked", "rawtypes"})
public class LorratecSQL  extends AbstractLorratecSQL implements LorratecDatabaseStoreInterface {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger() ;

	/**
	 * Counts forwards rejected for a modality and date mismatch; the emergency is raised
	 * on the first one and on every one after the tenth.
	 */
	private int counterMaxEmergenciesExistingInDBWithAnotherModality = -1;

	private String mTmsAddress;
	
	
	// Result flags of forward: the document was not found, there are no image files, an internal
	// error occurred, or archiving is needed. All flags start false.
	public static class ForwardStatus {
		
		private boolean noUrl;
		private boolean docNotFound; 
		private boolean internalError;
		private boolean needToBeArchived;
		
		public boolean isDocNotFound() {
			return docNotFound;
		}
		public void setDocNotFound(boolean docNotFound) {
			this.docNotFound = docNotFound;
		}
		
		public boolean isNeedToBeArchived(){
			return needToBeArchived;
		}
		
		public void setNeedToBeArchived(boolean needToBeArchived){
			this.needToBeArchived=needToBeArchived;
		}
		
		public boolean isNoUrl() {
			return noUrl;
		}
		public void setNoUrl(boolean noUrl) {
			this.noUrl = noUrl;
		}	
		
		public boolean isInternalError() {
			return internalError;
		}
		public void setInternalError(boolean internalErr) {
			this.internalError = internalErr;
		}
	} 
	

	// Merges an incoming version of a stored document: it adds recipients that are not yet
	// registered, refreshes the element paths when isNewDocument is set, fills a missing icon and
	// stores the DICOM UID list. The returned status tells the caller what follow-up is needed.
	public ForwardStatus forward(DocMM inDm, boolean isNewDocument) throws LorratecDBException, NoDBconnectionException {
		ForwardStatus fs = new ForwardStatus();

		if (inDm == null) {
			fs.setDocNotFound(true);
			return fs;
		}
		
		if (inDm.getId() == null) {
			fs.setDocNotFound(true);
			return fs;
		}

		String sql = null;
		int element = 0; 
		int user = 0;      	// iterator for the document recipients loop
		int i = 0;
	    boolean found = false;
	    boolean noUrl = false;
	    ElUserAccess eua = null;
	    Vector<String> sqlCommands = new Vector<String>();
	    Hashtable<Integer, Integer> usersI = new Hashtable<Integer, Integer>();
	    String errorMessage = null;
	    boolean	isLocked = false;
		try {
			errorMessage = "Finding an existing version of the doc";
			// The stored version is read with admin identification so that every element and
			// recipient is visible whatever user started the forward.
			DocMM existingDoc = getDocHeaders(inDm.getId(), UserIdentification.getAdminUserIdentification(), false,  true);					
			if (existingDoc == null) {
				fs.setDocNotFound(true);
				return fs;
			}
			
			// Every element already stored must also be present in the incoming document, because
			// its stored internal number is copied onto the incoming element and later drives the
			// per-element updates; an incoming element with no stored counterpart keeps whatever
			// number it had.
			for (basicElHeader existingEl : existingDoc.getElementsVector()) {
				if (inDm.getElement(existingEl.getId()) == null) {
					LOGGER.error("Attention: received document hasn't any element. Aborting forward.\nDocMM="+inDm);
					throw new LorratecDBException("No elements for incoming document " + inDm.getId());
				}
				inDm.getElement(existingEl.getId()).setI(existingEl.getI());

				// An element with no primary URL and with a blank backup URL, or one containing
				// "R-O", is counted as having no usable image and skips the file check.
				if (existingEl.getUrl() == null || existingEl.getUrl().trim().isEmpty()) {

					if (existingEl.getBackupURL() == null || existingEl.getBackupURL().trim().isEmpty()
							|| existingEl.getBackupURL().contains("R-O")) {
						noUrl = true;
						continue;
					}
				}
				// The element only counts as missing when neither the primary nor the backup file
				// exists.
				if (!Storage.checkIfFileExists(existingEl.getUrl()) && !Storage.checkIfFileExists(existingEl.getBackupURL())) {
					noUrl = true;
				}		
			}

			if (LOGGER.isDebugEnabled()) {	
				LOGGER.debug("Forward("+inDm.getId()+"): current version of the document: noUrl = "+noUrl);
			}

			errorMessage = "starting elements loop";
			basicElHeader bel = null;
			StringBuilder newUsersTmAddress = new StringBuilder();
			for (element = 0; element < inDm.getNumberElements(); element++) {
				bel = inDm.getElementsVector().elementAt(element);
				if (bel instanceof IModality) {
					String inModality = ((IModality)bel).getModality();
					basicElHeader existingEl = existingDoc.getFirstElement();
					String existingModality = null;
					if (existingEl instanceof IModality) {
						existingModality = ((IModality)existingEl).getModality();
					}
					String inDate = null;
					String existingDate = null;
					if (bel instanceof ElMM) {
						inDate = CalendarUtilities.getStringFromDateCalendar(((ElMM)bel).getAcquisitionDate(), 0);
					}
					if (existingEl instanceof ElMM) {
						existingDate = CalendarUtilities.getStringFromDateCalendar(((ElMM)existingEl).getAcquisitionDate(), 0);
					}
					boolean sameModality = (inModality==null && existingModality==null) || (inModality!=null && inModality!=null && inModality.equals(existingModality));
					boolean sameDate = (inDate==null && existingDate==null) || (inDate!=null && inDate!=null && inDate.equals(existingDate));
					// The forward is refused only when both modality and acquisition date differ
					// from the first stored element; a change in just one of them is accepted.
					if (!sameModality && !sameDate) {
						fs.setInternalError(true);
						counterMaxEmergenciesExistingInDBWithAnotherModality++;
						// Emergency is written on the first occurrence and after the tenth
						if (counterMaxEmergenciesExistingInDBWithAnotherModality == 0 || counterMaxEmergenciesExistingInDBWithAnotherModality > 10) {
							String error = "Document existing in DB with another modality "
									+ "and date. Existing = [" + existingDoc + "], input document = [" + inDm + "]";
							if (WatchdogManager.getInstance().isEnabled()) {
								LOGGER.error(error);
								WatchdogManagerHelper.notifyTaskFailed(
										WatchdogManager.getInstance(),
										"document_forward", inDm.getId(), error);

							} else {
								System_Out_Display.addEmergency(error);
							}
						}
						return fs;
					}
				}
				basicElHeader existingEl;
				// Only elements with a nonzero internal number that is also found in the stored
				// document get recipients, path, icon and UID updates; any other element is
				// skipped silently.
				if ((bel.getI() != 0) && 
					(existingEl = existingDoc.getElement (bel.getI())) != null) {

					Vector<String> recip = new Vector<String>();

					if (existingEl.getRecipients() != null && 
						!existingEl.getRecipients().isEmpty()) {

						for (i = 0; i < existingEl.getRecipients().size(); i++) {
							eua = (ElUserAccess) existingEl.getRecipients().get(i);

							if (eua.getUserTmAddress() != null) {
								recip.addElement(UserParam.normalizeUserLoginName(eua.getUserTmAddress(), getTmsAddress()).toLowerCase());
							}
						}
					} else {
						String error = "LorratecSQL.Forward: missing recipients in the DB version of [" + bel + "]";
						if (WatchdogManager.getInstance().isEnabled()) {
							LOGGER.error(error);
							WatchdogManagerHelper.notifyTaskFailed(
									WatchdogManager.getInstance(),
									"document_forward", Integer.toString(bel.getI()), error);

						} else {
							System_Out_Display.addEmergency("FORWARD_" + bel.getI(), error);
						}
					}				

					// Getting recipients of the received document that are not recipients of the
					// existing document
					errorMessage = "Getting new users";
					Hashtable<String, ElUserAccess>	newUsers = new Hashtable<String, ElUserAccess>();
					// Lower case handling
					for (user = 0; user < bel.getRecipients().size(); user++) {
						String tmAddress = UserParam.normalizeUserLoginName(((ElUserAccess) bel.getRecipients().get(user)).getUserTmAddress(), getTmsAddress());
						// Existing recipients are stored lower-cased, so the incoming address is
						// normalized and lower-cased the same way before the lookup; newUsers is
						// keyed by the normalized address before lower-casing, so two case
						// variants of one address can both be queued.
						found = recip.contains(UserParam.normalizeUserLoginName(tmAddress, getTmsAddress()).toLowerCase());

						if (!found) {
							found = false;

							if (!newUsers.containsKey(tmAddress)) {
								newUsers.put(tmAddress, (ElUserAccess) bel.getRecipients().get(user));
							}
						}
					}

					// Sending new users access commands to the database
					Enumeration<ElUserAccess> enumUsers = newUsers.elements();
					boolean newUsersAvailable = false;
					String storeElUserAccess = "INSERT INTO ElUserAccess(elI,userI,state,ack,nbAccess,lastAccessDate) VALUES ";

					while (enumUsers.hasMoreElements()) {
						eua = (ElUserAccess) enumUsers.nextElement();
						errorMessage = "User " + eua + ": checking validity";

						String address = eua.getUserTmAddress().trim();
						address = UserParam.normalizeUserLoginName(address, getTmsAddress());

						// When the normalized address gives no user number, the raw address is
						// tried through the user parameters, and only if that also fails is a
						// basic user created so the INSERT below can reference a real user number.
						int j = Users.getUserIFromTmAddress(address);
						if (j == 0) {
							UserParam checkUser = null;

							try {
								checkUser = Users.getUserParams(eua.getUserTmAddress());
							} catch (Exception e) {
								LOGGER.error("While checkUser = Users.getUserParams : "+e.getMessage(), e);
							}
							if (checkUser != null) {
								j = Users.getUserIFromTmAddress(eua.getUserTmAddress());
							}

							if (j == 0) {
								// Registering this basic user in the database
								LorratecSqlHelper.addBasicUser(this, address, false);
								LOGGER.warn("Unknown recipient [" + address + "] for document ID [" + inDm.getId() + "] - name [" + inDm.getName() + "] : recipient added into the DB");
							}
						}

						eua.setUserTmAddress(address);
						
						if (newUsersTmAddress.length() != 0) {
							newUsersTmAddress.append(",");
						}
						newUsersTmAddress.append(address);

						errorMessage = "User " + eua + ": building SQL statement";
						if (newUsersAvailable) {
							storeElUserAccess += ",";
						}

						// All new recipients of one element go into a single multi-row INSERT,
						// with a comma written before every row except the first.
						storeElUserAccess += "(" + bel.getI();    // element's ID

						// Getting userI from tmAddress
						i = -1;

						if (eua.getUserTmAddress() != null) {
							i = Users.getUserIFromTmAddress(eua.getUserTmAddress());
							storeElUserAccess += "," + i;         // recipient's iD
						} else {
							storeElUserAccess += ",0";
						}

						storeElUserAccess += "," + eua.getState() + "," +   // state
										     eua.getAck() + "," +     	    // ack
											 eua.getNbAccess() +      	    // number of access
								         	 (eua.getLastAccessDate() != null ? 
								         			  ",'" + util_2.getStringFromCalendar(eua.getLastAccessDate(), 0) +
								               "'" : ",null");						      // date of the last access                                          

						storeElUserAccess += ")";
						newUsersAvailable = true;

						// Only recipients whose user number was looked up are kept, so their
						// lastDocDate can be refreshed after the commit.
						if (i != -1) {
							usersI.put(i, i);
						}

						eua = null;   // releasing eua to the GC
					}

					if (newUsersAvailable) {
						// addElementUnique keeps identical INSERT texts from being queued twice.
						VectorUtilities.addElementUnique(sqlCommands, storeElUserAccess);   	
					}


					// Changing element's path in the database
					if (isNewDocument) {										
						// An element that was never archived ([NARCH]) in the stored version and
						// is marked to be archived ([TBARC]) in the incoming one is flagged for
						// archiving.
						if("[NARCH]".equals(existingEl.getArchivingStatus()) && "[TBARC]".equals(bel.getArchivingStatus())) {								
							fs.setNeedToBeArchived(true);
						}
						buildCommandToUpdateDocument(sqlCommands, bel, existingEl);
					}

					
					//update iconUrl if necessary
					if (bel instanceof IIconProvider && existingEl instanceof IIconProvider) {
	
						    // The icon is stored only when the existing element has none; a
						    // failure there is logged and does not stop the forward.
						    if (((IIconProvider)existingEl).getIconUrl() == null || ((IIconProvider)existingEl).getIconUrl().isEmpty()) {
	
								try {
									
									((IIconProvider)existingEl).setIcon(((IIconProvider)bel).getIcon());
									
									Storage.getInstance().storeIcon((basicElHeader)existingEl);
									
									if(((IIconProvider)existingEl).getIconUrl() != null){
										sqlCommands.addElement("UPDATE MMel SET iconUrl=" + util_2.Quote(((IIconProvider)existingEl).getIconUrl()) + 
										" WHERE elI=" + ((basicElHeader)existingEl).getI() + ";");
									}
	
								}catch(Throwable e){
									LOGGER.error(e.getMessage(), e);
		
								}
						}
					}
					
					if (bel instanceof ElMM) {
						storeDicomUidList(((ElMM) bel).getDicomUidList(), "" + bel.getI(), sqlCommands);
					}

				}
			}	

			// lastModifDate is touched only when at least one other statement was queued, so a
			// forward that changes nothing leaves the document date as it is.
			if (!sqlCommands.isEmpty()) {
				// Setting the lastModifDate field
				sqlCommands.addElement("UPDATE MMdoc SET lastModifDate='" + 
						              util_2.getStringFromCalendar(Calendar.getInstance(), 0) + 
						              "' WHERE docID=" + util_2.Quote(inDm.getId()) );
			}
			sql = null;
			
			try {
				startTransaction();
				// The statements run in one transaction; a failure whose text contains "duplicate"
				// is reported and skipped so the remaining statements still run, while any other
				// failure rolls back everything queued, including the lastModifDate update.
				for (i = 0; i < sqlCommands.size(); i++) {
					sql = (String) sqlCommands.elementAt(i);
					errorMessage = "executing SQL statement [" + sql + "]";
					try {
						executeUpdate(sql);
					} catch (Throwable t) {
						if (t.toString().contains("duplicate")) {
							String error = "Duplicate in Forward";
							if (WatchdogManager.getInstance().isEnabled()) {
								LOGGER.error(error, t);
								WatchdogManagerHelper.notifyTaskFailed(
										WatchdogManager.getInstance(),
										"document_forward", null, error,t);

							} else {
								System_Out_Display.addEmergency(t, error);
							}
						} else {
							throw t;
						}
					}
				}
				commitTransaction();
			} catch (Throwable t) {
				rollbackTransaction();
				throw t;
			}
			// Cached user parameters are updated only after a successful commit, so a rolled-back
			// forward leaves lastDocDate unchanged.
			Date now = new Date();
			// Getting users with changed recipients
			errorMessage = "Updating lastDocDate for users";
			UserParam     u = null;  
			Enumeration<Integer> enumeration = usersI.elements();

			while (enumeration.hasMoreElements()) {
				u = Users.getUserParams(((Integer) enumeration.nextElement()).intValue());
				if (u != null) {
					u.setLastDocDate(now);
				}	
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("FORWARD of [" + inDm.getId() + "] done for new users [" + newUsersTmAddress.toString() + "]" +
						     (noUrl ? " Missing images will be transferred" : ""));
			}	
		} catch (NoDBconnectionException e) {
			LOGGER.error("Forward : "+errorMessage, e);
			throw e;

		} catch (Throwable e) {
			// Any other failure, including an incoming element that has no stored counterpart, is
			// reported through SQLerror together with the last SQL statement that was attempted.
			LOGGER.error("Forward : "+errorMessage, e);
			// SQL DB error
			SQLerror(e, "LorratecSQL.forward: Error in sending to the database the command [" + sql + "]", true, false);
		} finally {
			try {
				if (isLocked) {
					unlockLorratecSQL("LorratecSQL.forward");
				}
			} catch (Throwable t) {
				LOGGER.error("Forward: exception during unlocking", t);
			}
		}
		
		// noUrl is reported together with any other status; the caller sees it even when every
		// statement succeeded.
		if (noUrl) {		
			fs.setNoUrl(true);
			return fs;				
		}

		return fs;
	}
	
	
	////////////////////////////////////////////////
	// LORRATEC ADMINISTRATION 
	////////////////////////////////////////////////
		
	
	////////////////////////////////////////////////
	// User's database management
	////////////////////////////////////////////////
	
	/*
	 * (non-Javadoc)
	 * @see lorratec.db.LorratecDatabaseStoreInterface#getTmsAddress()
	 */
	@Override
	public String getTmsAddress() {
		return mTmsAddress;
	}
	
	
	 /** 
     * Modification of the address and name of a user
     * 
     * 
     * @param      user               UserParam associated to the user to be modified
     * @exception  LorratecDBException Lorratec database-related error
     * @exception  NoDBconnectionException a java.sql.SQLException has been raised
     */
    public void modifyUserAddressAndName(UserParam user, UserInstance connectedUser) throws LorratecDBException, NoDBconnectionException {
    	if (user == null) {
    		throw new LorratecDBException("LorratecSQL.addUser: invalid user [" + user + "]");
    	}
    	
    	String oldName = user.getName();
    	String oldAddress = user.getTmAddress();
    	if(oldName==null || oldAddress==null) {
    		throw new LorratecDBException("LorratecSQL.addUser: invalid user [" + user + "]");
    	}

   		// A user without a reference server is given this server's address before the update.
   		if (user.getReferenceTms() == null) {
   			user.setReferenceTms(mTmsAddress);
   		}
   		
   		try {
	    	 String sql = "UPDATE User SET name=" + util_2.Quote(user.getName()) + ", tmAddress=" + 
	    	              util_2.Quote(user.getTmAddress()) + " WHERE userI=" + user.getUserI();
	    	 executeUpdate(sql);
	    } 
    	catch (NoDBconnectionException e) {
    		throw new NoDBconnectionException("LorratecSQL.addUser : " + e.getMessage(), e);
    	}
    	catch (Exception e) {
    		LOGGER.error(e.getMessage(), e);
    		throw new LorratecDBException("LorratecSQL.addUser: Error in adding the user to the database ");
    	}
	
		
		if(connectedUser!=null) {
		   	 try {
				addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(),null, "WebAdmin", -1, null, "", "Modify User Param : name [" + oldName + "->" + user.getName() + "] and address [" + oldAddress + "->" + user.getTmAddress() + "]");
		   	 } catch (SQLException | NoDBconnectionException e) {
	  			LOGGER.error("Add access log error",e);
		   	 }
		}
		
   		// Users re-initialization
   		Users.initialize(null, true);	
    }
       
    
    
    /** 
     * Removing an user from the database
     * 
     * 
     * @param      user               User (tms address) to be removed
     * @exception  LorratecDBException Lorratec database-related error
     * @exception  NoDBconnectionException a java.sql.SQLException has been raised
     */
    public void removeUser(String user, UserInstance connectedUser) throws LorratecDBException, NoDBconnectionException {
    	String sql = null; 
    	int    userI = 0;
    	
    	if (user == null) {
    		throw new LorratecDBException("LorratecSQL.removeUser: invalid user [" + user + "]");
    	}
    	
    	// The login is normalized against this server's address before the lookup; an unknown
    	// login (user number 0) is rejected before any SQL runs.
    	user = UserParam.normalizeUserLoginName(user, getTmsAddress());
    	userI = Users.getUserIFromTmAddress(user);
    	if (userI == 0) {
    		throw new LorratecDBException("LorratecSQL.removeUser: invalid user [" + user + "]");
    	}

    	try {
    		sql = "DELETE FROM User WHERE userI=" + userI + ";";
    		executeUpdate(sql);
    	} catch (NoDBconnectionException e) {
    		throw new NoDBconnectionException("LorratecSQL.removeUser : " + e.getMessage(), e);
    	}
    	catch (Exception e) {
    		SQLerror(e, "LorratecSQL.removeUser: Error in removing the user from the database at SQL command [" +
    				 sql + "]", true); 
    	}
    			
    	if(connectedUser!=null) {
		   	 try {
				addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(),null, "WebAdmin", -1, null, "", "Delete User Param [" + userI + "]");
		   	 } catch (SQLException | NoDBconnectionException e) {
	  			LOGGER.error("Add access log error",e);
		   	 }
		}
    	
    	
    	// Users re-initialization
   		Users.initialize(null, true);	
    }
    
	
	
	
	
	
	/**
	 * Deletion of the patient from the database , only if no any reference of document/measure...
	 * @param patient Patient to be deleted 			
	 * @exception  LorratecDBException Lorratec database-related error
	 * @exception  NoDBconnectionException a java.sql.SQLException has been raised
	 */
	public boolean deletePatientInDB(Patient patient) throws LorratecDBException, NoDBconnectionException {
		// Patients with no positive internal number are refused, because they have never been
		// stored.
		if((patient==null) || (patient.getPatientI()<=0)) 	{
			 LOGGER.error("Cannot delete a null patient");
			 return false;
		}
		
		// Compter le nombre d'enregistrements
		try {
			ResultSet rs = executeQuery("SELECT count(*) AS rowCount FROM MMel WHERE patientI=" + patient.getPatientI() + ";");
			int rowCount = 0;
			while(rs.next()){
		         rowCount = rs.getInt("rowCount");
			}
			
			// The patient row is deleted only when no element and no measure still refers to it;
			// otherwise false is returned and nothing changes.
			if(rowCount>0){
				LOGGER.warn("Cannot delete patient {}, there are {} associated documents",patient,rowCount);
				return false;
			}		
			
			// Compter le nombre d'enregistrements
			rs = executeQuery("SELECT count(*) AS rowCount FROM MeasureTracker WHERE patientI=" + patient.getPatientI() + ";");
			rowCount = 0;
			while(rs.next()){
		         rowCount = rs.getInt("rowCount");
			}
			
			if(rowCount>0){
				LOGGER.warn("Cannot delete patient {}, there are associated measures",patient);
				return false;
			}
			
			deletePatient(patient);
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("Patient {} has been deleted from database",patient);
			}
			
		} catch (SQLException e1) {
			throw new LorratecDBException(e1);
		}
		// The audit runs after the deletion, and a failure to build it is only logged, so the
		// method still returns true.
		try {
			
			//Audit
			AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder().withPatientInformation(
					patient.getPrimaryIdentifierValue(),
					patient.getName(),
					patient.getIdentifiersForAudit())
					.withAuditorEventType(AuditorEventType.AUDIT_DELETE_PATIENT);
			Auditor.audit(auditorBuilder);
		}catch(Exception e){
			LOGGER.error("Impossible to construct the audit element",e);			
		}
		return true;
	}
	
	@Override
	public void updatePatient(Patient pat, Patient oldPatient) throws LorratecDBException, NoDBconnectionException {
		// The base class update runs first; after it, lastModifDate is set, and the primary
		// identifier is updated in its own transaction only when the previous patient is known.
		super.updatePatient(pat, oldPatient);
		try {
			// Setting the lastModifDate field
			updatePatientLastModifDate(pat);
			
			if (oldPatient != null) {
				startTransaction();
				// 1 - update MMpatient record if needed
				updatePrimaryIdentifier(pat, oldPatient, pat.getPatientI());
				commitTransaction();
			}
			// 2 - update PersonIdentifier records if needed
			updatePersonIdentifiers(pat.getPersonIdentifiers(), pat.getPatientI());
			
		} 
		catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSQL.updatePatient : " + e.getMessage(), e);

		} catch (Throwable te) {
			throw new LorratecDBException("LorratecSQL.updatePatient: sql error", te);
		}  
	}
	
}
