package lorratec.entity.tmr.actions.community.ui;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.AbstractDialog;
import lorratec.awt.GBC;
import lorratec.awt.property.DisplayableProperty;
import lorratec.awt.queryworklist.QueryWorklist;
import lorratec.awt.seriesupdate.SeriesUpdateGUI;
import lorratec.awt.seriesupdate.enums.DicomField;
import lorratec.awt.seriesupdate.enums.LorratecField;
import lorratec.awt.seriesupdate.listeners.SeriesUpdateGuiListener;
import lorratec.community.preset.CommunityPermission;
import lorratec.community.preset.CommunityPermissionPresetManager;
import lorratec.db.DocMM;
import lorratec.db.ElHeader;
import lorratec.db.Patient;
import lorratec.db.UserParam;
import lorratec.db.basicElHeader;
import lorratec.db.basicHeader;
import lorratec.entity.tmaa.Filter;
import lorratec.entity.tmaa.FilterInstance;
import lorratec.entity.tmaac.FilterInstanceTmaacObject;
import lorratec.entity.tmaac.IFilterList;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.actions.community.ui.renderers.UserParamCellRenderer;
import lorratec.entity.tmr.commands.SeriesUpdateCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.entity.tmrhe.qrPresetManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.Message;
import lorratec.om.MedicalFile;
import lorratec.om.image.Info;
import lorratec.om.image.dicomStudy;
import lorratec.om.label.AddAndRemoveLabelCommand;
import lorratec.om.label.Label;
import lorratec.om.label.LabelUtils;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.service.interfaces.CommunityReconciliationMessage;
import lorratec.service.interfaces.NotifyDocumentAvailabilityToEprMessage;
import lorratec.service.interfaces.RetrieveUserGroupsMessage;
import lorratec.util.Language;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectExtended;
import lorratec.worklist.WkObjectSerialize;

/**
 * Window for the reconciliation in the TM-Community. This Window allow the reader to reconcile a patient
 * that the reader selected.
 * This window contain a {@link DualListBox} and a {@link SeriesUpdateGUI}
 * The Dual list box allow the Reader to select the right group permission, and the series update one allow the reader to select the right patient.
 */
public class CommunityReconcileWindow extends JDialog implements IFilterList
{
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  private static final Logger EMERGENCY_LOGGER = LoggerFactory.getInstance().getLogger( LoggerCategory.TM_EMERGENCY );

  public static final String TM_COMMUNITY_IDENTIFICATION_LABEL_PROPERTY_NAME = "tm.community.identification.label";
  public static final String TM_COMMUNITY_IDENTIFICATION_LABEL_DEFAULT_VALUE = "COMMUNITY";

  /**
   * Elements chosen in the borne; the worklist button and getWkFromFilter both read index 0, so
   * the list is expected to be non-empty.
   */
  private final List<basicElHeader> selectedElement;
  /**
   * Permission preset name mapped to the user groups it grants, filled lazily by getGroups().
   */
  private final Map<String, List<UserParam>> groups = new HashMap<>();
  /**
   * Group TM address mapped to the group; must be filled before getGroups() runs, because that
   * method resolves preset groups through this map.
   */
  private final Map<String, UserParam> userGroups = new HashMap<>();

  private SeriesUpdateGUI seriesUpdateGUI;

  private BorneGUI browser;


  /**
   * Constructor
   *
   * @param browser borne of TM-Rad
   * @param selectedElement List of selected element inside the borne
   */
  public CommunityReconcileWindow( final BorneGUI browser, final List<basicElHeader> selectedElement )
  {
    super( thisLorratecApplication.getReferenceFrame(), Language.translate( "TM-Community reconciliation" ) );
    this.selectedElement = selectedElement;
    // Must run before buildGUI(), since buildGUI() calls getGroups(), which reads userGroups. If
    // the lookup fails the map stays empty and every preset resolves to null entries.
    this.userGroups.putAll( retrieveUserGroups() );
    this.browser = browser;
    buildGUI();
    this.setLocationRelativeTo( thisLorratecApplication.getReferenceFrame() );
  }


  /**
   * Build the GUI for the reconciliation window
   * This include the Dual list box and the Series Update panel
   */
  private void buildGUI()
  {
    this.setPreferredSize( new Dimension( 600, 1000 ) );
    this.setResizable( true );
    // Modal, so the caller blocks until Send or Cancel disposes the window.
    this.setModal( true );

    final Container contentPane = this.getContentPane();
    contentPane.setLayout( new GridBagLayout() );

    final JPanel titlePanel = new JPanel();
    titlePanel.setLayout( new GridBagLayout() );
    titlePanel.setBackground( UIManager.getColor( "Lorratec.dialog.title.banner.background" ) );

    GBC gbc = new GBC( 0, 0 ).setWeight( 1, 0 ).setAnchor( GridBagConstraints.LINE_START ).setInsets( 10 ).setFill( GridBagConstraints.HORIZONTAL );
    contentPane.add( titlePanel, gbc );

    final DualListBox dualListBox = new DualListBox( Language.translate( "Available permissions" ),
        Language.translate( "Selected permissions" ),
        new UserParamCellRenderer() );
    // Source entries are preset names; on Send those names are looked up again in groups.
    dualListBox.addSourceElements( this.getGroups().keySet() );
    dualListBox.setBorder( BorderFactory.createTitledBorder( BorderFactory.createLoweredBevelBorder(), Language.translate( "Permissions" ) ) );

    gbc = new GBC( 0, 1 ).setWeight( 1.0, 0.12 ).setAnchor( GridBagConstraints.LINE_START ).setInsets( 3 ).setFill( GridBagConstraints.BOTH );
    contentPane.add( dualListBox, gbc );

    final JPanel updateSeriesPanel = new JPanel();
    updateSeriesPanel.setLayout( new BorderLayout( 10, 10 ) );
    updateSeriesPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createLoweredBevelBorder(), Language.translate( "Update series" ) ) );

    this.seriesUpdateGUI = new SeriesUpdateGUI( selectedElement, thisLorratecApplication.getReferenceFrame(), new SeriesUpdateGuiListener()
    {
      @Override
      public void savePerformed( final List<SeriesUpdateObject> resultData )
      {
        final DMManager manager = DMManager.getBrowserDMManager();
        if( manager != null )
        {
          manager.setCommand( new SeriesUpdateCommand( resultData ), CommandPriority.PRIORITY_NORMAL );
        }
      }
    }, false );

    final JPanel seriesUpdatePanel = this.seriesUpdateGUI.getMainPanel();
    updateSeriesPanel.add( seriesUpdatePanel, BorderLayout.NORTH );

    gbc = new GBC( 0, 2 ).setWeight( 1.0, 0.78 ).setAnchor( GridBagConstraints.LINE_START ).setInsets( 3 ).setFill( GridBagConstraints.BOTH );
    contentPane.add( updateSeriesPanel, gbc );

    final JButton worklistButton = new JButton( Language.translate( "Worklist" ) + " ..." );
    worklistButton.addActionListener( new ActionListener()
    {
      @Override
      public void actionPerformed( final ActionEvent e )
      {
        final String worklistServerName = thisLorratecApplication.getProperties( "worklistServer" );
        final QrInfo worklistServer = (QrInfo) qrPresetManager.getPresetManager().getPreset( worklistServerName );
        String aeTitle = thisLorratecApplication.getProperties( "queryWorklistAETitle" );

        // Pre-fills the worklist query with the first selected element's patient. Any other
        // selected elements are not used here.
        final ElHeader elHeader = selectedElement.get( 0 );
        final Patient patient = elHeader.getPatient();
        final MedicalFile medicalFile = new MedicalFile( );
        String patientId = patient.getPrimaryIdentifierValue();
        String patientName = patient.getName();

        // A trailing "*" turns the name into a prefix match; blank names are left as they are.
        if (StringUtils.isNotBlank(patientName) && !patientName.endsWith( "*" )){
          patientName += "*";
        }

        final FilterInstance filterInstance = new FilterInstance( );
        filterInstance.associateNewStudy( medicalFile );
        filterInstance.setFilter( new Filter( ) );
        // medicalFile is freshly created, so its series date is whatever a new MedicalFile holds,
        // not data from the selected element.
        filterInstance.setSpecific( patientName + " - " + patientId + " - " + medicalFile.getDicomSeriesDate() );

        final FilterInstanceTmaacObject filterInstanceTmaacObject = new FilterInstanceTmaacObject( "", filterInstance, "" );

        final List<FilterInstanceTmaacObject> filterInstances = new ArrayList<>(  );
        filterInstances.add( filterInstanceTmaacObject );

        // This window is passed as the IFilterList, so a worklist selection comes back through
        // associateWkAndFilter and getWkFromFilter.
        final QueryWorklist queryWorklist = new QueryWorklist( CommunityReconcileWindow.this,
            thisLorratecApplication.getReferenceFrame(),
            worklistServer,
            filterInstances,
            aeTitle,
            false );

        queryWorklist.setVisible( true );
      }
    } );

    updateSeriesPanel.add( worklistButton, BorderLayout.SOUTH );

    final JPanel commandPanel = new JPanel();
    commandPanel.setLayout( new BoxLayout( commandPanel, BoxLayout.LINE_AXIS ) );
    commandPanel.add( Box.createHorizontalGlue() );

    gbc = new GBC( 0, 3 ).setWeight( 1, 0.1 ).setAnchor( GridBagConstraints.LINE_START ).setInsets( 3 ).setFill( GridBagConstraints.BOTH );
    contentPane.add( commandPanel, gbc );

    final JCheckBox notifyDMI = new JCheckBox( Language.translate( "Notify DMI" ) );
    // Created and laid out but hidden, and its state is never read.
    notifyDMI.setVisible( false );
    commandPanel.add( notifyDMI );
    commandPanel.add( Box.createRigidArea( new Dimension( 20, 0 ) ) );

    final JButton sendButton = new JButton( Language.translate( "Send" ) );
    sendButton.addActionListener( new ActionListener()
    {
      @Override
      public void actionPerformed( final ActionEvent e )
      {
        // Reconciliation runs off the event thread so the UI is not blocked by the server messages
        // and the 5-second pause.
        new Thread( new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              reconcile( seriesUpdateGUI, dualListBox.getDestinationSelected() );
            }
            catch( final IllegalStateException ex )
            {
              browser.setInfoLine( Language.translate( "Reconciliation has failed." ), 1 );
              return;
            }
            // Fixed 5-second wait before the info line and header refresh, giving the queued
            // commands time to be applied. A failed reconciliation shows a failure message
            // instead.
            LockSupport.parkNanos( TimeUnit.SECONDS.toNanos( 5 ) );
            browser.setInfoLine( Language.translate( "Reconciliation has been completed successfully." ), 1 );
            browser.searchHeaders();
          }
        } ).start();

        // The dialog is disposed right after the thread starts. The thread still uses
        // seriesUpdateGUI and dualListBox, which were captured before dispose.
        CommunityReconcileWindow.this.dispose();
      }
    } );
    // Stays disabled until the destination list holds at least one entry, so reconcile never gets
    // an empty permission list from the UI.
    sendButton.setEnabled( false );
    commandPanel.add( sendButton );
    commandPanel.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );

    // Enable the send button only when at least one permission is selected
    dualListBox.addListDataListener( new ListDataListener()
    {
      @Override
      public void intervalAdded( final ListDataEvent e )
      {

      }


      @Override
      public void intervalRemoved( final ListDataEvent e )
      {

      }


      @Override
      public void contentsChanged( final ListDataEvent e )
      {
        // Only contentsChanged is handled, so DualListBox must report moves through that event for
        // the button state to follow.
        if( dualListBox.isDestinationEmpty() )
        {
          sendButton.setEnabled( false );
        }
        else
        {
          sendButton.setEnabled( true );
        }
      }
    } );

    final JButton cancelButton = new JButton( Language.translate( "Cancel" ) );
    cancelButton.addActionListener( new ActionListener()
    {
      @Override
      public void actionPerformed( final ActionEvent e )
      {
        CommunityReconcileWindow.this.dispose();
      }
    } );
    commandPanel.add( cancelButton );

    pack();
    AbstractDialog.positionRelativeToOwner( this, this.getParent() );
  }


  /**
   * Perform all of reconciling for the element
   * This method will save the result of the series update panel in the db + Send message in TM-Community and Mammouth about the reconciliation + Add the label to all elements that are edited.
   *
   * @param seriesUpdateGUI Series update panel that handle all edition of the elements
   * @param destinationSelected Destination that the reader selected
   */
  private void reconcile( final SeriesUpdateGUI seriesUpdateGUI, final List<String> destinationSelected )
  {
    // First stage is to save the values in the db
    seriesUpdateGUI.onOk();

    final DMManager manager = DMManager.getBrowserDMManager();
    // Without a browser DM manager nothing is sent or labelled, yet the send thread still reports
    // success.
    if( manager != null )
    {
      final List<String> elIds = this.selectedElement.stream()
                                                     .map( basicHeader::getId )
                                                     .collect( Collectors.toList() );

      final List<Integer> elIs = this.selectedElement.stream()
                                                     .map( basicHeader::getI )
                                                     .collect( Collectors.toList() );

      // The three steps run in order and share one catch, so a failure skips the rest: a failed
      // EPR notification means no label and no community message.
      try
      {
        // Second stage is to sent data to mammouth to tell the patient have been reconciled
        this.sendNotifyDocumentAvailabilityToEpr( manager );

        // Third stage is to edit the objects so that they need to be sent in the community POOL
        // First select labels to add
        this.sendAddAndRemoveLabelCommand( manager, elIds );
        // Second stage is actually send a message to tm-community
        this.sendCommunityReconciliationMessage( manager, elIs, elIds, destinationSelected );
      }
      catch( final Exception e )
      {
        LOGGER.error( "Problem while operating manual reconciliation on document [{}]", elIds, e );
        throw new IllegalStateException( "Manual reconciliation failed", e );
      }
    }
  }


  /**
   * Send a message to the Community server for the reconciliation
   *
   * @param manager Current dm manager
   * @param elIs List of Uniques elements (i)
   * @param elIds List of elids
   * @param groups Group that the reader selected in the UI
   */
  private void sendCommunityReconciliationMessage( final DMManager manager, final List<Integer> elIs, final List<String> elIds, final List<String> groups ) throws Exception
  {
    final List<UserParam> permissions = new ArrayList<>();
    for( final String group : groups )
    {
      // Each selected name must be a key of groups, otherwise get() returns null and addAll throws
      // a NullPointerException. Groups missing from userGroups add null entries here.
      permissions.addAll( this.groups.get( group ) );
    }

    manager.getOpenMomo().sendMessage( new CommunityReconciliationMessage( elIs, elIds, permissions ) );
  }


  /**
   * Add the community label in the selected elements
   *
   * @param manager Current dm manager
   * @param elIds List of elids
   */
  private void sendAddAndRemoveLabelCommand( final DMManager manager, final List<String> elIds )
  {
    final List<DocMM> docMMs = new ArrayList<>();
    for( final String elId : elIds )
    {
      // Elements the borne cannot resolve to a DocMM are silently skipped. If none resolve, no
      // label command is queued.
      final DocMM docMMFromElId = browser.getDocMMfromElId( elId );
      if( docMMFromElId != null )
      {
        docMMs.add( docMMFromElId );
      }
    }

    if( !docMMs.isEmpty() )
    {
      final List<Label> labels = LabelUtils.createCommunityLabels();
      // Adds the community labels and removes nothing, hence the null remove list.
      manager.setCommand( new AddAndRemoveLabelCommand( docMMs, labels, null, true ), CommandPriority.PRIORITY_NORMAL );

    }
  }


  /**
   * This method will send a message to Mammouth to tell the system that a reconciliation has been completed
   *
   * @param manager Current dm manager
   */
  private void sendNotifyDocumentAvailabilityToEpr( final DMManager manager ) throws Exception
  {
    // Elements without a DM reference are dropped, and the set removes duplicate document ids.
    final Set<String> selectedDocIds = selectedElement.stream()
                                                      .map( element -> element.getDmRef() == null ? null : element.getDmRef().getId() )
                                                      .filter( Objects::nonNull )
                                                      .collect( Collectors.toSet() );

    // An empty set is only reported, to the watchdog if it is enabled and to the emergency log
    // otherwise. The message below is still sent with the empty set.
    if( selectedDocIds.isEmpty() )
    {
      final String logMessage = "No valid docId to notify of availability, process aborted";

      if( WatchdogManager.getInstance().isEnabled() )
      {
        LOGGER.error( logMessage );
        WatchdogManagerHelper.notifyTaskFailed( WatchdogManager.getInstance(), "community", "invalid-docid", logMessage );
      }
      else
      {
        EMERGENCY_LOGGER.info( logMessage );
      }
    }

    manager.getOpenMomo().sendMessage( new NotifyDocumentAvailabilityToEprMessage( selectedDocIds ) );
  }


  /**
   * Get all {@link CommunityPermission} presents in TM-Rad
   *
   * @return Association with the name and the group
   */
  private Map<String, List<UserParam>> getGroups()
  {
    // Built only once per window; an empty result, when no presets exist, is rebuilt on every
    // call.
    if( groups.isEmpty() )
    {
      final Collection<Info> infos = CommunityPermissionPresetManager.getInstance()
                                                                     .getAllPreset();
      for( final Info info : infos )
      {
        // Assumes every preset from this manager is a CommunityPermission; any other type throws
        // ClassCastException.
        final CommunityPermission communityPermission = (CommunityPermission) info;
        final List<UserParam> userParams = new ArrayList<>();
        for( final String group : communityPermission.getGroups() )
        {
          // A group not returned by the server lookup is stored as null.
          userParams.add( userGroups.get( group ) );
        }

        groups.put( communityPermission.getName(), userParams );
      }
    }

    return this.groups;
  }


  /**
   * Send a message to the Mammouth to retreive the user groups
   *
   * @return Map of key: TM address of the group value: UserParam object
   */
  private Map<String, UserParam> retrieveUserGroups()
  {
    final DMManager manager = DMManager.getBrowserDMManager();
    final Map<String, UserParam> results = new HashMap<>();
    if( manager != null )
    {
      final Message message = new RetrieveUserGroupsMessage();
      try
      {
        final Message answer = manager.getOpenMomo().sendMessage( message );
        // The first field of the answer is taken as a collection of UserParam without a type
        // check.
        final Collection<UserParam> userParams = (Collection<UserParam>) answer.get( 0 );
        for( final UserParam userParam : userParams )
        {
          // Keyed by TM address because CommunityPermission lists its groups by that value. A
          // later entry with the same address replaces the earlier one.
          results.put( userParam.getTmAddress(), userParam );
        }

        return results;
      }
      catch( final Exception e )
      {
        LOGGER.error( "Problem while retrieving user groups" , e);
      }
    }

    // On failure or without a manager, an empty map is returned and the error is logged only.
    return results;
  }


  /**
   * Non-needed override method for this implementation
   *
   * @param filterInstancesToUpdate list of filter instances
   */
  @Override
  public void updateFilterInstances( final List<FilterInstanceTmaacObject> filterInstancesToUpdate )
  {

  }


  /**
   * Update a specific property. This will tell that the user selected this property if they are different from what they are in the database
   * @param propertyName String that represent the desired method
   * @param wkObject The object contained the desired values
   */
  private void updateProperty( final DicomField propertyName, final WkObject wkObject )
  {
    // Assumes the field exists in the dialog map and its current value is non-null, otherwise this
    // throws a NullPointerException.
    final DisplayableProperty prop = seriesUpdateGUI.getDialogDicomProps()
                                                    .get( propertyName );
    // A field is marked selected only when the worklist value differs, ignoring case. It is never
    // unselected, so earlier marks remain.
    if(! prop.getValue().equalsIgnoreCase( propertyName.getFunction( wkObject ) ))
    {
      prop.setSelected( true );
    }
    prop.setValue( propertyName.getFunction( wkObject ) );
    seriesUpdateGUI.getDialogDicomProps().put( propertyName, prop );
  }


  /**
   * Method call when selecting a filter in the reconciliation window. That serve to uoate all the current DisplayableProperties
   * @param wkObject                  worklist object
   * @param filterNameAssociated      list of filter instances
   * @param associatePatient          info field about patient
   */
  @Override
  public void associateWkAndFilter( final WkObject wkObject, final List<FilterInstanceTmaacObject> filterNameAssociated, final String associatePatient )
  {
    // SUO_DICOM_ACQ_DATE is applied twice, below as well; the second call finds equal values and
    // changes nothing.
    updateProperty( DicomField.SUO_DICOM_ACQ_DATE, wkObject );
    updateProperty( DicomField.SUO_DICOM_PATIENT_NAME, wkObject );
    updateProperty( DicomField.SUO_DICOM_PATIENT_ID, wkObject );
    updateProperty( DicomField.SUO_DICOM_ACQ_DATE, wkObject );
    updateProperty( DicomField.SUO_DICOM_PATIENT_DOB, wkObject );
    updateProperty( DicomField.SUO_DICOM_PATIENT_SEX, wkObject );
    updateProperty( DicomField.SUO_DICOM_STUDY_ID, wkObject );
    updateProperty( DicomField.SUO_DICOM_STUDY_TYPE, wkObject );
    updateProperty( DicomField.SUO_DICOM_STUDY_IUID, wkObject );
    updateProperty( DicomField.SUO_DICOM_STUDY_DESCRIPTION, wkObject );
    updateProperty( DicomField.SUO_DICOM_SERIES_DESCRIPTION, wkObject );
    updateProperty( DicomField.SUO_DICOM_PERFORMING_PHYSICIAN, wkObject );
    updateProperty( DicomField.SUO_DICOM_ORDERING_PHYSICIAN, wkObject );

    // Birth place is a Lorratec field, not a DICOM one, so it goes through the Lorratec property map
    // with the same mark-if-different rule.
    final DisplayableProperty prop = seriesUpdateGUI.getDialogLorratecProps()
                                                    .get( LorratecField.SUO_TLM_PATIENT_BIRTH_PLACE );
    if( !prop.getValue()
             .equalsIgnoreCase( wkObject.getPatientBirthPlace() ) )
    {
      prop.setSelected( true );
    }
    prop.setValue( wkObject.getPatientBirthPlace() );
    seriesUpdateGUI.getDialogLorratecProps()
                   .put( LorratecField.SUO_TLM_PATIENT_BIRTH_PLACE, prop );

    // Repaint and revalidate so the changed values appear in the open series update panel.
    seriesUpdateGUI.repaint();
    seriesUpdateGUI.validate();
  }


  /**
   * Get the Worklist when selecting a specific filter
   * @param filterInstances list of filter instances
   * @return object contains information selected in the filter
   */
  @Override
  public WkObject getWkFromFilter( final FilterInstance[] filterInstances )
  {
    // We fill the wk information in the seriesUpdatePanel , no needs in this case to get the wk
    final WkObjectExtended wko = new WkObjectExtended( );
    // Built from the first element already loaded in the series panel, not from the filter. The
    // cast assumes that element is a dicomStudy.
    final Patient patient = seriesUpdateGUI.getBels().get( 0 ).getPatient();
    final dicomStudy dicomStudy = (dicomStudy) seriesUpdateGUI.getBels().get( 0 );
    wko.setPatientName( patient.getName() );
    wko.setPersonIdentifiers( patient.getPersonIdentifiers() );
    wko.setPatientBirthdate( patient.getBirthDate() );
    wko.setPatientBirthPlace( patient.getBirthPlace() );
    wko.setPatientSex( patient.getSex() );
    wko.setAccessionNumber( dicomStudy.getExamIndex() );
    wko.setStudyDateAndTime( dicomStudy.getCreationDate() );
    wko.setSeriesDescription( dicomStudy.getSeriesDescription() );
    wko.setDescription( dicomStudy.getStudyDescription() );
    wko.setManufacturerModel( dicomStudy.getManufacturerModelName() );
    wko.setTechnician( dicomStudy.getTechnician() );
    wko.setModality( dicomStudy.getModality() );
    wko.setExamType( dicomStudy.getExamType() );
    wko.setExamOrientation( dicomStudy.getExamOrientation() );
    // Patient data here comes from local records, so it is not flagged for anonymisation.
    wko.setMustAnonymisePatientInfo( false );

    return wko;
  }


  @Override
  public void associateWkAndFilter( final List<WkObject> worklistObjectList, final List<FilterInstanceTmaacObject> filterInstancesToUpdate, final String associatePatient )
  {
    // Not implemented
  }


  @Override
  public void associateWkSerializeAndFilter( final WkObjectSerialize worklistObject, final List<FilterInstanceTmaacObject> filterInstancesToUpdate, final String associatePatient )
  {
    // Not implemented
  }
}
