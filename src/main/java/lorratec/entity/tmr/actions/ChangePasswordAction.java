/*
 * Changes the current user's password in one of two ways, chosen on each attempt by whether the
 * current session holds a user private key. With a key, the old password is checked by a test
 * login, then the key file is decrypted with it and saved re-encrypted with the new one. Without a
 * key, a ChangePasswordCommand is queued on the DMManager; it sends a ChangePasswordMessage to the
 * server and reports the answer in a dialog. Only the key path can make the dialog loop ask again.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;

import org.slf4j.Logger;

import lorratec.awt.ChangePassword;
import lorratec.db.UserIdentification;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.profile.profile;
import lorratec.profile.userProfile;
import lorratec.security.EncryptionException;
import lorratec.security.SecurityCodec;
import lorratec.service.interfaces.ChangePasswordMessage;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class ChangePasswordAction extends BorneGUIAction {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	public ChangePasswordAction(BorneGUI borneGUI) {
		super(borneGUI, "changePassword", Language.translate("Change password") + " ...", Language.translate("Change password"), "refresh_32.png");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		doEditChangePassword();
	}

	private void doEditChangePassword() {
		// retry is set only by the key path: the server path sets it to false, and a cancelled
		// dialog leaves it unchanged.
		boolean retry = false;
		int tries = 0;
		// At most four dialogs are shown: on the fourth pass tries reaches 4 and tries < 4 ends
		// the loop even if retry is true.
		do {
			tries++;
			ChangePassword passwordDialog = new ChangePassword(getBrowser());
			passwordDialog.setVisible(true);
			if (passwordDialog.isOkResult()) {
				String userName = thisLorratecApplication.getUserIdentification().getDisplayedUserIdentification();
				if (thisLorratecApplication.getProfile() instanceof userProfile) {
					userName = thisLorratecApplication.getName();
				}
				if (ClientSessionManager.getCurrentSession().hasUserPrivateKey()) {
					// Re-encrypt the private key with the new password
					retry = changeKeyPassword(userName, passwordDialog.getOldPassword(), passwordDialog.getNewPassword());
				} else {
					retry=false;
					getBrowser().getDMManager().setCommand(new ChangePasswordCommand(thisLorratecApplication.getUserIdentification(), passwordDialog.getOldPassword(), passwordDialog.getNewPassword()),
							CommandPriority.PRIORITY_NORMAL);
				}

			}
		} while (retry && tries < 4);
	}

	/**
	 * Re-encrypts the private key of a profile with another password
	 * 
	 * @param name
	 *            the name of the profile
	 * @param oldPassword
	 *            the old password to change
	 * @param newPassword
	 *            the new password to set
	 * @return true if the user should be asked again for the passwords
	 */
	private boolean changeKeyPassword(String name, String oldPassword, String newPassword) {
		// Becomes true only when the password is refused, so missing files, missing profiles and
		// server errors end the loop.
		boolean retry = false;

		// Its message is shown to the user unchanged by the first outer catch; every other
		// exception gets the generic error dialog.
		class PasswordException extends Exception {
			public PasswordException(String message) {
				super(message);
			}
		}

		try {


			// step 1, check the password by creating a connection + close it
			String pathForTheKey = thisLorratecApplication.getPrivateKeyPath();
			// Step 1 proves the old password by opening a fresh session with it and closing it at
			// once; if that login fails, no key is touched.
			try {
				// open connection to check password, then close it
				ClientSession session = ClientSessionManager.createAConnection(name, oldPassword);
				session.closeSession();
			}
			
			// except a RemoteException is thrown by lorratec server
			catch (RemoteException re) {
				// A RemoteException skips the wrong-password branch and reaches the generic outer
				// handler, so it shows a generic error and sets no retry.
				throw re;
			}
			// any other exception means the password was refused
			catch (Exception e) {
				retry = true;
				throw new PasswordException(Language.translate("Wrong password"));
			}

			
			// step 2, get the private key
			if (name.compareTo(thisLorratecApplication.getProperties("lorratecName")) == 0) {
				pathForTheKey = thisLorratecApplication.getEntityPrivateKeyPath();
				oldPassword = "<entity-key-password>";
			} else
				pathForTheKey = thisLorratecApplication.getUserPrivateKeyPath();

			thisLorratecApplication.setInfo(Language.translate("Loading client private key"));

			// try to load the file
			byte[] privateKeyBytes;
			try {
				// A null result aborts without asking again. An EncryptionException marks a wrong
				// password and sets retry, and an IOException means the file could not be read and
				// ends the loop.
				privateKeyBytes = SecurityCodec.getOldPrivateKeyBytesFromFile(pathForTheKey, profile.getNickName(name), oldPassword);
				if (privateKeyBytes == null)
					throw new PasswordException("Could not load the private key or password incorrect!");
			} catch (IOException e) {
				LOGGER.error("Cannot find the private key file for the user " + name + " at " + pathForTheKey, e);
				throw new PasswordException(Language.translate("Impossible to find the private key"));
			} catch (EncryptionException e) {
				retry = true;
				LOGGER.error("The password of " + name + " was wrong : impossible to access the key", e);
				throw new PasswordException(Language.translate("Wrong password"));
			}

			// step 3, store it

			// try to load the user profile
			profile prof;
			// The entity profile is read from the database with a disk fallback. A user profile is
			// read from personal disk first and then looked up, and a null after that aborts
			// before anything is written.
			if (name.compareTo(thisLorratecApplication.getProperties("lorratecName")) == 0)
				prof = profile.readFromDBWithFallbackToDisk(name);
			else {
				prof = profile.readFromPersonnalDisk(name);
				if (prof == null)
					prof = profile.findUserProfile(name);
			}

			if (prof == null) {
				LOGGER.error("Cannot find the user profile " + name);
				throw new PasswordException(Language.translate("Impossible to find the user profile"));
			}

			// then save the private key
			byte[] cryptBytes = SecurityCodec.encryptPrivateKey(privateKeyBytes, newPassword);
			SecurityCodec.savePrivateKeyToFile(thisLorratecApplication.getPrivateKeyPath(), name, cryptBytes);

		} catch (PasswordException e) {
			LOGGER.error("Problem while changing password", e);
			LorratecDialog.errorDialog(getBrowser(), Language.translate("Change password"), e.getMessage());
		} catch (Exception e) {
			LOGGER.error("Problem while changing password", e);
			LorratecDialog.errorDialog(Language.translate("Change password"), getBrowser()); //$NON-NLS-1$
		}
		return retry;
	}

	@Override
	public boolean isActionEnabled() {
		return ClientSessionManager.getCurrentSession() != null;
	}

	@Override
	public boolean isValid() {
		return super.isValid() && !tmr.isStandAlone() && thisLorratecApplication.getBooleanProperty("changePasswordPermission", false);
	}

	public class ChangePasswordCommand extends DMManagerCommand {
		private final UserIdentification userIdentification;
		private final String oldPassword;
		private final String newPassword;

		public ChangePasswordCommand(UserIdentification userIdentification, String oldPassword, String newPassword) {
			this.userIdentification = userIdentification;
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}

		@Override
		public void performCommand(DMManager dm) {
			try {
				momo m = dm.getOpenMomo();
				Message answer = m.getInterface().execute(new ChangePasswordMessage(m.getClientSession().getSessionIdentifier(), userIdentification, oldPassword, newPassword));
				// An answer whose first element is an ErrorMessage carries its error code at index
				// 1. WrongOldPassword gets a specific dialog, while any other code is logged with
				// the server message and shown as a generic error. An empty answer counts as
				// success.
				if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
					// There was an error
					Object errorCode = answer.get(1);
					if (errorCode.equals(ChangePasswordMessage.ChangePasswordErrors.WrongOldPassword))
						// password was wrong
						LorratecDialog.errorDialog(ChangePasswordAction.this.getBrowser(), ChangePasswordAction.this.getName(), Language.translate("Wrong password"));
					else {
						String message = ((ErrorMessage) answer.first()).getMessage();
						LOGGER.error("Server returned an error (" + errorCode + ") :" + message);
						LorratecDialog.errorDialog(Language.translate("Change password"), ChangePasswordAction.this.getBrowser());
					}
				} else
					LorratecDialog.okDialog(ChangePasswordAction.this.getName(), Language.translate("Password changed"), ChangePasswordAction.this.getBrowser(), LorratecDialog.ICON_INFORMATION);
			} catch (RemoteException re) {
				LOGGER.error("Problem while performing command", re);
				LorratecDialog.errorDialog(ChangePasswordAction.this.getBrowser(), ChangePasswordAction.this.getName(), Language.translate("Password change failed. Impossible to contact server."));
			} catch (Exception e) {
				LOGGER.error("Problem while performing command", e);
				LorratecDialog.errorDialog(ChangePasswordAction.this.getName(), ChangePasswordAction.this.getBrowser());
			}
		}

	}
}
