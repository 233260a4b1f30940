/*
 * Builds and shows a dialog that charts how a mobile device's storage is used and lets the user
 * delete documents, or documents and viewer, from it. showDialog displays a progress monitor and
 * builds the dialog in a SwingWorker; when the worker finishes it closes the monitor and shows the
 * dialog, unless the monitor is no longer visible. initDialog lays out a pie chart, filled by
 * updateChart from the device's getDiskUsage values, and three buttons. Each delete button asks
 * for confirmation and runs the removal in a worker, which reports progress in a balloon when the
 * reference browser is a BorneGUI, clears the manager's busy flag and redraws the chart if the
 * dialog is still visible.
 */
package lorratec.entity.tmr.mobile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import lorratec.awt.AbstractDialog;
import lorratec.awt.SwingWorker;
import lorratec.awt.LorratecProgressMonitor;
import lorratec.awt.ViewerManager;
import lorratec.awt.chart2D.Chart2DProperties;
import lorratec.awt.chart2D.Dataset;
import lorratec.awt.chart2D.LegendProperties;
import lorratec.awt.chart2D.MultiColorsProperties;
import lorratec.awt.chart2D.Object2DProperties;
import lorratec.awt.chart2D.PieChart2D;
import lorratec.awt.chart2D.PieChart2DProperties;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserInterface;
import lorratec.util.DefaultProgressModel;
import lorratec.util.FilteredChangeListenerProgressModel;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

/**
 * Dialog allowing to view information on a mobile device as well as to remove data from it
 */
public class MobileDeviceInformationDialog extends AbstractDialog
{
    /**
     * Started from EDT
     *
     * @param frame
     * @param mobileDevice
     */
    public static void showDialog(final Frame frame, final MobileDevice mobileDevice)
    {
        // show progress monitor during computation
        final LorratecProgressMonitor progressMonitor = new LorratecProgressMonitor(frame, Language.translate("Compute device information"));
        // The drive display name appears in this note and again as the dialog title.
        progressMonitor.setNote(Language.translateMessage("Computing information on {0}", mobileDevice.getDriveInfo().getDisplayName()));
        progressMonitor.setVisible(true);
        // Progress starts before the worker, so the monitor is active while the dialog is built.
        progressMonitor.startProgress();
        // perform computation/dialog init in separate worker
        final SwingWorker<MobileDeviceInformationDialog> worker = new SwingWorker<MobileDeviceInformationDialog>()
        {
            @Override
            public MobileDeviceInformationDialog construct()
            {
                // small wait before building the dialog
                try
                {
                    // Pauses 100 ms before building; an interruption only cuts the pause short and
                    // the build goes on.
                    Thread.sleep(100);
                }
                catch(InterruptedException e)
                {
                    // ignored
                }
                final MobileDeviceInformationDialog dlg = new MobileDeviceInformationDialog(frame, mobileDevice);
                // constructDialog is called before the dialog is returned, so the dialog is
                // complete by the time finished shows it.
                dlg.constructDialog();
                return dlg;
            }

            @Override
            public void finished()
            {
                // If the monitor is no longer visible when building ends, the dialog is not shown;
                // otherwise the monitor is stopped and disposed before the dialog appears.
                if(progressMonitor.isVisible())
                {
                    progressMonitor.stopProgress();
                    progressMonitor.dispose();
                    get().setVisible(true);
                }
            }
        };
        worker.start();
    }

// ASSOCIATION ATTRIBUTES
    /** Mobile device */
    private final MobileDevice mobileDevice;
    /** Chart displaying memory usage */
    private PieChart2D pieChart2D;
    /**
     * Constructor
     *
     * @param frame
     * @param mobileDevice
     */
    private MobileDeviceInformationDialog(Frame frame, MobileDevice mobileDevice)
    {
        // The drive display name becomes the dialog title, so mobileDevice must not be null.
        super(frame, mobileDevice.getDriveInfo().getDisplayName());
        this.mobileDevice = mobileDevice;
    }

    /**
     * Called once to intialize inner dialog
     */
    @Override
    protected void initDialog()
    {
        // create the chart
        pieChart2D = new PieChart2D();
        // pieChart2D is created first because updateChart, called next, writes colors, legend and
        // data into it.
        final Object2DProperties object2DProperties = new Object2DProperties();
        final Chart2DProperties chart2DProperties = new Chart2DProperties();
        chart2DProperties.setChartDataLabelsPrecision(-1);
        // define the memory partitions
        updateChart();
        final PieChart2DProperties pieChart2DProperties = new PieChart2DProperties();
        pieChart2DProperties.setPieLabelsType(1);
        pieChart2D.setObject2DProperties(object2DProperties);
        pieChart2D.setChart2DProperties(chart2DProperties);
        pieChart2D.setPieChart2DProperties(pieChart2DProperties);
        pieChart2D.setMinimumSize(new Dimension(50, 300));
        // assemble GUI
        getMainPanel().setLayout(new BorderLayout());
        getMainPanel().add(pieChart2D, BorderLayout.CENTER);
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new FlowLayout());
        // Buttons sit in a FlowLayout panel south of the chart, in the order delete images, delete
        // images and viewer, close.
        getMainPanel().add(buttonsPanel, BorderLayout.SOUTH);
        // add buttons
        final JButton removeDocsButton = new JButton(Language.translate("Delete images"));
        removeDocsButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onRemoveDocuments();
            }
        });
        buttonsPanel.add(removeDocsButton);
        final JButton removeLorratecButton = new JButton(Language.translate("Delete images and viewer"));
        removeLorratecButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onRemoveLorratec();
            }
        });
        buttonsPanel.add(removeLorratecButton);
        
        final JButton closeButton = new JButton(Language.translate("Close"));
        closeButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onCloseDialog();
            }
        });
        buttonsPanel.add(closeButton);
        // Runs after all three buttons are added, so each of them is sized by the same rule.
        equalizeButtonSizes(buttonsPanel);
        // add Escape key to close the dialog
        addEscapeActionListener(this, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Escape calls closeDialog directly, while the Close button goes through
                // onCloseDialog.
                closeDialog();
            }
        });
    }

    /**
     * Ensure that values displayed in the chart are up to date
     */
    private void updateChart()
    {
        // Index 0 is read as the viewer size and index 1 as the documents size, in bytes; when
        // more than two values are present, index 2 is used as the whole from which the others are
        // subtracted and index 3 as the free space.
        final long[] diskUsage = mobileDevice.getDiskUsage();
        final LegendProperties legendProperties = new LegendProperties();
        final MultiColorsProperties multiColorsProperties = new MultiColorsProperties();
        // The four custom colors follow slice order: documents, viewer, other data, free.
        multiColorsProperties.setColorsCustomize(true);
        multiColorsProperties.setColorsCustom(new Color[]{new Color(0, 0, 102), new Color(153, 41, 102),
            new Color(204, 204, 102), new Color(41, 153, 102)});
        pieChart2D.setMultiColorsProperties(multiColorsProperties);
        final String[] stringArray;
        // More than two usage values give a four-entry legend; otherwise only the documents and
        // viewer entries appear.
        if(diskUsage.length > 2)
        {
            stringArray = new String[]
            {
                "Lorratec documents (Mb)", "Lorratec Viewer (Mb)", "Other data (Mb)", "Free(Mb)"
            };
        }
        else
        {
            stringArray = new String[]
            {
                "Lorratec documents (Mb)", "Lorratec Viewer (Mb)"
            };
        }
        legendProperties.setLegendLabelsTexts(stringArray);
        pieChart2D.setLegendProperties(legendProperties);
        // The legend lists documents first, so set 0 gets documentsSize and set 1 gets viewerSize,
        // the reverse of their order in diskUsage.
        final long viewerSize = diskUsage[0];
        final long documentsSize = diskUsage[1];
        // One set per usage value, each with a single category and a single item, so the set count
        // follows diskUsage.length.
        final Dataset dataset = new Dataset(
            diskUsage.length,
            1, // 1 category
            1 // 1 item
            );
        // Bytes become megabytes by integer division, which truncates: 1,572,864 bytes (1.5 MB)
        // shows as 1.
        dataset.set(0, 0, 0, documentsSize / 1024 / 1024);
        dataset.set(1, 0, 0, viewerSize / 1024 / 1024);
        if(diskUsage.length > 2)
        {
            // Other data is index 2 minus viewer, documents and free: with 100, 200, 1024 and 500
            // MB at indices 0 to 3 it is 1024 - 100 - 200 - 500 = 224 MB.
            dataset.set(2, 0, 0, (diskUsage[2] - viewerSize - documentsSize - diskUsage[3]) / 1024 / 1024);
            dataset.set(3, 0, 0, diskUsage[3] / 1024 / 1024);
        }
        // The new dataset replaces the previous one, so calling updateChart again after a deletion
        // shows the fresh figures.
        pieChart2D.setDataset(dataset);
        // redraw the chart
        pieChart2D.repaint();
    }

    /**
     * Called when removing Lorratec button is pressed
     */
    private void onRemoveLorratec()
    {
        // Nothing is deleted unless okCancelDialog returns true for this warning, owned by this
        // dialog's owner frame.
        if(LorratecDialog.okCancelDialog(Language.translate("Remove Lorratec"), Language.translate("Delete Lorratec viewer and all documents from the device?"),
            (Frame)getOwner(), LorratecDialog.ICON_WARNING))
        {
            SwingWorker worker = new SwingWorker()
            {
                @Override
                public Object construct()
                {
                    final ProgressModel progressModel = new DefaultProgressModel();
                    // The removal updates progressModel; the filtered wrapper is the model shown
                    // in the balloon and the one checked for cancellation.
                    final ProgressModel filteredProgressModel = new FilteredChangeListenerProgressModel(progressModel);
                    try
                    {
                        final BrowserInterface referenceBrowser = ViewerManager.getReferenceBrowser();
                        filteredProgressModel.setCancelable(true);
                        // The progress balloon appears only when the reference browser is a
                        // BorneGUI; otherwise deletion runs without visible progress.
                        if(referenceBrowser instanceof BorneGUI)
                        {
                            ((BorneGUI)referenceBrowser).getProgressBalloonStack().addProgress(filteredProgressModel,
                                Language.translate("Delete Lorratec from mobile device"));
                        }
                        // delete Lorratec files
                        mobileDevice.removeLorratec((Frame)getOwner(), progressModel);
                        // A cancel is only logged; finished still refreshes the chart.
                        if(filteredProgressModel.isCanceled())
                        {
                            System_Out_Display.addSaveMsg("Lorratec deletion canceled by user");
                        }
                    }
                    catch(Throwable e)
                    {
                        // Any Throwable is logged and a failure message is set on the filtered
                        // model, so the balloon, if one was added, reports it.
                        System_Out_Display.addSaveError(e);
                        filteredProgressModel.setMessage(Language.translate("Failed to delete viewer from mobile device"));
                    }
                    finally
                    {
                        // Runs on every outcome, including a thrown error: stops the progress
                        // model and clears the manager's busy flag.
                        progressModel.stop();
                        MobileDeviceManager.getInstance().setBusy(false);
                    }
                    return null;
                }

                @Override
                public void finished()
                {
                    // The chart is re-read from the device only while the dialog is still open.
                    if(MobileDeviceInformationDialog.this.isVisible())
                        updateChart();
                }
            };
            worker.start();
        }
    }

    /**
     * Called when removing documents button is pressed
     */
    private void onRemoveDocuments()
    {
        // Same flow as onRemoveLorratec, but only documents are removed and the viewer stays on the
        // device.
        if(LorratecDialog.okCancelDialog(Language.translate("Remove Lorratec"), Language.translate("Delete all Lorratec documents from the mobile device?"),
            (Frame)getOwner(), LorratecDialog.ICON_WARNING))
        {
            // Differs from onRemoveLorratec only in calling removeDocuments and in the texts of
            // its balloon, log and failure message.
            SwingWorker worker = new SwingWorker()
            {
                @Override
                public Object construct()
                {
                    final ProgressModel progressModel = new DefaultProgressModel();
                    final ProgressModel filteredProgressModel = new FilteredChangeListenerProgressModel(progressModel);
                    try
                    {
                        final BrowserInterface referenceBrowser = ViewerManager.getReferenceBrowser();
                        filteredProgressModel.setCancelable(true);
                        // manually add listener
                        if(referenceBrowser instanceof BorneGUI)
                        {
                            ((BorneGUI)referenceBrowser).getProgressBalloonStack().addProgress(filteredProgressModel,
                                Language.translate("Delete documents from mobile device"));
                        }
                        // delete documents
                        mobileDevice.removeDocuments((Frame)getOwner(), progressModel);
                        if(filteredProgressModel.isCanceled())
                        {
                            System_Out_Display.addSaveMsg("Document deletion canceled by user");
                        }
                    }
                    catch(Throwable e)
                    {
                        System_Out_Display.addSaveError(e);
                        filteredProgressModel.setMessage(Language.translate("Failed to delete documents from mobile device"));
                    }
                    finally
                    {
                        progressModel.stop();
                        // As in onRemoveLorratec, this runs even when removeDocuments throws, so
                        // the busy flag never stays set after this worker.
                        MobileDeviceManager.getInstance().setBusy(false);
                    }
                    return null;
                }

                @Override
                public void finished()
                {
                    // Refreshes the chart so the documents slice shows the deletion, but only
                    // while the dialog is open.
                    if(MobileDeviceInformationDialog.this.isVisible())
                        updateChart();
                }
            };
            worker.start();
        }
    }
}
