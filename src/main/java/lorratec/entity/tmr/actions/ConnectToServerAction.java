/*
 * One entry of the Connect submenu bound to a single server preset. The action id is built from
 * the server name, menus and toolbar show the preset's display name, and triggering the action
 * asks the browser to connect by server name.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.ActionGroupItem;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.serverInfo;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class ConnectToServerAction extends BorneGUIAction implements ActionGroupItem {
	private final serverInfo server;

	public ConnectToServerAction(BorneGUI browser, serverInfo server) {
		// The id uses getServerName() while the label uses getName(); for example, a preset with
		// server name srv1 gets the id ConnectServer-srv1.
		super(browser, "ConnectServer-" + server.getServerName(), Language.translate("Connect to")+" "+server.getName(),  
		 "connect_32.png");
		this.server = server;
	}

	public String getToolbarButtonName() {
		return server.getName();
	}

	public boolean isValid() {
		if (tmr.isStandAlone())
			return false;
		
		return !thisLorratecApplication.getBooleanProperty("EPROnly", false) || thisLorratecApplication.getBooleanProperty("EPRSearchGUIallowed", false);
	}

	public void actionPerformed(ActionEvent event) {
		// Connection goes by server name, which ConnectServerActionGroup guarantees is non-null
		// for the actions it creates.
		getBrowser().connectToServer(server.getServerName());
	}

	public boolean addSeparatorAfter() {
		return false;
	}

	public boolean addSeparatorBefore() {
		return false;
	}

	public String getSubmenuItemName() {
		return server.getName();
	}
}
