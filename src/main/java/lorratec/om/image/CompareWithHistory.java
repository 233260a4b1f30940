/*
 * Finds earlier documents related to the reference documents in docmms and lets the user pick
 * which ones to open, compare or add to a previewer. selectDocsToCompare drops documents that can
 * no longer be loaded and those excluded by the hanging protocol. It then fills documentsToCompare
 * either directly in silent mode or from the choice made in CompareDialog. The dialog's buttons
 * record the chosen action in the inherited actionToPerform field. compare reads both fields, so
 * it only acts after a selection step has stored documents. It sorts them oldest first, rearranges
 * the open viewers and sends a load or compare command to the reference browser.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.DocumentTreeDialog;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BrowserPatientList;
import lorratec.entity.tmr.IDMManagerProvider;
import lorratec.entity.tmr.commands.CompareDocumentsCommand;
import lorratec.entity.tmr.commands.LoadCodedCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.utils.HangingProtocolFilter;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;

public class CompareWithHistory extends HistoryFinder {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * Reference documents followed by the chosen history documents. It is null until a selection is
   * stored and empty when silent mode finds nothing. Cancelling, narrowing or extending the search
   * leaves it unchanged.
   */
  private List<DocMM> documentsToCompare;
  
  /**
   * When true the dialog adds an Open button beside Compare; when false the dialog becomes
   * open-only, and its OK button performs OPEN.
   */
  private boolean allowCompare=true;
  
  /**
   * In silent mode the dialog is skipped when no candidate is left or when the candidates form a
   * single exam.
   */
  private boolean silent;
  
  /**
   * Passed to the DocumentTreeDialog. It stays GENERIC unless the owner viewer's window parameters
   * come from a hanging protocol.
   */
  private ViewerMode mode = ViewerMode.GENERIC;

  public CompareWithHistory(Frame owner, List<DocMM> docmms) {
    super(owner, docmms);
    // Loads the search levels used by the inherited extend/narrow logic that the dialog's << and
    // >> buttons drive.
    setPropertiesToSearchFor(thisLorratecApplication.getProperties("history.compare.searchLevels"));
    if (owner instanceof ImageSliceViewer) {
      if (((DicomStudyViewer)owner).getImageWindowParam() instanceof HangingProtocolParam) {
	HangingProtocolParam hpParam = (HangingProtocolParam) ((DicomStudyViewer)owner).getImageWindowParam();
	mode = hpParam.getMode();
      }
    }
  }

  public CompareWithHistory(Frame owner, DocMM docmm) {
    // Unlike the list constructor, this one neither loads the history.compare search levels nor
    // reads the hanging-protocol mode, so mode stays GENERIC.
    super(owner, VectorUtilities.newVector(docmm));
  }
  
  public CompareWithHistory(Frame owner, DocMM docmm, boolean silent) {
    this(owner, docmm);
    this.silent=silent;
  }
  
  public CompareWithHistory(Frame owner, List<DocMM> docmms, boolean silent) {
    this(owner, docmms);
    this.silent = silent;
  }

  @Override
  protected boolean selectDocsToCompare(final List<DocMM> documentsToShow, String errorMessage) {
    // A document stays loadable if its first element still has a coded version, or if a non-empty
    // backup URL exists to load it from.
    List<DocMM> nonDeletedDocuments = VectorUtilities.collect(documentsToShow, new Condition<DocMM>() {
      public boolean test(DocMM object) {
        basicElHeader element = object.getFirstElement();
        final String backupURL = element.getBackupURL();
        return !element.getNoMoreCodedVersion() || (backupURL!=null && !backupURL.isEmpty()); // we cannot allow to load document if not present on server and/or backup
      }
    });
    List<DocMM> deletedDocuments = (List<DocMM>) CollectionUtils.subtract(documentsToShow, nonDeletedDocuments);
    List<List<DocMM>> classifiedDeletedDocuments = basicElHeader.classifyDocsAccordingToStudy(deletedDocuments);
    // The notice counts studies, not documents. It is added when there is no earlier message, or
    // when some documents are still loadable. For example, an existing error with every document
    // deleted keeps only the existing error, while a null error with two deleted studies becomes
    // the notice alone.
    if (!classifiedDeletedDocuments.isEmpty() && (errorMessage==null || !nonDeletedDocuments.isEmpty())) {
      if (errorMessage==null) {
        errorMessage ="";
      } else {
        errorMessage+="\n";
      }
      errorMessage+=MessageFormat.format(Language.translate("Some studies ({0}) are no more available on the server."), classifiedDeletedDocuments.size());
    }
    
    // filter docs according to HangingProtocols
    if (getHangingProtocol()!=null && nonDeletedDocuments!=null) {
      if (LOGGER.isDebugEnabled()) {
	LOGGER.debug("HP = " + getHangingProtocol());
	LOGGER.debug("before testing versus HP: " + nonDeletedDocuments);
      }
      List<DocMM> candidates = new Vector<DocMM>();
      for (DocMM doc : nonDeletedDocuments) {
	if (HangingProtocolFilter.checkIfMayOpenAutomaticallySeries(getHangingProtocol().getDoNotOpenCriteria(), doc.getFirstElement())) {
	  if (LOGGER.isDebugEnabled()) {
	    LOGGER.debug(doc.getId() + " is in scope ==> OK");
	  }
	  candidates.add(doc);
	} else {
	  if (LOGGER.isDebugEnabled()) {
	    LOGGER.debug(doc.getId() + " is NOT in scope ==> excluded");
	  }
	}
      }
      nonDeletedDocuments = candidates;
    }
    
    // Storing an empty list instead of leaving null lets compare see that the silent search ran
    // and found nothing.
    if (nonDeletedDocuments.isEmpty() && silent) {
      documentsToCompare = new Vector<DocMM>();
    } else {
      getDocumentsToCompare(documentsToShow, errorMessage, nonDeletedDocuments);
    }
    // Returns true on every path, including cancel; the outcome is carried by documentsToCompare
    // and actionToPerform instead.
    return true;
  }

  protected void getDocumentsToCompare(final List<DocMM> documentsToShow, String errorMessage, List<DocMM> nonDeletedDocuments) {
    final BrowserPatientList patients = new BrowserPatientList();
    // The patient tree is built from the filtered documents only, so documents excluded above
    // never appear in the dialog.
    patients.fillFromDocMMs(nonDeletedDocuments, null);
    
    // Example: one patient holding one exam, in silent mode, gives the reference documents plus
    // every filtered document, with no dialog shown.
    if (silent && hasSingleExam(patients)) {
      documentsToCompare = new Vector<DocMM>(docmms);
      documentsToCompare.addAll(nonDeletedDocuments);
    } else {
    final CompareDialog listDialog = new CompareDialog(patients);
    if (errorMessage!=null) {
      listDialog.setErrorMessage(errorMessage);
    }
    // This checks the unfiltered list, so the "No studies found" text only appears when the search
    // itself returned nothing. It describes the request for the first reference document.
    if (documentsToShow.isEmpty() && !docmms.isEmpty())
      listDialog.setEmptyListMessage(Language.translate("No studies found for:") + "\n" + getDisplayableStringCorrespondingToTheRequest(docmms.get(0).getFirstElement()));
      try {
        // invokeAndWait runs the dialog on the event thread and blocks this thread until
        // initializeHistory returns. Because Swing throws an Error when invokeAndWait is called
        // from the event thread, this method must run on another thread.
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            initializeHistory(listDialog, documentsToShow);
          }
        });
      } catch (InterruptedException | InvocationTargetException e) {
        LOGGER.error("", e);
      }
      // A cancelled dialog overrides whatever action a button set earlier.
      if (listDialog.getResultCode() == AbstractOkCancelDialog.RESULT_CANCEL) {
        actionToPerform = POSSIBLE_ACTIONS.CANCEL;
      } else if (actionToPerform==POSSIBLE_ACTIONS.COMPARE || actionToPerform==POSSIBLE_ACTIONS.OPEN || actionToPerform==POSSIBLE_ACTIONS.ADD_TO_PREVIEWER || actionToPerform==POSSIBLE_ACTIONS.PREVIEW_AND_COMPARE) {
        documentsToCompare = new ArrayList<DocMM>(docmms);
        documentsToCompare.addAll(computeDocumentToAddToHistory(listDialog.getSelectedDocMMs()));
      }
    }
  }

  /**
   * Hook that lets subclasses change which selected documents are appended after the reference
   * ones; here the selection is kept as is.
   */
  protected List<DocMM> computeDocumentToAddToHistory(List<DocMM> selectedDocMMs) {
    return selectedDocMMs;
  }

  
  /**
   * Hook run on the event thread. documentsToShow is unused here but passed for overrides.
   */
  protected void initializeHistory(final CompareDialog listDialog, final List<DocMM> documentsToShow) {
    listDialog.setVisible(true);
  }

  /**
   * True only for exactly one patient whose data holds exactly one entry.
   */
  private boolean hasSingleExam(BrowserPatientList patients) {
    return patients.getData().size() == 1 && patients.getData().get(0).getData().size() == 1;
  }

  @Override
  protected void compare(ElMM ref) {
    // The ref argument is not used; everything comes from documentsToCompare and actionToPerform.
    if (documentsToCompare != null && !documentsToCompare.isEmpty()) {
      final List<DocMM> oldToNewDocuments = sortDocsOnAcquisitionDate();
      
      // Subclasses return true from comparePreProcessing to stop here, before any layout change or
      // command.
      if (comparePreProcessing(oldToNewDocuments)) return;
      
      try {
        if (actionToPerform == POSSIBLE_ACTIONS.OPEN) {
          // Layout is computed for all selected documents, including already opened ones. Only
          // afterwards are documents already shown in a viewer removed, so they are not loaded
          // twice.
          List<DocMM> optimized = optimizeLayout(oldToNewDocuments, 2);
          optimized = removeAlreadyOpenedDocuments(optimized);
          ((IDMManagerProvider) ViewerManager.getReferenceBrowser()).getDMManager().setCommand(new LoadCodedCommand(optimized, (MailboxDisplayer) ViewerManager.getReferenceBrowser()), CommandPriority.PRIORITY_NORMAL);
        } else if (actionToPerform == POSSIBLE_ACTIONS.COMPARE || actionToPerform == POSSIBLE_ACTIONS.PREVIEW_AND_COMPARE) {
          // Compare sends every sorted document, including those already opened.
          List<DocMM> optimized = optimizeLayout(oldToNewDocuments, 1);
          ((IDMManagerProvider) ViewerManager.getReferenceBrowser()).getDMManager().setCommand(new CompareDocumentsCommand(optimized, (MailboxDisplayer) ViewerManager.getReferenceBrowser()), CommandPriority.PRIORITY_NORMAL);
        }
        // The previewer receives documentsToCompare in selection order, not the sorted list. With
        // ADD_TO_PREVIEWER alone, the layout is left untouched.
        if (actionToPerform==POSSIBLE_ACTIONS.ADD_TO_PREVIEWER || actionToPerform==POSSIBLE_ACTIONS.PREVIEW_AND_COMPARE) {
          PreviewFramesManager.getInstance().addToCurrentPreviewer(documentsToCompare, false);
        }
      } catch (DisplayLayoutManager.NotEnoughMemoryException e) {
        LOGGER.error("", e);
      }
    }
  }
  

  private List<DocMM> removeAlreadyOpenedDocuments(List<DocMM> docs) {
    // A document counts as opened when at least one viewer is registered for its id.
    return docs.stream().filter(doc -> ViewerManager.getViewerListForDoc(doc.getId()).isEmpty()).collect(Collectors.toList());
  }
  
  /**
   * Default never aborts compare.
   */
  protected boolean comparePreProcessing(List<DocMM> oldToNewDocuments) {
    return false;
  }

  /*
   * Reorders the documents so that the already opened ones come first, lets the
   * DisplayLayoutManager optimize the display for them and applies the resulting
   * layout to the opened slice viewers.
   * @return the reordered list of documents
   */
  private static List<DocMM> optimizeLayout(List<DocMM> docsToOptimize, int mode) throws DisplayLayoutManager.NotEnoughMemoryException {   
    List<Viewer> viewerList = ViewerManager.getViewerList();
    List<dm> allOpenDocs = ViewerManager.getDmList();
    
    List<DocMM> docsNotYetOpen = (List<DocMM>)CollectionUtils.subtract(docsToOptimize, allOpenDocs);
    // Example: with [A, B, C] and only B open, removing A and C leaves [B], and appending them
    // gives [B, A, C].
    List<DocMM> docsToOptimizeOrdered = new Vector<DocMM>(docsToOptimize);
    docsToOptimizeOrdered.removeAll(docsNotYetOpen);
    docsToOptimizeOrdered.addAll(docsNotYetOpen);
    
    DisplayLayoutManager.getInstance().optimizeDisplay(docsToOptimizeOrdered, mode); 
    for(Viewer viewer : viewerList){
      if(viewer instanceof ImageSliceViewer) {
        ImageSliceViewer isv = (ImageSliceViewer)viewer;
        // Viewers for which the layout manager returns no display keep their current parameters.
        final ImageWindowParam param = DisplayLayoutManager.getInstance().findAndApplyDisplay(isv.getDicomStudy());
        if(param != null) {
          isv.getImageWindowParam().setWindowDimension(param.getWindowDimension());
          isv.updateFromImageWindowParam(param, false); 
        }
      }
    }
    return docsToOptimizeOrdered;
  }
  
  /**
   * Sort selected documents for comparison according to ElMMs acquisition date.
   * documentsToCompare can be null!
   * @return documentsToCompare sorted (the first is the oldest) and can be null if no documents have been selected for compare
   */
  private List<DocMM> sortDocsOnAcquisitionDate() {
    List<DocMM> oldToNewDocuments = null;
    if(documentsToCompare != null && ! documentsToCompare.isEmpty()) {
      // Documents whose first element is not an ElMM count as having no acquisition date.
      oldToNewDocuments = VectorUtilities.sort(VectorUtilities.toVector(documentsToCompare), new Comparator() {
        public int compare(Object object0, Object object1) {
          if (object0 instanceof DocMM && object1 instanceof DocMM) {
            DocMM docmm0 = (DocMM) object0;
            DocMM docmm1 = (DocMM) object1;
            if (docmm0 != null && docmm1 != null) {
              basicElHeader bel0 = docmm0.getFirstElement();
              basicElHeader bel1 = docmm1.getFirstElement();
              Calendar acqDate0 = null;
              Calendar acqDate1 = null;
              if (bel0 instanceof ElMM) {
                acqDate0 = ((ElMM) bel0).getAcquisitionDate();
              }
              if (bel1 instanceof ElMM) {
                acqDate1 = ((ElMM) bel1).getAcquisitionDate();
              }
              // A missing date on the first argument returns -1 whatever the second holds, so
              // undated documents move toward the front.
              if (acqDate0 == null) {
                return -1;
              } else if (acqDate1 == null) {
                return 1;
              } else {
                if (acqDate0.before(acqDate1)) {
                  return -1;
                } else if (acqDate0.after(acqDate1)) {
                  return 1;
                } else {
                  return 0;
                }
              }
            }
          }
          return 0;
        }
      });
    }
    return oldToNewDocuments;
  }
  
  public List<DocMM> getDocumentsToCompare() {
    return documentsToCompare;
  }

  public void setDocumentsToCompare(List<DocMM> documentsToCompare) {
    this.documentsToCompare = documentsToCompare;
  }




  /**
   * Modal choice dialog over the patient tree. It reads and writes the outer instance's
   * actionToPerform, docmms, mode and search-level fields.
   */
  protected final class CompareDialog extends AbstractOkCancelDialog {
    private DocumentTreeDialog documentTree;
    private String errorMessage;
    private String emptyListMessage;
    private List<JButton> buttonsToDisableIfEmpty = new ArrayList<JButton>();
    private List selectedDocMMs;
    private BrowserPatientList patients;

    private CompareDialog(BrowserPatientList patients) {
      super(owner, "");
      this.patients=patients;
    }

    protected void initDialog() {
      super.initDialog();
      JPanel centralPanel = getMainPanel();
      centralPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      centralPanel.setLayout(new BorderLayout());
      // With nothing to show, the tree is replaced by a read-only message. The OK button and the
      // buttons listed in buttonsToDisableIfEmpty are disabled, so no selection can be confirmed.
      // Only buttons already registered by addButtonsBeforeOKCancel are disabled here.
      if (patients.isEmpty()) {
        centralPanel.removeAll();
        JTextArea emptyListLabel = new JTextArea(emptyListMessage != null ? emptyListMessage : Language.translate("Nothing found"));
        emptyListLabel.setBackground(centralPanel.getBackground());
        emptyListLabel.setEditable(false);
        centralPanel.add(emptyListLabel);
        for (JButton button : buttonsToDisableIfEmpty) {
          button.setEnabled(false);
        }
        getOkButton().setEnabled(false);
      } else {
        documentTree = new DocumentTreeDialog(patients, mode);
        centralPanel.add(BorderLayout.CENTER, documentTree);
      }
      // The error text is read here, so setErrorMessage only has an effect if called before
      // initDialog runs.
      if (errorMessage != null) {
        JTextArea errorLabel = new JTextArea(errorMessage);
        errorLabel.setForeground(Color.red);
        errorLabel.setBackground(centralPanel.getBackground());
        errorLabel.setEditable(false);
        centralPanel.add(errorLabel, BorderLayout.SOUTH);
      }

      // Pressing the shortcut of the compare-with-history, next or previous hanging-protocol
      // action confirms the dialog as OK. This only applies when the owner is an ImageWindow.
      KeyAdapter key = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          super.keyPressed(e);
          if (getOwner() instanceof ImageWindow) {
            ImageSliceViewerActions actions = ((ImageSliceViewer)getOwner()).getActions(); 
            KeyStroke myKeyStroke = KeyStroke.getKeyStrokeForEvent(e);
            if (myKeyStroke.equals(actions.getAction("CompareWithHistory").getAccelerator()) 
                || myKeyStroke.equals(actions.getAction("NextHP").getAccelerator()) 
                || myKeyStroke.equals(actions.getAction("PrevioustHP").getAccelerator())) 
            {
              onOk();
            }
          }
        }
      };
      LorratecSwingUtilities.addKeyboardListener(this, key);
    }

    @Override
    protected void addButtonsBeforeOKCancel(JPanel buttonsPanel) {
      setTitle(Language.translate("Select series to compare"));
      setOkButtonName(Language.translate("Compare"));
      // In PREVIEW_AND_COMPARE mode only OK and Cancel are offered.
      if (actionToPerform!=POSSIBLE_ACTIONS.PREVIEW_AND_COMPARE) {
        // Example: with 3 levels starting at 0, level 0 shows only >>, level 1 shows both, and
        // level 2 shows only <<.
        boolean allowExtendSearch = currentSearchLevel<numberOfSearchLevels-1;
        boolean allowNarrowSearch = currentSearchLevel>startingSearchLevel;
        if (allowExtendSearch || allowNarrowSearch) {
          if (allowNarrowSearch) {
            JButton narrowButton = new JButton("<<");
            // The tooltip previews the request at the adjacent level, with newlines turned into
            // HTML breaks.
            narrowButton.setToolTipText("<HTML>" + Language.translate("Narrow the search") + " ==> <BR>"
                                        + StringUtilities.replace(getDisplayableStringCorrespondingToTheRequest(docmms.get(0).getFirstElement(), currentSearchLevel - 1), "\n", "<BR>")
                                        + "</HTML>");
            narrowButton.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                actionToPerform = POSSIBLE_ACTIONS.NARROW_SEARCH;
                // Calls onButtonPressed rather than onOk so that the override does not replace
                // this action with COMPARE.
                onButtonPressed();
              }
            });
            buttonsPanel.add(narrowButton);
          }
          if (allowExtendSearch) {
            JButton extendButton = new JButton(">>");
            extendButton.setToolTipText("<HTML>" + Language.translate("Extend the search") + " ==> <BR>"
                                        + StringUtilities.replace(getDisplayableStringCorrespondingToTheRequest(docmms.get(0).getFirstElement(), currentSearchLevel + 1), "\n", "<BR>")
                                        + "</HTML>");
            extendButton.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                actionToPerform = POSSIBLE_ACTIONS.EXTEND_SEARCH;
                onButtonPressed();
              }
            });
            buttonsPanel.add(extendButton);
          }
          // Separates the search buttons from the action buttons.
          buttonsPanel.add(Box.createHorizontalStrut(80));
          buttonsPanel.add(Box.createHorizontalGlue());
        }
        
        // Add to previewer is offered only while at least one previewer is open.
        if (PreviewFramesManager.getInstance().getNumberOfPreviewersOpened()>0) {
          JButton buttonPreview = new JButton(Language.translate("Add to previewer"));
          buttonPreview.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              actionToPerform = POSSIBLE_ACTIONS.ADD_TO_PREVIEWER;
              onButtonPressed();
            }
          });
          buttonsPanel.add(buttonPreview);
          buttonsToDisableIfEmpty.add(buttonPreview);
        }
        
        if (allowCompare) {
          JButton buttonOpen = new JButton(Language.translate("Open"));
          buttonOpen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              actionToPerform = POSSIBLE_ACTIONS.OPEN;
              onButtonPressed();
            }
          });
          buttonsPanel.add(buttonOpen);
          buttonsToDisableIfEmpty.add(buttonOpen);
        } else {
          setTitle(Language.translate("Select series to open"));
          setOkButtonName(Language.translate("Open"));
          // Presets OPEN because onOk only forces COMPARE when the action is not
          // PREVIEW_AND_COMPARE; this line runs before any click.
          actionToPerform = POSSIBLE_ACTIONS.OPEN;          
        }
      }
    }

    @Override
    protected void onOk() {
      // OK means COMPARE, except in PREVIEW_AND_COMPARE where the preset action is kept; the other
      // buttons set their own action and bypass this override through onButtonPressed.
      if (actionToPerform != POSSIBLE_ACTIONS.PREVIEW_AND_COMPARE) {
        actionToPerform = POSSIBLE_ACTIONS.COMPARE; // default is to compare
      }
      onButtonPressed();
    }
    
    private void onButtonPressed() {
      super.onOk();
    }
    
    @Override
    protected boolean validateInput() throws Exception {
      // Actions that use a selection require a non-empty one. The search-change actions always
      // pass, because they need no selection.
      if (actionToPerform == POSSIBLE_ACTIONS.ADD_TO_PREVIEWER ||
          actionToPerform == POSSIBLE_ACTIONS.COMPARE ||
          actionToPerform == POSSIBLE_ACTIONS.OPEN ||
          actionToPerform == POSSIBLE_ACTIONS.PREVIEW_AND_COMPARE) {
        // When the list was empty there is no tree, so selectedDocMMs keeps its previous value and
        // normally fails the check.
        if (documentTree!=null)
          selectedDocMMs = documentTree.getSelectedDocMms();

        return selectedDocMMs != null && !selectedDocMMs.isEmpty();
      } else {
        return true;
      }
    }

    @Override
    public void pack() {
      super.pack();
      // Positioning after super.pack uses the final size to place the dialog relative to its
      // owner.
      positionRelativeToOwner();
    }

    public void setErrorMessage(String errorMessage) {
      this.errorMessage=errorMessage;
    }

    /**
     * Read in initDialog, so it must be set before the dialog is built.
     */
    public void setEmptyListMessage(String emptyListMessage) {
      this.emptyListMessage=emptyListMessage;
    }

    public List getSelectedDocMMs() {
      return selectedDocMMs;
    }

    public void setSelectedDocMMs(List selectedDocMMs) {
      this.selectedDocMMs = selectedDocMMs;
    }
  }
}
