/*
 * Shows and hides a DVH dialog for the viewer and fills it with one entry for each pair of
 * contoured object volume and dose plane. Turning the toggle on creates the dialog once and clears
 * its old data. It then starts a background worker that builds the entries while updating a shared
 * progress model, and hands the list to the dialog on the event thread. The toggle state is the
 * dialog's visibility, and closing the window deselects the button.
 */
package lorratec.om.image.action.slice.impl;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;

import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.MultiSliceObjectInfo;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.om.image.layer.StudyLayerPlane;
import lorratec.om.image.layer.rt.dvh.DVHDialog;
import lorratec.util.DefaultProgressModel;
import lorratec.util.Language;
import lorratec.util.TimingUtilities;

public class ManageDVHAction extends ImageSliceViewerToggleAction
{

	private static final long serialVersionUID = 5573885684889957338L;

	public static final String ID = "ManageDVH";

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RT);

	private DVHDialog dvhDialog;

	private DefaultProgressModel progressModel;

	public ManageDVHAction(ImageSliceViewer iw)
	{
		super(iw, ID, Language.translate("DVH manager"), "RT-DVH_Manager_32.png");
	}

	@Override
	public boolean isValid()
	{
		return Capabilities.isRT();
	}

	@Override
	public boolean getValue()
	{
		return dvhDialog != null && dvhDialog.isVisible();
	}

	@Override
	public void setValue(boolean newValue)
	{
		if (newValue)
		{
			if (dvhDialog != null)
			{
				// Old data is cleared first so the dialog does not show earlier results while the
				// new computation runs.
				dvhDialog.setRtStructData(null);
			}
			createDialogIfNeeded();
			// calculate and then display data
			new SwingWorker<Void, Void>()
			{
				@Override
				protected Void doInBackground() throws Exception
				{
					// This runs off the event thread. progressModel is already assigned because
					// createDialogIfNeeded runs before execute.
					final List<MultiSliceObjectInfo> structData = calculateDVH(progressModel);
					// The result is passed to the dialog on the event thread, as Swing components
					// require.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							ManageDVHAction.this.dvhDialog.setRtStructData(structData);
						}
					});
					return null;
				}
			}.execute();
		}

		// This runs right after the worker starts, so the dialog appears at once and is filled
		// when the computation finishes.
		if (dvhDialog != null)
		{
			dvhDialog.setVisible(newValue);
		}
	}

	private void createDialogIfNeeded()
	{
		if (dvhDialog == null)
		{
			// The progress model is created together with the dialog and reused by every later
			// computation.
			progressModel = new DefaultProgressModel();
			dvhDialog = new DVHDialog(getImageSliceViewer(), progressModel);
			dvhDialog.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					getButtonModel().setSelected(false);
				}
			});
		}
	}

	private List<MultiSliceObjectInfo> calculateDVH(DefaultProgressModel progressModel)
	{
		AbstractListModel model = getImageSliceViewer().getStudyLayers().getLayerList(StudyLayerList.LayerCategory.OBJECTS).getModel();
		progressModel.setMinimum(0);
		progressModel.setValue(0);
		progressModel.setMessage(String.format(Language.translate("Computing DVH...")));
		List<MultiSliceObjectInfo> multiSliceObjectInfos = new ArrayList<MultiSliceObjectInfo>();
		// With layers Objects
		for (int i = 0; i < model.getSize(); i++)
		{
			StudyLayerObjects studyLayer = (StudyLayerObjects) model.getElementAt(i);
			AbstractListModel doseModel = getImageSliceViewer().getStudyLayers().getLayerList(StudyLayerList.LayerCategory.PLANES).getModel();
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Starting DVH calculation for layer {}...", studyLayer.getExtendedName());
			}
			long startTime = System.currentTimeMillis();

			List<MultiSliceObjectInfo> msoInfoList = new ArrayList<MultiSliceObjectInfo>();
			List<MultiSliceObject> volumes = studyLayer.getVolumes();
			int progress = 0;
			// The maximum is the volume count minus one because progress counts from zero; for
			// example, 4 volumes yield values 0 to 3. An empty layer keeps the previous maximum.
			if (!volumes.isEmpty())
			{
				progressModel.setMaximum(studyLayer.getVolumes().size() - 1);
			}
			// With MSO
			for (MultiSliceObject mso : volumes)
			{
				// Volumes without objects, and volumes typed MARKER, produce no entries but still
				// advance the progress value.
				if (!mso.getObjects().isEmpty() && !"MARKER".equals(mso.getInterpretedType()))
				{
					// With Dose layers
					for (int j = 0; j < doseModel.getSize(); j++)
					{
						// Only dose planes are paired with a volume. For example, 2 volumes and 3
						// planes, 2 of them dose planes, give 4 entries for this layer.
						if (doseModel.getElementAt(j) instanceof StudyLayerDosePlane)
						{
							msoInfoList.add(new MultiSliceObjectInfo(mso, (StudyLayerDosePlane) doseModel.getElementAt(j), getImageSliceViewer()));
						}
						else if (LOGGER.isDebugEnabled())
						{
							LOGGER.debug("Skipping non dose layer: " + ((StudyLayerPlane) doseModel.getElementAt(j)).getExtendedName());
						}
					}
				}
				progressModel.setValue(progress);
				progress++;
			}
			multiSliceObjectInfos.addAll(msoInfoList);
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Time to calculate DVH values: " + TimingUtilities.durationToString(System.currentTimeMillis() - startTime));
			}
		}
		return multiSliceObjectInfos;
	}

	@Override
	public void cleanMemory()
	{
		super.cleanMemory();
		if (dvhDialog != null)
		{
			dvhDialog.dispose();
			dvhDialog = null;
		}
	}

}
