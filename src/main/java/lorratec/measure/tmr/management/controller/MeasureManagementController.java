/*
 * Connects a MeasureManagementModel to its MeasureManagementWindow and reacts to events from
 * MeasureManager and SearchTdbClient by updating the model or the view. Save, cancel and
 * save-and-close each follow the same order. On the calling thread they show progress, unselect
 * measures and take the map of modified measures. They then process that map on a new thread or
 * inline, which marks matching measures, removes deleted ones from the model and refreshes the
 * table. Export finds the AIM measure storage extension and writes XML on a background thread.
 * dispose releases the model and view and clears both fields, so the controller must not be used
 * after it.
 */
package lorratec.measure.tmr.management.controller;

import com.lorratec.core.measure.exception.MeasureException;
import com.lorratec.core.measure.exception.MeasureStorageException;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.server.MeasureStorageProvider;
import com.lorratec.core.measure.server.aim.MeasureStorageAim;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.events.MeasuresRemovedFromTrackerEvent;
import lorratec.measure.tmr.events.NewMeasureEvent;
import lorratec.measure.tmr.events.RemoveMeasureEvent;
import lorratec.measure.tmr.events.SearchTdbClientCleanupEvent;
import lorratec.measure.tmr.management.gui.MeasureManagementWindow;
import lorratec.measure.tmr.management.model.MeasureManagementModel;
import lorratec.measure.tmr.management.model.MeasureModel;
import lorratec.measure.tmr.model.ExamInfoModel;
import lorratec.om.image.events.RetrieveMeasureFailedEvent;
import lorratec.om.image.layer.ComplexObject;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class MeasureManagementController implements IEventListener
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	/** Measure management model */
	private MeasureManagementModel model;

	/** Measure management view */
	private MeasureManagementWindow view;

	/** Whether the last call to saveMeasures failed to store the measures */
	private volatile boolean lastSaveFailed;

	/**
	 *  Constructor
	 *
	 * @param co
	 * @param measures
	 * @param patientInfo
	 */
	public MeasureManagementController(List<ComplexObject> co, List<MeasureDataModel> measures, ExamInfoModel patientInfo)
	{
		model = new MeasureManagementModel(co, measures, patientInfo);
		view = new MeasureManagementWindow(this);
		// The MeasureManager listener is held strongly and is removed in dispose. The
		// SearchTdbClient listener is wrapped in a WeakEventListener, which dispose does not
		// remove.
		MeasureManager.getInstance().getEventProducer().addEventListener(this);
		SearchTdbClient.getInstance().getEventProducer().addEventListener(new WeakEventListener(this));
	}

	@Override
	public void eventReceived(Event event)
	{
		if (event instanceof NewMeasureEvent)
		{
			NewMeasureEvent eventMeasure = (NewMeasureEvent) event;

			// model is null after dispose, so the model-update branches ignore any events that
			// arrive later.
			if (model != null)
				model.update(eventMeasure.getObject(), eventMeasure.isHighLight(), eventMeasure.getUniqueExamId());
		}
		else if (event instanceof RemoveMeasureEvent)
		{
			RemoveMeasureEvent eventMeasure = (RemoveMeasureEvent) event;

			if (model != null)
				model.updateOnDeletion(eventMeasure.getObject());
		}
		else if (event instanceof MeasuresRemovedFromTrackerEvent)
		{
			if (model != null)
				model.updateTable();
		}
		else if (event instanceof RetrieveMeasureFailedEvent)
		{
			view.setRetrieveMeasureFailed(true);
		}
		else if (event instanceof SearchTdbClientCleanupEvent) {
			SearchTdbClientCleanupEvent searchTdbClientCleanupEvent = (SearchTdbClientCleanupEvent) event;
			// The shared preview window is disposed only when the cleanup event says it is
			// included.
			if (searchTdbClientCleanupEvent.isPlainTextPreviewWindowIncluded()) {
				SearchTdbClient.getInstance().disposePlainTextPreviewWindow(true);
			}
		}
	}

	public void cancel(boolean threaded, final String elId, final boolean is3D)
	{
		try
		{
			view.displayProgress(true, Language.translate("Canceling measures"));

            model.unSelectMeasures();
            // The map is taken on the calling thread before any thread starts, so the background
            // work uses this map and does not see later changes. The model uses elId and is3D to
            // decide which measures it holds.
            final Map<String, MeasureDataModel> measuresLabelMap = model.retrieveModifiedMeasuresMap(elId, is3D);

			if (threaded)
			{
				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						cancelMeasures(measuresLabelMap);
					}
				});
				thread.start();
			}
			else
				cancelMeasures(measuresLabelMap);
		}
		catch (Exception ex)
		{
			// Exceptions from the synchronous steps are logged and not rethrown. This also covers
			// cancelMeasures when threaded is false.
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	public void save(boolean threaded, final String elId, final boolean is3D)
	{
		try
		{
			view.displayProgress(true, Language.translate("Saving measures"));

            model.unSelectMeasures();
            final Map<String, MeasureDataModel> measuresLabelMap = model.retrieveModifiedMeasuresMap(elId, is3D);

			if (threaded)
			{
				Thread thread = new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						saveMeasures(measuresLabelMap);
					}
				});
				thread.start();
			}
			else
				saveMeasures(measuresLabelMap);
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	public void saveAndClose(boolean threaded)
	{
		try
		{
			view.displayProgress(true, Language.translate("Saving measures"));

			model.unSelectMeasures();
			// An empty id and false give the same map that export requests.
			final Map<String, MeasureDataModel> measuresLabelMap = model.retrieveModifiedMeasuresMap("", false);

			// The Runnable is always built. When threaded is false, run() is called directly, so
			// the save and the close step happen on the current thread before this method returns.
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					saveMeasures(measuresLabelMap);
					// saveMeasures sets this flag when storage throws MeasureStorageException. The
					// window then stays open behind the error dialog so the user can retry.
					if (lastSaveFailed)
						return;
					// The window is only hidden while study viewers remain open; otherwise the
					// whole MeasureManager is disposed.
					if (!ViewerManager.getDicomStudyViewerList().isEmpty())
						view.setVisible(false);
					else
						MeasureManager.getInstance().dispose();
				}
			});

			if (threaded)
				thread.start();
			else
				thread.run();
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	private void cancelMeasures(Map<String, MeasureDataModel> measuresLabelMap)
	{
		List<MeasureModel> deletedMeasures = new ArrayList<>();
		for (MeasureModel measureModel : model.getMeasures())
		{
			// Only models whose measure id is a key of the map are touched. updateInitialModel is
			// called for each of these, even when the data model is null.
			if (measuresLabelMap.containsKey(measureModel.getMeasureDataModel().getMeasureId()))
			{
				MeasureDataModel measureDataModel = measureModel.getMeasureDataModel();
				if (measureDataModel != null)
				{
					// Cancelling flags each matched measure as deleted with "1" and queues it for
					// removal from the model.
					measureDataModel.setDeleted("1");
					deletedMeasures.add(measureModel);
				}

				measureModel.updateInitialModel();
			}
		}

		view.displayProgress(false, null);
		// Removal happens after the loop over model.getMeasures() rather than during it.
		model.removeMeasures(deletedMeasures);
		refreshTable();
	}

	private void saveMeasures(Map<String, MeasureDataModel> measuresLabelMap)
	{
		try
		{
			// The flag is reset at the start of each call, so saveAndClose reads only the result
			// of this save.
			lastSaveFailed = false;
			// If this call throws MeasureStorageException, the loop below does not run, so no
			// measure is marked saved or removed.
			MeasureManager.getInstance().saveMeasures(measuresLabelMap);

			List<MeasureModel> deletedMeasures = new ArrayList<>();
			for (MeasureModel measureModel : model.getMeasures())
			{
				if (measuresLabelMap.containsKey(measureModel.getMeasureDataModel().getMeasureId()))
				{
					MeasureDataModel measureDataModel = measureModel.getMeasureDataModel();

					if (measureDataModel != null)
					{
                        measureDataModel.setIsSaved(true);
                        if (measureModel.getComplexObject() != null)
                        {
                        		measureModel.getComplexObject().setEnabled(false);
                        }

                        // After a save, only measures flagged as deleted are dropped from the
                        // model. The others stay, marked saved, with their complex object
                        // disabled.
                        if (measureDataModel.isDeleted())
                        		deletedMeasures.add(measureModel);
					}

					measureModel.updateInitialModel();
				}
			}

			view.displayProgress(false, null);
			model.removeMeasures(deletedMeasures);
			refreshTable();
		}
		catch (MeasureStorageException e)
		{
			lastSaveFailed = true;
			LOGGER.error(e.getMessage(), e);
			view.displayProgress(false, null);

			StringBuilder messageSb = new StringBuilder();
			messageSb.append(Language.translate("An error occured while saving measures")).append(".");
			// A CON_LOST failure gets advice to reconnect; any other storage failure type gets the
			// generic advice line.
			if (e.getType() == MeasureException.Type.CON_LOST)
				messageSb.append("\n").append(Language.translate("The connection to the server has been lost. Please try again after reconnecting to the server."));
			else
				messageSb.append("\n").append(Language.translate("If this problem occurs again, please contact your local IT manager"));

			LorratecDialog.errorDialog(view, Language.translate("Save error"), messageSb.toString());
		}
	}

	private void refreshTable()
	{
		view.repaintTable();
        model.updateTable();
	}

    public boolean checkModifications(String elId, boolean is3D)
    {
        return model.checkModifications(elId, is3D);
    }

	public void export()
	{
        String xmlFilePath = thisLorratecApplication.getProperties("localTempPath");

        // Every extension registered under this provider name is checked. If several are AIM
        // storages, the last one wins.
        List<Extension> ext = ExtensionManager.getExtension("com.lorratec.core.measure.server.MeasureStorageProvider");
        MeasureStorageProvider storage;
        MeasureStorageAim measureStorage = null;
        if (!ext.isEmpty()) {
	        for (Extension anExt : ext) {
	        	if (anExt instanceof MeasureStorageProvider) {
		            storage = (MeasureStorageProvider) anExt;
		            if (storage instanceof MeasureStorageAim) {
		            	try {
		            		measureStorage = (MeasureStorageAim) storage;
		            	}
		            	catch (Throwable ex) {
		            		LOGGER.error(ex.getMessage(), ex);
		            	}
		            }
	        	}
	        }
        }
        // Without an AIM storage, export only logs the problem and returns; the user sees no
        // dialog.
        if (measureStorage == null) {
        	LOGGER.error("Measure storage xml extension cannot be loaded");
        	return;
        }

        // With a third app, measures go to localTempPath with no prompt and no completion dialog.
        // Otherwise the user picks a folder, starting from exportPath or "C:/". If the user
        // cancels, nothing is exported.
        if (measureStorage.hasThirdApp()) {
            exportMeasuresToFile(xmlFilePath, false);
        }
        else {
	        JFileChooser fileChooser = new JFileChooser(new File(thisLorratecApplication.getProperties("exportPath", "C:/")));
	        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	        fileChooser.setDialogTitle(Language.translate("Select the directory where the files should be generated"));
	        int returnVal = fileChooser.showOpenDialog(view);

	        if (returnVal == JFileChooser.APPROVE_OPTION) {
	            xmlFilePath = fileChooser.getSelectedFile().getPath();
	            exportMeasuresToFile(xmlFilePath, true);
	        }
        }
	}

	private void exportMeasuresToFile(final String xmlFilePath, final boolean warnUserWhenDone) {
        view.displayProgress(true, Language.translate("Exporting measures"));

        Thread thread = new Thread(new Runnable()
        {
	            @Override
            	public void run()
            	{
                    try
                    {
                        // Unlike save, the modified-measures map for export is read inside the
                        // background thread.
                        MeasureManager.getInstance().exportMeasuresAsXml(xmlFilePath, model.retrieveModifiedMeasuresMap("", false));
                        view.displayProgress(false, null);
                        if (warnUserWhenDone) {
                        	LorratecDialog.okDialog(Language.translate("Export done"),
                                   StringUtilities.formatMessage(Language.translate("Measures were exported to {0}"), new Object[] { xmlFilePath }),
                                   view,
                                   LorratecDialog.ICON_INFORMATION);
                        }
                        LOGGER.info("Measures exported to " + xmlFilePath);
                    }
                    catch(MeasureStorageException ex)
                    {
                        view.displayProgress(false, null);
                        StringBuilder errorMessageSb = new StringBuilder();
                        errorMessageSb.append(Language.translate("An error occured while exporting measures as xml")).append(".");
                        // A FILE_IO failure adds a line about writing to disk; other storage
                        // failure types show only the generic first sentence.
                        if (ex.getType() == MeasureException.Type.FILE_IO)
                                errorMessageSb.append("\n").append(Language.translate("Unable to write the xml files on disk"));

                        LorratecDialog.errorDialog(view, Language.translate("Export error"), errorMessageSb.toString());
                        LOGGER.error(ex.getMessage(), ex);
                    }
                    catch (Exception e)
                    {
                        view.displayProgress(false, null);
                        LorratecDialog.errorDialog(view, Language.translate("Export error"), Language.translate("An error occured while exporting measures as xml"));
                        LOGGER.error(e.getMessage(), e);
                    }
            	}
        });

        thread.start();
	}

	public void showView()
	{
		view.setVisible(true);
		view.validate();
		view.toFront();
	}

	public void dispose()
	{
		// Only the MeasureManager listener is removed here. The preview window is disposed only if
		// a view still exists.
		MeasureManager.getInstance().getEventProducer().removeEventListener(this);
        if (view != null)
        {
        		view.dispose();
            SearchTdbClient.getInstance().disposePlainTextPreviewWindow(true);
        }

        if (model != null) {
        	model.dispose();
        }
        // Clearing the fields makes the null-checked branches of eventReceived do nothing, but
        // methods that use model or view directly would throw NullPointerException afterwards.
        view = null;
        model = null;
	}

	public TableModel getTableModel()
	{
		return model.getTableModel();
	}

	public void addMeasures(List<MeasureDataModel> listMeasures, ExamInfoModel patientInfo) {
		model.addMeasures(listMeasures, patientInfo);
	}

	public void updateMeasures(String sOP, ExamInfoModel patientInfo)
    {
        model.updateMeasuresForSop(sOP, patientInfo);
        view.updatePatientInfo();
    }

	public void enableSave(boolean value)
	{
		view.enableSave(value);
	}

	public RowFilter<? super TableModel, ? super Integer> getTableFilter()
	{
		return model.getFilter();
	}

	public void highLightMeasure(ComplexObject co)
	{
		model.highLightMeasure(co);
	}

    public MeasureManagementModel getModel()
    {
        return model;
    }

    /**
     * Replacing the model does not rebuild the view or register any listeners again.
     */
    public void setModel(MeasureManagementModel model)
    {
        this.model = model;
    }

    public MeasureManagementWindow getView()
    {
        return view;
    }

    /**
     * A replacement view is used by every later call, but it is not connected to this controller
     * here.
     */
    public void setView(MeasureManagementWindow view)
    {
        this.view = view;
    }

}
