/*
 * Shows whether dev mode is on and offers a popup to flip it, either for the running session only
 * or also written to the local configuration file. Both menu actions go through switchDevMode,
 * which changes the application flag and property, then tells the online info manager and property
 * listeners so displays refresh. The group contains only itself.
 */
package lorratec.generic.onlineinfo.items;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;

public class DebugInfoGroup implements IOnlineInfo, IOnlineInfoGroup, IOnlineInfoPopupListener {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	public Vector getPath() {
		return VectorUtilities.newVector("Lorratec");
	}

	public String getName() {
		return "Dev mode";
	}

	public TableModel getTableModel() {
		DefaultTableModel model = new DefaultReadOnlyTableModel(new String[] { "Variable", "Value" }, 0);
		model.addRow(new String[] { "Dev mode", thisLorratecApplication.isDevModeEnabled() ? "On" : "Off"  });
		return model;	
	}

	public int[] getColumnWidth() {
		return null;
	}

	public Vector getOnlineinfos() {
		return VectorUtilities.newVector(this);
	}

	public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
		JPopupMenu menu = new JPopupMenu();
		// The state is captured when the popup is built, so each action sets the opposite of that
		// state, not of whatever the state is at click time.
		final boolean isDebug = thisLorratecApplication.isDevModeEnabled(); 
		JMenuItem setDevModeMenu = new JMenuItem(isDebug ? "Remove dev mode" : "Set dev mode");
		setDevModeMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				switchDevMode(isDebug);
			}
		});
		JMenuItem setAndSaveDevModeMenu = new JMenuItem(isDebug ? "Remove and save dev mode" : "Set and save dev mode");
		setAndSaveDevModeMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				switchDevMode(isDebug);
				try {
					// The file is named from the globalName property plus .lorratec.cfg inside the
					// localCfgPath directory, e.g. globalName site gives site.lorratec.cfg.
					File entityConfigFile = new File(thisLorratecApplication.getProperties ("localCfgPath"), thisLorratecApplication.getProperties ( "globalName" )+".lorratec.cfg");
					thisLorratecApplication.setBooleanProperty("devMode", !isDebug);
					thisLorratecApplication.saveThisParameter(entityConfigFile.getAbsolutePath(), "devMode");
				} catch (IOException exception) {
					LOGGER.error("Cannot save dev mode", exception);
				} 
			}
		});
		menu.add(setDevModeMenu);
		menu.add(setAndSaveDevModeMenu);
		return menu;
	}

	private void switchDevMode(final boolean isDebug) {
		thisLorratecApplication.setDevModeEnabled(!isDebug);
		thisLorratecApplication.setBooleanProperty("devMode", !isDebug);
		// Notifying the manager after the flag changes lets it rebuild this table with the new
		// On/Off value.
		OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(DebugInfoGroup.this);
		new LorratecProperties().firePropertiesChanged();
	}


}
