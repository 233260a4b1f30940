/*
 * Builds the Connect submenu from the server preset combo box model. It listens to that model and
 * rebuilds its actions on every change, adding one ConnectToServerAction per preset that has a
 * server name, followed by a ConnectOtherAction. cleanMemory detaches the listener and drops the
 * model.
 */
package lorratec.entity.tmr.actions;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.ServerPresetManager;
import lorratec.entity.tmr.serverInfo;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class ConnectServerActionGroup extends BorneGUIActionGroup implements ListDataListener {
	private ComboBoxModel comboBoxModel;

	public ConnectServerActionGroup(BorneGUI browser) {
		super(browser, "ConnectServerGroup", null, Language.translate("Connect"), "connect_32.png");
		comboBoxModel = ServerPresetManager.getPresetManager().getComboBoxModel();
	    comboBoxModel.addListDataListener(this);
	    recomputeActionList();
	}

	public String getToolbarButtonName() {
		return Language.translate("Connect to")+"...";
	}

	/**
	 * Rebuilds from scratch on every add, remove or content change. A preset with a null server
	 * name is skipped, and after cleanMemory the null model leaves the group empty, without even
	 * the ConnectOtherAction.
	 */
	public void recomputeActionList() {
		clear();
		if (comboBoxModel != null) {
			for (int i = 0; i < comboBoxModel.getSize(); i++) {
			    serverInfo server = (serverInfo) comboBoxModel.getElementAt(i);
			    if (server.getServerName() != null)
			    	addAction(new ConnectToServerAction(getBrowser(), server));
			}
			addAction(new ConnectOtherAction(getBrowser()));
		}
	}

	public void cleanMemory() {
		super.cleanMemory();
		comboBoxModel.removeListDataListener(this);
		comboBoxModel = null;
	}

	public boolean isValid() {
		if (tmr.isStandAlone())
			return false;
			
		// EPROnly without EPRSearchGUIallowed hides the whole group, the same rule its member
		// actions apply.
		if (thisLorratecApplication.getBooleanProperty("EPROnly", false) && !thisLorratecApplication.getBooleanProperty("EPRSearchGUIallowed", false))
			return false;

		return super.isValid();
	}

	public void contentsChanged(ListDataEvent e) {
		recomputeActionList();
	}

	public void intervalAdded(ListDataEvent e) {
		recomputeActionList();
	}

	public void intervalRemoved(ListDataEvent e) {
		recomputeActionList();
	}
}
