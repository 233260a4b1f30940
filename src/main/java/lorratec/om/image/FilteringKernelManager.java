/*
 * Keeps the FilteringKernel presets found with the .filtering extension in the filtering
 * directory, and lets a user pick one for an ImageSliceViewer. loadPresets adds an empty-named
 * kernel, shown as No filtering, when getPreset finds none by that name. The selection dialog can
 * apply a choice to the viewer at once. On cancel it puts back the kernel name the viewer had when
 * the dialog opened.
 */
package lorratec.om.image;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

import lorratec.util.Language;

public class FilteringKernelManager extends PresetManager {

    private static FilteringKernelManager theInstance;

    /**
     * Lazily builds the shared manager; the dialog always uses this instance, even when other
     * managers were built with the directory constructor.
     */
    public static FilteringKernelManager getPresetManager() {
        if (theInstance == null) {
            theInstance = new FilteringKernelManager();
        }
        return theInstance;
    }


    private FilteringKernelManager() {
        registerPresetManager(this);
    }


    public FilteringKernelManager(File directory) {
        super(directory);
        registerPresetManager(this);
    }


    public List<String> getExtension() {
        return Collections.singletonList(".filtering");
    }

    public String getDirectory() {
        return "filtering";
    }


    public static class SelectFilteringKernelDialog extends SelectPresetDialog {
        ImageSliceViewer iw;
        String oldFilterName;

        public SelectFilteringKernelDialog(ImageSliceViewer imageSliceViewer, String name, int selectionMode) {
            super(imageSliceViewer, name, FilteringKernelManager.getPresetManager(), selectionMode);
            iw = imageSliceViewer;
            // Captured once at construction, so cancel restores the filter the viewer had before
            // any Apply.
            oldFilterName = imageSliceViewer.getImageWindowParam().getFilteringKernelName();
        }

        protected void addButtonsBeforeOKCancel(JPanel buttonsPanel) {
            JButton apply = new JButton(Language.translate("Apply"));
            buttonsPanel.add(apply);
            apply.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Apply calls validateInput directly, so the first selected kernel goes to
                        // the viewer at once; any exception it throws is discarded.
                        validateInput();
                    } catch (Exception e1) {
                    }
                }
            });

        }

        protected boolean validateInput() throws Exception {
            super.validateInput();
            Vector choice = getSelection();
            // Only the first element of the selection is applied; a null or empty selection leaves
            // the viewer unchanged, and the method still returns true.
            if (choice != null && !choice.isEmpty()) {
                iw.applyFilteringKernel(((FilteringKernel) choice.elementAt(0)).getName());
            }
            return true;
        }

        protected void onCancel() {
            // Restores the old kernel before the inherited cancel runs, undoing any kernels
            // applied through Apply.
            iw.applyFilteringKernel(oldFilterName);
            super.onCancel();
        }
    }


    public void chooseFilter(ImageSliceViewer imageSliceViewer) {
        new SelectFilteringKernelDialog(imageSliceViewer, Language.translate("Choose a filter"), 0).setVisible(true);
    }


    protected Info createPreset() {
        return new FilteringKernel();
    }


    protected List<Info> loadPresets() {
        List<Info> presets = super.loadPresets();

        String name = "";
        if (getPreset(name) == null) {
            // This kernel keeps null data, and FilteringKernel.getDisplayName shows its empty name
            // as the translated No filtering.
            FilteringKernel f = new FilteringKernel();
            f.setName(name);
            presets.add(f);
        }

        return presets;
    }


}
