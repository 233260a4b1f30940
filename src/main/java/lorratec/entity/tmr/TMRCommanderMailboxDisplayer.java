/*
 * Adapts mailbox events for one TMR command: most callbacks go straight to the commander GUI,
 * while incoming document headers are collected and, once the last batch arrives, used to decide
 * how the result is shown. setNewHeaders adds each batch to docsToTreat and calls
 * onNewHeadersAvailable only when lastHeaders is true, then forwards the batch to the GUI.
 * onNewHeadersAvailable picks a display mode and then queues document loads, shows or minimizes
 * the browser, or opens with a hanging protocol. The commandFinished flag limits which later calls
 * are handled.
 */
package lorratec.entity.tmr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lorratec.awt.MinimizedEntity;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.LorratecSwingUtilitiesCommon;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.TmRequest;
import lorratec.entity.tmr.commands.LoadDocumentCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class TMRCommanderMailboxDisplayer implements MailboxDisplayer {
	
	private final TMRCommander.TMRCommanderGUI commanderGui;
	private final TMRCommander commander;
	private final TMRCommand tmrCommand;
	/**
	 * Collects documents across every setNewHeaders batch and is never cleared here, so each final
	 * pass sees all earlier batches too.
	 */
	private final List<DocMM> docsToTreat = new ArrayList<>();
	/**
	 * Set after the first handled pass; after that a call is handled only when a server is given,
	 * documents exist and the browser tree is still empty.
	 */
	private boolean commandFinished = false;
	/**
	 * In list mode for commands 2 and 25, true shows the browser instead of minimizing it.
	 */
	private boolean forceDisplayBrowser = false;

	public TMRCommanderMailboxDisplayer(TMRCommander commander, TMRCommander.TMRCommanderGUI commanderGUI, TMRCommand tmrCommand) {
		this.commander = commander;
		this.commanderGui = commanderGUI;
		this.tmrCommand = tmrCommand;
	}

	@Override
	public void mailboxSummaryStarted() {
		commanderGui.mailboxSummaryStarted();
	}
	@Override
	public void mailboxSummaryFinished(List retrievedDocIds, boolean wasAborted) {
		commanderGui.mailboxSummaryFinished(retrievedDocIds, wasAborted);
	}
	@Override
	public void mailboxSummaryError(RemoteSearchServerInfo server, int errCode, String errMsg) {
		commanderGui.mailboxSummaryError(server, errCode, errMsg);
	}
	@Override
	public void mailboxSummaryQuerying(RemoteSearchServerInfo server) {
		commanderGui.mailboxSummaryQuerying(server);
	}
	@Override
	public boolean setMailboxSummary(List docs, List newOne, RemoteSearchServerInfo server, ICancelMonitor cancelMonitor) {
		System_Out_Display.addSaveMsg("TMRCommanderMailboxDisplayer: setMailboxSummary"+docs);
		// Passes this displayer along so the GUI side can refer back to it.
		return commanderGui.setMailboxSummary(docs, newOne, server, cancelMonitor, this);
	}
	@Override
	public void setNewHeaders(List newDocs, boolean lastHeaders, RemoteSearchServerInfo server) {
		if(newDocs!=null) {
			System_Out_Display.addSaveMsg("TMRCommanderMailboxDisplayer: new docs " + StringUtilities.concatenateStrings(newDocs,",") + " ; " + this);
			for (Object newDoc : newDocs) {
				// Each element is cast, so a non-DocMM entry throws ClassCastException before
				// anything is displayed.
				docsToTreat.add((DocMM) newDoc);
			}
		}
		// Only the last batch triggers display, with the full accumulated list; the GUI is still
		// told about every batch afterwards.
		if(lastHeaders) {
			onNewHeadersAvailable(docsToTreat, server);
		} else {
			System_Out_Display.addSaveMsg("TMRCommanderMailboxDisplayer: not the last headers, wait for final result; "+this);
		}
		commanderGui.setNewHeaders(newDocs, lastHeaders, server);
	}
	@Override
	public boolean notifyNewDocuments(List docs) {
		return commanderGui.notifyNewDocuments(docs);
	}
	@Override
	public boolean thumbnailsAddedToDoc(DocMM doc) {
		return commanderGui.thumbnailsAddedToDoc(doc);
	}
	@Override
	public void documentAddedToCache(DocMM doc) {
		commanderGui.documentAddedToCache(doc);
	}
	@Override
	public void documentRemovedFromCache(DocMM doc) {
		commanderGui.documentRemovedFromCache(doc);
	}
	@Override
	public void onReportStatusChanged(UpdateReportStatusInfo info) {
		commanderGui.onReportStatusChanged(info);
	}
	
	public void onNewHeadersAvailable(List<DocMM> docs, RemoteSearchServerInfo server) {
		// Command numbers not listed in the condition below cause no display at all.
		int eprCommand = tmrCommand.getCommand();
		String forcedAlwaysShowForThisCall = tmrCommand.getForcedAlwaysShowForThisCall();
		// y a t-il déjà des docs dans l'arbre ? 
		List<DocMM> currentDocs = commanderGui.getAllDocuments();
		boolean browserAlreadyContainsResults = (currentDocs!=null && !currentDocs.isEmpty());
		
		// only the search commands which display their result are handled here
		if(eprCommand==2 || eprCommand==5
		|| eprCommand==12 || eprCommand==13 
		|| eprCommand==9 || eprCommand==25
		|| eprCommand==21) {
			// dans le cas d'une simple requete epr i.e. affichage direct de résultat
			// et dans le cas d'un résultat final et qu'on n'a encore jamais récupéré le résultat
			if(!commandFinished || 
					( server!=null && !(docs==null || docs.isEmpty()) && !browserAlreadyContainsResults )
			) {
				// The outer condition lets the first call through unconditionally; for example,
				// after one handled pass, a call with a null server is skipped.
				if(docs!=null && !docs.isEmpty()){
					System_Out_Display.addSaveMsg("TMRCommanderMailboxDisplayer: newDocs = "+StringUtilities.concatenateStrings(docs,","));
					// The dialog result is assigned to display unchanged, and its buttons are
					// added in the order all, first, list, matching the values 0, 1 and 2.
					final int DISPLAY_OPEN_ALL = 0;
					final int DISPLAY_OPEN_FIRST = 1;
					final int DISPLAY_LIST = 2;
					final int DISPLAY_OPEN_HP = 3;
					int display = DISPLAY_OPEN_ALL;
					// A forced option overrides every other rule, compared without regard to case;
					// an unrecognized value keeps the OPEN_ALL default.
					if(forcedAlwaysShowForThisCall!=null) {
						if ("list".equalsIgnoreCase(forcedAlwaysShowForThisCall)) {
							display = DISPLAY_LIST;
						} else if ("first".equalsIgnoreCase(forcedAlwaysShowForThisCall)) {
							display = DISPLAY_OPEN_FIRST;
						} else if ("all".equalsIgnoreCase(forcedAlwaysShowForThisCall)) {
							display = DISPLAY_OPEN_ALL;
						} else if ("hangingProtocol".equalsIgnoreCase(forcedAlwaysShowForThisCall)) {
							display = DISPLAY_OPEN_HP;
						}
					} else {
						//case if：one document has found or multi document has been found and the prop thisLorratecApplication, EPRMultipleDocsAlwaysShow has been set to a specified value
						if(eprCommand==2 || eprCommand==25) {
							display = DISPLAY_LIST;
						} else if(docs.size() == 1) {
							if ("hangingProtocol".equalsIgnoreCase(thisLorratecApplication.getProperties("EPRMultipleDocsAlwaysShow"))) {
								display = DISPLAY_OPEN_HP;
							} else {
								display = DISPLAY_OPEN_FIRST;
							}
						} else if (docs.size() > 1) {
							// array of documents, check display option : open all, list
							boolean foundTwoDifferentStudies = resultContainsSeveralStudies(docs);
							// For example, three documents spread over two studies give the list
							// without reading the property.
							if (foundTwoDifferentStudies) {
								// if both docs belong to two different studies display the list of documents
								display = DISPLAY_LIST;
							} else if ("list".equalsIgnoreCase(thisLorratecApplication.getProperties("EPRMultipleDocsAlwaysShow"))) {
								display = DISPLAY_LIST;
							} else if ("first".equalsIgnoreCase(thisLorratecApplication.getProperties("EPRMultipleDocsAlwaysShow"))) {
								display = DISPLAY_OPEN_FIRST;
							} else if ("all".equalsIgnoreCase(thisLorratecApplication.getProperties("EPRMultipleDocsAlwaysShow"))) {
								display = DISPLAY_OPEN_ALL;
							} else if ("hangingProtocol".equalsIgnoreCase(thisLorratecApplication.getProperties("EPRMultipleDocsAlwaysShow"))
									&& (eprCommand == 12
									|| eprCommand == 13)) {
								display = DISPLAY_OPEN_HP;
							} else {
								// inform user that he will have to select the document through the list
								LorratecDialog td = new LorratecDialog(Language.translate("Download documents"), Language.translate("More than one document match your query."), commanderGui, true);
								td.setIcon(LorratecDialog.ICON_QUESTION);
								Vector buttons = new Vector<>();
								buttons.addElement(Language.translate("View all"));
								buttons.addElement(Language.translate("View first one"));
								buttons.addElement(Language.translate("View list only"));
								td.setButtons(buttons);
								// The third button, list only, is the default.
								td.setDefaultButton(2);
								LorratecSwingUtilities.setToFront(td);
								td.setVisible(true); // wait for user action !!!
								// A result outside 0 to 3 matches no case below, so nothing is
								// displayed, yet the command is still marked finished.
								display = td.getResult();
							}
						}
					}
					switch (display) {
						case DISPLAY_OPEN_ALL:
							try {
								// The layout is sized for all documents before any load is queued;
								// if memory is short, the exception skips every load.
								DisplayLayoutManager.getInstance().optimizeDisplay(new Vector(docs), 0);
								for (DocMM doc : docs) {
									commanderGui.getDMManager().setCommand(new LoadDocumentCommand(this, doc.getId(), null, false), CommandPriority.PRIORITY_NORMAL);
								}
							} catch(DisplayLayoutManager.NotEnoughMemoryException e) {
								System_Out_Display.addSaveError(e);
							}
							break;
						case DISPLAY_OPEN_FIRST:
							// Only the first document in received order is loaded.
							commanderGui.getDMManager().setCommand(new LoadDocumentCommand(this, docs.get(0).getId(), null, false), CommandPriority.PRIORITY_NORMAL);
							break;
						case DISPLAY_LIST:
							if((eprCommand==2 || eprCommand==25) && !forceDisplayBrowser) {
								// Commands 2 and 25 leave the browser minimized unless the force
								// flag was set.
								commander.minimizeBrowser();
							} else {
								// Start-minimized is disabled and any minimized state is cleared,
								// so the browser is really brought to the front.
								commander.setStartMinimizedAllowed(false);
								if(MinimizedEntity.getInstance() != null) {
									MinimizedEntity.getInstance().setMinimized(false);
								}
								commanderGui.setVisible(true);
								LorratecSwingUtilitiesCommon.setToFront(commanderGui);
							}
							
							// For command 25 with exactly two documents, their first elements are
							// passed for fusion; any other count only lists them.
							if (eprCommand==25 && docs.size() == 2) {
								// on lance la fusion
								Vector<ElMM> elems = new Vector<>();
								elems.add((ElMM) docs.get(0).getFirstElement());
								elems.add((ElMM) docs.get(1).getFirstElement());
								commanderGui.doDocumentFusion(elems, null, null, null, null);
							}
							break;
						case DISPLAY_OPEN_HP:
							commanderGui.openWithHangingProtocol(new Vector(docs));
							break;
					}
				} else {
					System_Out_Display.addSaveMsg("TMRCommanderMailboxDisplayer: newDocs is empty");
					if (!thisLorratecApplication.getBooleanProperty("autoRemoteSearch", false)
							&& !thisLorratecApplication.getBooleanProperty("stressTestMode", false)) {
					} 
				}
				// The command counts as finished even when nothing was shown, so later calls can
				// only get in through the second clause of the outer condition.
				commandFinished = true;
				commander.borneGUIrefreshing = false;
			}
		}
	}
	/**
	 * True only when more than one document splits into at least two study groups; null input, a
	 * single document or a null split result gives false.
	 */
	private boolean resultContainsSeveralStudies(List<DocMM> docs) {
		if(docs!=null && docs.size()>1) {
			Map<String, List<DocMM>> docsPerStudy = ElMM.StudyIdentifier.splitListOfDocmmIntoStudies(docs);
			if(docsPerStudy!=null && docsPerStudy.size()>=2) {
				return true;
			}
		}
		return false;
	}

	public void setForceDisplayBrowser(boolean forceDisplayBrowser) {
		this.forceDisplayBrowser = forceDisplayBrowser;
	}
	
	@Override
	public String toString() {
		// Used in the log messages above to tie each entry to this command.
		return "<"+super.toString()+"-"+tmrCommand+">";
	}

	public TMRCommander getTmrCommander() {
		return commander;
	}

	void prepareForSearch(TmRequest request, int searchType) {
		commanderGui.prepareForSearch(searchType);
	} 
	
}
