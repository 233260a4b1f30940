/*
 * Lets an administrator pick a key parameter file, parses it into entity or user records, and
 * opens a modal encoding dialog for each record that stores it in the database. Each outcome is
 * reported through the DBadmin, not thrown. generateEntityKeys and generateUserKeys share getFile.
 * getFile keeps the last chosen folder in a static field, so later choosers open there.
 */
package lorratec.db;

import java.awt.Frame;
import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import lorratec.entity.admin.DBadmin;
import lorratec.generic.thisLorratecApplication;
import lorratec.security.keyCreator.EntityObjectFileParser;
import lorratec.security.keyCreator.UserObjectFileParser;
import lorratec.security.keyCreator.UserParamPassword;

public class LorratecKeyGenerator
{
	/**
	 * Parent folder of the last approved file, shared by all instances. While it is empty, the
	 * chooser starts from the localBasePath property.
	 */
	private static String lastFileName = "";

	// ---------------------------------------------	
	// METHODE PRINCIPALE POUR L'ENREGISTREMENT DES ENTITIES
	// ---------------------------------------------
	public void generateEntityKeys(Frame owner, LorratecSQL mm, DBadmin admin) throws Throwable
	{
		File file = getFile(owner);
		EntityObjectFileParser parser = new EntityObjectFileParser();
		// The Vector is raw and each element is cast to EntityParam, so any other element type
		// throws ClassCastException.
		Vector entities = parser.parseFile(file);
		for (int i = 0; i < entities.size(); i++)
		{
			// Records are handled one after another, each with its own dialog. Failures are
			// reported rather than thrown, so one failed record does not stop the rest.
			generateEntityKey((EntityParam) entities.elementAt(i), owner, mm, admin);
		}
	}

	// ---------------------------------------------	
	// METHODE PRINCIPALE POUR L'ENREGISTREMENT DES USERS
	// ---------------------------------------------
	public void generateUserKeys(Frame owner, LorratecSQL mm, DBadmin admin) throws Throwable
	{
		File file = getFile(owner);
		UserObjectFileParser parser = new UserObjectFileParser();
		Vector users = parser.parseFile(file);
		for (int i = 0; i < users.size(); i++)
		{
			UserParamPassword user = (UserParamPassword) users.elementAt(i);
			// Each parsed record supplies both the user parameters and the password handed to the
			// dialog.
			generateUserKey(user.getUserParam(), owner, mm, admin, user.getPassword());
		}
	}

	//---------------------------------------------------------
	//	choosing the key parameter file
	//---------------------------------------------------------

	private File getFile(Frame owner)
	{
		JFileChooser fc;
		if (!"".equals(lastFileName))
		{
			fc = new JFileChooser(lastFileName);
		} else
		{
			fc = new JFileChooser(thisLorratecApplication.getProperties("localBasePath"));
		}
		fc.setToolTipText("Select .xls file containing key parameters");
		// The filter accepts every file, so the tooltip's .xls hint is not enforced.
		FileFilter filter = new FileFilter()
		{

			@Override
			public boolean accept(File f)
			{
				return true;
			}

			@Override
			public String getDescription()
			{
				return "Key parameter files";
			}
		};

		fc.setFileFilter(filter);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		int returnVal = fc.showOpenDialog(owner);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File file = fc.getSelectedFile();
			// The folder is kept, not the file, so the next chooser opens in it.
			lastFileName = file.getParent();
			return file;
		} else
		{
			// Null when the dialog is closed without approving a file.
			return null;
		}
	}

	// ---------------------------------------------------------
	//	creating the userEncoding frame (boolean isModal)
	// ---------------------------------------------------------

	private void generateUserKey(UserParam user, Frame owner, LorratecSQL mm, DBadmin admin, String password)
	{
		// The dialog is built modal in create mode. Its error and mode are read right after
		// setVisible, which relies on the dialog having closed by then.
		UserEncoding ux = new UserEncoding(owner, mm, true, admin, UserEncoding.MODE_CREATE, user, password);
		ux.setVisible(true);
		if (ux.getSQLerror() != null)
		{
			// An error text containing "cancel" is reported at level 1, the level used for success
			// messages; any other error is reported at level 0. The return skips the success
			// report.
			if (ux.getSQLerror().contains("cancel"))
			{
				admin.report(ux.getSQLerror(), 1);
			} else
			{
				admin.report(ux.getSQLerror(), 0);
			}
			return;
		}
		// The mode is read after the dialog closes, since it may have left MODE_CREATE. Any other
		// mode gets the stored-profile message.
		if (ux.getMode() == UserEncoding.MODE_CREATE)
		{
			admin.report("New user correcly added to the database.\nProfile and private key created on the floppy", 1);
		} else
		{
			admin.report("Disk profile user correcly stored into the database.", 1);
		}
	}

	// ---------------------------------------------------------
	//	creating the EntityEncoding frame (boolean isModal)
	// ---------------------------------------------------------
	private void generateEntityKey(EntityParam entity, Frame owner, LorratecSQL mm, DBadmin admin)
	{
		// Same flow as generateUserKey, for an entity record and without a password.
		EntityEncoding entityEncoding = new EntityEncoding(owner, mm, true, admin, EntityEncoding.MODE_CREATE, entity);
		entityEncoding.setVisible(true);
		if (entityEncoding.getSQLerror() != null)
		{
			if (entityEncoding.getSQLerror().contains("cancel"))
			{
				admin.report(entityEncoding.getSQLerror(), 1);
			} else
			{
				admin.report(entityEncoding.getSQLerror(), 0);
			}
			return;
		}
		if (entityEncoding.getMode() == EntityEncoding.MODE_CREATE)
		{
			admin.report("New entity correcly added to the database.\nProfile and private key created on the floppy", 1);
		} else
		{
			admin.report("Disk profile entity correcly stored into the database.", 1);
		}
	}
}
