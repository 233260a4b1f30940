/*
 * Provides an online info entry named TMAdmin under Lorratec that has no table and instead
 * supplies a login panel. Clicking the button, or pressing Enter in the password field, calls go.
 * go checks the password and then the user's administration GUI role, and only when both pass does
 * it open a TmsDBadmin window and clear the fields. Each failure is shown in the label below the
 * button.
 */
package lorratec.entity.tms;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import lorratec.awt.GBC;
import lorratec.db.DBmaintenance;
import lorratec.db.UserIdentification;
import lorratec.entity.admin.DBadmin;
import lorratec.generic.onlineinfo.ICustomComponentOnlineInfo;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserRole;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

public class TmsAdminOnlineInfo implements ICustomComponentOnlineInfo {

	@Override
	public Vector getPath() {
		return VectorUtilities.newVector("Lorratec");
	}

	@Override
	public String getName() {
		return "TMAdmin";
	}

	@Override
	public TableModel getTableModel() {
		// Table and column widths are null; the content comes from getComponent.
		return null;
	}

	@Override
	public int[] getColumnWidth() {
		return null;
	}


	@Override
	public Component getComponent() {
		JPanel panel = new JPanel();
		GridBagLayout gridBagLayout = new GridBagLayout();
		panel.setLayout(gridBagLayout);

		panel.add(new JLabel("Login"), new GBC(0, 0).setInsets(5).setAnchor(GridBagConstraints.FIRST_LINE_START));
		final JTextField loginText = new JTextField(20);
		panel.add(loginText, new GBC(1, 0));

		panel.add(new JLabel("Password"), new GBC(0, 1).setInsets(5).setAnchor(GridBagConstraints.FIRST_LINE_START));
		final JPasswordField passwordText = new JPasswordField(20);
		panel.add(passwordText, new GBC(1, 1));

		JButton button = new JButton("Open Admin");
		// Holds a space rather than empty text, so the label keeps a line of height before any
		// error is shown.
		final JLabel errorLabel = new JLabel(" ");
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				go(loginText, passwordText, errorLabel);
			}
		});

        // Enter in the password field does the same as the button; the login field has no such
        // listener.
        passwordText.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					go(loginText, passwordText, errorLabel);
				}
			}
        });

		panel.add(button, new GBC(1, 2).setInsets(5));
		panel.add(errorLabel, new GBC(1, 3).setInsets(5));


		return panel;
	}

	/**
	 * Clears any old message first. The fields are emptied only on success, so after a failure the
	 * user can correct them.
	 */
	private void go(JTextField loginText, JPasswordField passwordText, JLabel errorLabel) {

		String login = loginText.getText();
		String password = new String(passwordText.getPassword());
		errorLabel.setText(" ");

		if (openAdmin(login, password, errorLabel)) {
			loginText.setText("");
			passwordText.setText("");
		}
	}

	/**
	 * The password is checked before the role, so an unknown user never reaches the database
	 * lookup. The role lookup uses the login for both parts of UserIdentification. An
	 * IllegalArgumentException from it is logged and shown in the label, while other exceptions
	 * propagate. Returns true only when the admin window was opened.
	 */
	protected boolean openAdmin(String login, String password, JLabel errorLabel) {
		ServerUserInstancesManager serverUserInstancesManager = ServerUserInstancesManager.getInstance();

		boolean passwordOK = serverUserInstancesManager.verifyPassword(login, password);
		if (!passwordOK) {
			errorLabel.setText("Invalid login or password");
			return false;
		}

		try {
			boolean hasUserAdminRole =
				DBmaintenance.getInstance().getLorratecSQL()
					.hasUserAdminRole(new UserIdentification(login, login), UserRole.PredefinedRole.AdministrationGuiRole);
			if (hasUserAdminRole == false) {
				errorLabel.setText("No admin rights");
				return false;
			}
		} catch (IllegalArgumentException e) {
			System_Out_Display.addSaveError(e);
			errorLabel.setText("Error :" + e.getMessage());
			return false;
		}

		DBadmin gui = new TmsDBadmin();
		gui.setVisible(true);
		return true;
	}

}
