/*
 * Contributes a single DicomHeaderExportAction to a BorneGUI, building a new one-element list each
 * time getActions is called.
 */
package telvetro.entity.tmr;

import java.util.ArrayList;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.BorneGUI;
import lorratec.extention.BasicExtension;
import lorratec.extention.BorneGUIActionExtension;

public class DicomHeaderExport extends BasicExtension implements BorneGUIActionExtension {

    public List<Action> getActions(BorneGUI borneGui) {
        List<Action> actions = new ArrayList<Action>();
        actions.add(new DicomHeaderExportAction(borneGui));
        return actions;
    }

}
