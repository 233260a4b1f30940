/*
 * Builds the main application frame with Log, Info, Exit and Restart buttons, and adds a progress
 * list when the application supplies a progress model manager. Window bounds are restored from
 * preferences at construction and saved again in dispose, both keyed by the class and the
 * "lorratecName" property. Exit and Restart ask for confirmation, dispose the frame, then start a
 * RebootThread. If starting that thread throws, they stop or restart the BasicEntity directly.
 * Closing the window goes through the same exit path.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;

import org.slf4j.Logger;

import lorratec.entity.BasicEntity;
import lorratec.generic.RebootThread;
import lorratec.generic.onlineinfo.OnlineInfoGui;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ActiveSupport;
import lorratec.util.Language;
import lorratec.util.ProgressModelManager;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;

/**
 * Class EntityGUI<br>
 */
public class EntityGUI extends ApplicationGUI {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private ProgressListGUI progressListGUI;

	public EntityGUI(int size_x, int size_y, int pos_x, int pos_y) {
		super(new Rectangle(pos_x, pos_y, size_x, size_y));
		// Pairs with the save in dispose, which uses the same class and property key, so the frame
		// can reopen with its last saved bounds.
		AbstractFrame.restoreBoundsFromPreferences(this, getClass(), thisLorratecApplication.getProperties("lorratecName"));

		ProgressModelManager progressModelManager = thisLorratecApplication.getProgressModelManager();
		// Without a manager, progressListGUI stays null and the extended panel gets no progress
		// list.
		if (progressModelManager != null) {
			progressListGUI = new ProgressListGUI(progressModelManager, ProgressBalloon.ProgressBalloonStyle.STYLE_COMPACT);
			addToPanel(extendedPanel, progressListGUI);
		}
	}

	/**
	 * get the buttons for the GUI (overridable !)
	 * 
	 * @see ApplicationGUI#getButtons
	 */
	protected Vector getButtons() {
		// Buttons are added in the order Log, Info, Exit, Restart, which is the order the returned
		// Vector holds them.
		Vector buttons = new Vector();
		JButton button_showlog = new JButton("Log");
		button_showlog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doShowLog();
			}
		});
		buttons.addElement(button_showlog);

		JButton button_showinfo = new JButton("Info");
		button_showinfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doShowInfo();
			}
		});
		buttons.addElement(button_showinfo);

		JButton button_exit = new JButton("Exit");
		button_exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doExit();
			}
		});
		buttons.addElement(button_exit);

		JButton button_restart = new JButton("Restart");
		button_restart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doRestart();
			}
		});
		buttons.addElement(button_restart);

		return buttons;
	}

	/**
	 * get the window Adapter for the GUI (overridable !)
	 * 
	 * @see ApplicationGUI#getWindowAdapter
	 */
	protected WindowAdapter getWindowAdapter() {
		return new MyWindowListener();
	}

	/**
	 * method called on show sod
	 */
	protected void doShowLog() {
		thisLorratecApplication.toggleSodVisible(this);
	}

	private void doShowInfo() {
		OnlineInfoGui.open(this);
	}

	/**
	 * method called on restart
	 */
	protected void doRestart() {
		// Answer 1 is the "Cancel" button
		if (LorratecDialog.forceDialog(
				Language.translate("Restart"),
				Language.translate("Are you sure that you want to restart the program ?"),
				Language.translate("OK"), Language.translate("Cancel"),
				thisLorratecApplication.getReferenceFrame(),
				LorratecDialog.ICON_QUESTION) != 1) {
			// Disposing first saves the window bounds through the overridden dispose before the
			// reboot thread starts.
			dispose();
			// If starting the thread throws, the entity is restarted directly and the action is
			// marked as made by the user.
			try {
				(new RebootThread(true, true)).start();
			} catch (Throwable t) {
				LOGGER.error("EntityGUI.button_restart_Pressed: error in stoping entity ==> suicide",
						t);
				BasicEntity basicEntity = BasicEntity.getInstance();
				basicEntity.setActionMadeByUser(true);
				basicEntity.restart();
			}
		} else {
			// Chosen only when the user answers Cancel; nothing is disposed or restarted.
			repaint();
		}
	}

	/**
	 * method called on exit
	 */
	protected void doExit() {
		String title = thisLorratecApplication.getReferenceEntity().getName();
		// The application name is appended only when present, e.g. an entity named "E1" with
		// application "Main" gives "E1: Main", and a null name leaves "E1".
		if (thisLorratecApplication.getName() != null)
			title += ": " + thisLorratecApplication.getName();
		// Answer 1 is the "Cancel" button
		if (LorratecDialog
				.forceDialog(
						Language.translate("Exit"),
						StringUtilities.formatMessage(
								Language.translate("Are you sure that you want to exit the {0} ?"),
								new String[] { title }), Language.translate("OK"),
						Language.translate("Cancel"),
						thisLorratecApplication.getReferenceFrame(),
						LorratecDialog.ICON_QUESTION) != 1) {
			// Unlike restart, exit marks the action as user-made before disposing, not only in the
			// fallback.
			BasicEntity.getInstance().setActionMadeByUser(true);
			dispose();

			try {
				(new RebootThread(false, true)).start();
			} catch (Throwable t) {
				LOGGER.error("EntityGUI.button_exit_Pressed: error in stoping entity ==> suicide", t);

				// The fallback sends the stop-entity mail before stopping the entity directly.
				ActiveSupport.sendStopEntityMail();

				BasicEntity basicEntity = BasicEntity.getInstance();
				basicEntity.setActionMadeByUser(true);
				basicEntity.stop();
			}
		}
	}

	public void dispose() {
		// Bounds are saved before super.dispose releases the frame.
		AbstractFrame.saveBoundsInpreferences(this, getClass(), thisLorratecApplication.getProperties("lorratecName"));
		super.dispose();

	}

	class MyWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent event) {
			doExit();
		}
	}
}
