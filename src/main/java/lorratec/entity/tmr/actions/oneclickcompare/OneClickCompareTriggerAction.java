package lorratec.entity.tmr.actions.oneclickcompare;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.ScreenUtilitiesCommon;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.dicom.DicomModalityType;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.entity.tmr.tmr;
import lorratec.momo.momo;
import lorratec.net.ClientSessionManager;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.Action;
import lorratec.om.hangingprotocol.enums.ActionAlias;
import lorratec.om.hangingprotocol.enums.CompareWithHistoryLayout;
import lorratec.om.hangingprotocol.enums.PreviewerOpeningMode;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.service.HangingProtocolService;
import lorratec.om.image.Info;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * This action allows the user to trigger a comparison of the selected study
 * with its prior studies.
 */
public class OneClickCompareTriggerAction extends BorneGUIAction implements IEventListener {

    protected static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ONE_CLICK_COMPARE);
	/** The id of the action. */
	public static final String ID = "OneClickCompareTrigger";
	/** The Default OCC HP name used on operating this action */
    public static final String DEFAULT_OCC_HP_NAME = "OCC_DEFAULT";
	
	
    /**
     * The listener is held through a weak wrapper, so registering it with the session event
     * producer does not by itself keep this action alive; cleanMemory must still remove it.
     */
    protected final WeakEventListener weakEventListener = new WeakEventListener(this);
    
    /**
	 * Constructor.
	 * 
	 * @param bg The browser using the action.
	 */
	public OneClickCompareTriggerAction(BorneGUI bg) {
		
		super(bg, ID, Language.translate("One Click Compare"), "one-click-compare_32.png");
		init();
	}
	
	/**
     * Constructor
     * @param bg The browser using the action.
     * @param id The ID of the action.
     * @param text The text of the action.
     * @param iconPath The icon file of the action.
     */
    protected OneClickCompareTriggerAction(BorneGUI bg, String id, String text, String iconPath) {
        super(bg, id, text, iconPath);
        init();
    }
    
    private void init() {
        ClientSessionManager.getEventProducer().addEventListener(weakEventListener);
    }
    
    /* (non-Javadoc)
     * @see lorratec.entity.tmr.actions.BorneGUIAction#cleanMemory()
     */
    @Override
    public void cleanMemory() {
        // Undoes the registration made in init, which both constructors perform exactly once.
        ClientSessionManager.getEventProducer().removeEventListener(weakEventListener);
    }
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		
		// The action reads the selection from the reference browser, not from the browser passed
		// at construction, and does nothing if that browser is not a BorneGUI.
		if(!(ViewerManager.getReferenceBrowser() instanceof BorneGUI)) {
		    return;
		}

		BorneGUI borneGui = (BorneGUI) ViewerManager.getReferenceBrowser();
		List<DocMM> docMMs = borneGui.getSelectedDocMMs();
        
        if (LOGGER.isDebugEnabled()) LOGGER.debug("{} requested with {} documents", getClass().getSimpleName(), docMMs.size());
        
        // SR documents are excluded from the comparison
        List<DocMM> docMMsToRemove = new Vector<DocMM>();
        for (DocMM doc : docMMs) {
            
            final String modalityOfFirstElement = doc.getModalityOfFirstElement();
            if (DicomModalityType.SR.getAcronym().equalsIgnoreCase(modalityOfFirstElement)) {
                if (LOGGER.isTraceEnabled()) LOGGER.trace("{} found SR document ({}), removing  it for the comparison", getClass().getSimpleName(), doc.getId());
                docMMsToRemove.add(doc);
            }
        }
        // This removes entries from the list returned by getSelectedDocMMs, so that list must be
        // modifiable.
        docMMs.removeAll(docMMsToRemove);
        
        if (!docMMsToRemove.isEmpty() && LOGGER.isTraceEnabled()) {
            LOGGER.trace("{} removed {} SR documents", getClass().getSimpleName(), docMMsToRemove.size());
        }
        
        // The applicable protocols are computed after SR removal, so they match only the documents
        // that will actually be opened.
        List<HangingProtocolData> hps = HangingProtocolManager.getInstance().getAllApplicableHangingProtocol(docMMs);
        HangingProtocolData hpToUse = null;
        
        String clickCompareType = (getActionAlias() == null ? "OCC" : "ZCC");

        for (HangingProtocolData hp : hps) {
            if (hp.getAction() == Action.ONE_CLICK_COMPARE) {
                // The first ONE_CLICK_COMPARE protocol wins. It is copied because later steps
                // change its layout and alias flags, and the shared preset must stay untouched.
                hpToUse = hp.copy();
                break;
            }
        }
        
        // Preset not found, fall back on default
        if (hpToUse == null) {

            // Subclasses override getDefaultHP, so ZCC looks up its own default preset name here.
            String defaultHP = getDefaultHP();
            
            Info preset = HangingProtocolManager.getInstance().getPreset(defaultHP);
            if (preset instanceof HangingProtocolData) {
                if (LOGGER.isDebugEnabled()) LOGGER.debug("{} didn't found any matching action HP protocol amongst the presets. Using default preset '{}'", getClass().getSimpleName(), defaultHP);
                hpToUse = ((HangingProtocolData)preset).copy();
            } else {
                hpToUse = createDefaultHangingProtocol(this, defaultHP, getActionAlias(), docMMs.size());
            }
        }
        else  {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("{} found a matching action HP protocol amongst the presets '{}'. Using it", getClass().getSimpleName(), hpToUse.getName());

            // A matched preset without a history layout is forced to VERTICAL, even though the
            // trace message mentions SCREEN.
            if (hpToUse.getCompareWithHistoryLayout() == CompareWithHistoryLayout.NONE) {
                if (LOGGER.isTraceEnabled()) LOGGER.trace("{} whereas HP '{}' has no History Layout. Overloading the History Layout to {}",
                    getClass().getSimpleName(), hpToUse.getName(),
                    CompareWithHistoryLayout.SCREEN);
                hpToUse.setCompareWithHistoryLayout(CompareWithHistoryLayout.VERTICAL);
            }
        }
        if (LOGGER.isDebugEnabled()) LOGGER.debug("{} using History Layout {}", getClass().getSimpleName(), hpToUse.getCompareWithHistoryLayout());
        
        ActionAlias actionAlias = getActionAlias();
        // The hook runs only for alias subclasses. It runs after the layout is settled, so an
        // override sees the final protocol.
        if (actionAlias != null) {
            setActionAliasComplementaryParameters(hpToUse);
        }
		
		// The null check comes after docMMs has already been dereferenced above, so only the empty
		// case actually reaches the else branch. That happens when the selection was all SR
		// documents.
		if(docMMs != null && !docMMs.isEmpty()) {
			
			// Check elements before open.
			List<basicElHeader> headers = new ArrayList<basicElHeader>();
			for (DocMM doc : docMMs) {
			    headers.add(doc.getFirstElement());
            }
			
			if (LOGGER.isTraceEnabled()) LOGGER.trace("{} found #{} study to handle", getClass().getSimpleName(), headers.size() );
			// A false result means the user cancelled, and then nothing is opened.
			if (HistoryComparisonManager.checkThatElementCanBeOpen(headers)) {

			    // Only the first document whose first element is an ElMM becomes the current
			    // study. The count passed along is the number of all remaining documents, not only
			    // ElMM ones.
			    for (DocMM doc : docMMs) {
			        if (!(doc.getFirstElement() instanceof ElMM)) {
			            continue;
			        }
			        
			        ElMM elMMToCompare = (ElMM) doc.getFirstElement();
			        final int numberOfInitialsCurrentSeries = docMMs.size();
                    
                    if (LOGGER.isDebugEnabled()) LOGGER.debug("{} setting {} mode (amongst #{} current series) for study: {}",
                         getClass().getSimpleName(), clickCompareType, numberOfInitialsCurrentSeries, elMMToCompare.getSeriesInstanceUID());
			                            
			        HistoryComparisonManager.getInstance().setCurrentStudy(elMMToCompare);
                    HistoryComparisonManager.getInstance().setNumberOfInitialsCurrentSeries(numberOfInitialsCurrentSeries);
                    break;
                }

                if (LOGGER.isDebugEnabled()) LOGGER.debug("{} opening {} HP '{}' with #{} document(s)", getClass().getSimpleName(), clickCompareType, hpToUse.getName(), docMMs.size());
                
				// The comparison manager is primed before the study is opened, so openStudy can
				// read the current study and series count.
				HangingProtocolService.openStudy(hpToUse, docMMs);
			}
			else {
		        if (LOGGER.isDebugEnabled()) LOGGER.debug("{} aborted: Operation cancelled by user decision", getClass().getSimpleName());
			}
		}
		else {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("{} aborted: No remaining document to handle.", getClass().getSimpleName());
		}
	}
	
    /**
     * Builds the hanging protocol used when no one-click compare preset applies and no default preset
     * exists; the one-click compare switches of the viewers use it too.
     * @param owner the action asking for it (its class and hash name the logs and the protocol)
     * @param defaultHP the name of the default preset, which begins the protocol's name
     * @param actionAlias the alias of the action, null for the manual one-click compare
     * @param nbDocs the number of documents to compare
     * @return the new hanging protocol
     */
    public static HangingProtocolData createDefaultHangingProtocol(Object owner, String defaultHP, ActionAlias actionAlias, int nbDocs) {
        HangingProtocolData hpToUse = new HangingProtocolData();
        
        hpToUse.setAction(Action.ONE_CLICK_COMPARE);
        
        // When no preset exists, a protocol is built in code. Its name takes the absolute
        // value of the asking action's identity hash, for example "OCC_DEFAULT_12345", so each
        // action instance gets a stable, distinct name.
        String dynamicName = defaultHP + "_" + Math.abs(owner.hashCode());
        hpToUse.setName(dynamicName);
        hpToUse.setDescription("Default (dynamic) hanging protocol for " + (actionAlias == null ? "OCC" : "ZCC"));
        hpToUse.setOpenPreviewerCriteria(PreviewerOpeningMode.ALWAYS);
        hpToUse.setScreenConfiguration("1 1");
        hpToUse.setSortCriteria("study.description");
        hpToUse.setViewerTitle("study.description, study.acquisitionDate.date");

        if (LOGGER.isWarnEnabled()) LOGGER.warn("{} didn't found any matching action HP protocol amongst the presets nor default preset '{}'. Falling back on the hardcoded default ({}) preset",
            owner.getClass().getSimpleName(), defaultHP, dynamicName);

        // With one document and at least two screens, the priors get a whole screen. In
        // every other case the split runs against the screen orientation: horizontal
        // screens get a vertical layout.
        if (nbDocs == 1 && ScreenUtilities.getNumberOfScreen() >= 2) {
            if (LOGGER.isTraceEnabled()) LOGGER.trace("{} on a single document. Overloading the History Layout to {}", owner.getClass().getSimpleName(), CompareWithHistoryLayout.SCREEN);
            hpToUse.setCompareWithHistoryLayout(CompareWithHistoryLayout.SCREEN);
        }
        else {
            if (ScreenUtilities.getScreensOrientation() == ScreenUtilitiesCommon.ScreenOrientation.HORIZONTAL) {
                hpToUse.setCompareWithHistoryLayout(CompareWithHistoryLayout.VERTICAL);
            }
            else {
                hpToUse.setCompareWithHistoryLayout(CompareWithHistoryLayout.HORIZONTAL);
            }
            
            if (LOGGER.isTraceEnabled()) LOGGER.trace("{} whereas the Screens Orientation is {}. Setting the History Layout to {}",
                owner.getClass().getSimpleName(), ScreenUtilities.getScreensOrientation(), hpToUse.getCompareWithHistoryLayout());
        }
        return hpToUse;
    }

	/**
	 * This method is called by actionPerformed() when an ActionAlias is used, so that an extending class can
	 * set some specific parameters for that ActionAlias.
	 * @param hpToUse the HP which will be sent to the openStudy()
	 */
    protected void setActionAliasComplementaryParameters(HangingProtocolData hpToUse) {
    }
    
    /**
     * @return an alias of a possible {@link Action#ONE_CLICK_COMPARE}, or null if none
     */
    protected ActionAlias getActionAlias() {
        return null;
    }
    
    protected String getDefaultHP() {
        return DEFAULT_OCC_HP_NAME;
    }
	
	@Override
	public boolean isValid() {
		// The action is offered only when not running as tmr.
		return !tmr.isTmr();
	}
	
	/* (non-Javadoc)
	 * @see lorratec.entity.tmr.actions.BorneGUIAction#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
	    
	    // With no session, the action is disabled before any selection is read.
	    if (ClientSessionManager.getCurrentSession() == null) {
	        return false;
	    }

		// Ensure only one patient is selected and a single study
		boolean result = 	getBrowser().getSelectedPatients().size() == 1 && 
							getBrowser().getSelectedStudyIdentifiers().size() == 1 &&
							!getBrowser().getSelectedElements().isEmpty();
		
		// Check that there is at least one 2D in the selection
		result &= VectorUtilities.atLeastOne(getBrowser().getSelectedElements(), new Condition<basicElHeader>() {
			@Override
			public boolean test(basicElHeader object) {
				return object instanceof El2D;
			}
		});
			
		return result;
	}
	
    @Override
    public void eventReceived(Event event) {
        if (event instanceof momo.MomoOpenEvent || event instanceof momo.MomoCloseEvent) {
            // Open and close events may arrive off the Swing thread, so the enabled state is
            // re-evaluated on the event dispatch thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    reevaluateEnabledAction();
                }
            });
        }
    }
    
    @Override
    public boolean isUsingNewGenerationIcon() {
        return true;
    }
}
