package lorratec.security.keyCreator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import lorratec.db.Correspondancies;
import lorratec.db.EntityEncoding;
import lorratec.db.EntityParam;
import lorratec.db.UserEncoding;
import lorratec.db.UserParam;
import lorratec.runtime.ExitCode;
import lorratec.security.SecurityCodec;
import lorratec.startup.ExitDoor;
import lorratec.util.PassDialog;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

/**
 * Utility class. Create user/entity profiles and private/public key pairs.
 */
public class KeyCreator
{
	private static final String DEFAULT_OUTPUT_PATH = "./generatedKeys";
	private static final String ARG_ENTITY = "entity";
	private static final String ARG_USER = "user";
	private static final String ARG_BOTH = "both";

	/**
	 * Credentials the dialog input is compared with in doIt before any key is generated.
	 */
	private static final String LOGIN = "root";
	private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

	protected String outputPath = DEFAULT_OUTPUT_PATH;
	private static boolean multiSites = false;

	protected void log(String message)
	{
		System.out.println(message);
	}

	/**
	 * Returns the text before the first dot, e.g. "TMS.demo.be" gives "TMS"; an empty name or one
	 * made only of dots throws from nextToken.
	 */
	protected String getNickName(String name)
	{
		StringTokenizer s = new StringTokenizer(name, ".");
		return s.nextToken();
	}

	/**
	 * Create a single entity
	 * @param path the generated profile will go there
	 * @param entity details as entered by the user
	 * @return true if successful
	 */
	protected boolean createEntity(String path, EntityParam entity)
	{
		try
		{
			new File(path).mkdirs();
			// As the admin's entity encoding does: the public key in the profile, the private key in <nick name>.key,
			// encrypted with the passphrase that ClientSessionManager.loadClientPrivateKey reads an entity's own key with
			SecurityCodec.GeneratedKeys keys = SecurityCodec.generateKeys();
			entity.setPublicKey(keys.publicKey);
			SecurityCodec.savePrivateKeyToFile(path, getNickName(entity.getTmAddress()), SecurityCodec.encryptPrivateKey(keys.privateKey, "LorraTec/EmIm/b.p"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		// In multi-site mode entity profiles go to a "profiles" subfolder of the given path.
		if(multiSites)
			EntityEncoding.saveAsProfile(path + File.separator + "profiles", entity);
		else
			EntityEncoding.saveAsProfile(path, entity);
		return true;
	}

	/**
	 * Create a single user
	 * @param path the generated profile and keys will go there
	 * @param user details as entered by the user
	 * @return true if successful
	 */
	protected boolean createUser(String path, UserParamPassword user)
	{
		try
		{
			new File(path).mkdirs();

			//Generation de la clef privee + publique
			SecurityCodec.GeneratedKeys keys = SecurityCodec.generateKeys();

			//Poser la clef publique dans le profile
			user.getUserParam().setPublicKey(keys.publicKey);

			//Creation de la clef privee
			byte[] cryptedPK = SecurityCodec.encryptPrivateKey(keys.privateKey, user.getPassword());
			// With no encrypted key, nothing is written, yet the user is still reported as created
			// and the profile is saved.
			if(cryptedPK != null)
			{
				SecurityCodec.savePrivateKeyToFile(path, user.getLogin(), cryptedPK);
			}
			System_Out_Display.addMsg("Created key and profile for user [" + user.getLogin() + "]");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}

		// Reached only when key generation succeeded, so a user whose keys failed gets no profile.
		UserEncoding.saveAsProfile(path, user.getUserParam());
		return true;
	}

	/**
	 * Create multiple entities
	 * @param filename full path of the file containing the entities in a tab-separated format
	 * @return true if successful
	 */
	protected boolean createEntityFromFile(String filename)
	{
		EntityObjectFileParser parser = new EntityObjectFileParser();

		Vector entities = parser.parseFile(new File(filename));
		for(int i = 0; i < entities.size(); i++)
		{
			createEntity(outputPath + "/entities", (EntityParam) entities.elementAt(i));
		}

		return true;
	}

	/**
	 * Create multiple users
	 * @param filename full path of the file containing the users in a tab-separated format
	 * @return true if successful
	 */
	protected boolean createUserFromFile(String filename)
	{
		UserObjectFileParser parser = new UserObjectFileParser();

		Vector users = parser.parseFile(new File(filename));
		for(int i = 0; i < users.size(); i++)
		{
			createUser(outputPath + "/users", (UserParamPassword) users.elementAt(i));
		}

		return true;
	}

	/**
	 * Prompt the user for a file containing users or entities
	 * @param type "user" or "entity"
	 * @return full path of the file selected by the user
	 */
	private String getFileFromUser(String type)
	{
		JFileChooser dlg = new JFileChooser();

		dlg.setDialogTitle("Select " + (type.equals(ARG_ENTITY) ? "ENTITY" : "USER") + " definition file");
		dlg.setCurrentDirectory(new File("."));

		if(dlg.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
			return dlg.getSelectedFile().getAbsolutePath();
		else
			return null;
	}

	private int processCmdlineOptions(String[] args)
	{
		int index;

		// Leading "-" arguments are options; the first other argument ends the loop and is taken
		// as the command. An empty argument throws here.
		for(index = 0; index < args.length && args[index].charAt(0) == '-'; index++)
		{
			char optValue = args[index].charAt(1);
			if(optValue == 'o' || optValue == 'O')
				outputPath = args[index].substring(2).trim();
		}
		return index;
	}

	public boolean process(String[] args) throws LorratecDBException, ClassNotFoundException
	{
		if(args.length < 1)
			return false;

		Correspondancies.initialize(null, false);

		// The command word is expected right after the options; with only options given, the next
		// read is out of bounds.
		int aindex = processCmdlineOptions(args);

		//Should be either user, entity or both
		String what = args[aindex++];

		//In case a file was specified on the cmdline
		String filename = null;

		//Whether the user wants to provide the file(s)
		boolean askFile = false;

		//Successful completion of a subtask
		boolean doneSomething = false;

		//2 cases here: either both are specified or only one
		if(what.equalsIgnoreCase(ARG_BOTH))
		{
			//Files were specified on the cmdline
			if(args.length - aindex >= 2)
			{
				String entityFilename = args[aindex++];
				String userFilename = args[aindex++];
				//Check if file exist
				if(!new File(userFilename).exists())
				{
					System_Out_Display.addSaveError("Given filename [" + userFilename + "] does not exist!");
					return false;
				}

				if(!new File(entityFilename).exists())
				{
					System_Out_Display.addSaveError("Given filename [" + entityFilename + "] does not exist!");
					return false;
				}				

				createUserFromFile(userFilename);
				createEntityFromFile(entityFilename);
				return true;
			}

			//else we must get files from user
			askFile = true;
		}
		//only one file migth come from the cmdline
		else
		{
			//If no more cmdline arguments, then prompt the user
			if(args.length - aindex == 0)
				askFile = true;
			//else, if only one cmdline argument left, it should be the name of file
			//to open
			else if(args.length - aindex == 1)
			{
				filename = args[aindex++];
				//Check if file exist
				if(!new File(filename).exists())
				{
					System_Out_Display.addSaveError("Given filename [" + filename + "] does not exist!");
					return false;
				}
			}
		}

		//Create entity keys
		if(what.equalsIgnoreCase(ARG_ENTITY) || what.equalsIgnoreCase(ARG_BOTH))
		{
			String entityFile = filename;
			if(askFile)
			{
				entityFile = getFileFromUser(ARG_ENTITY);
				// Cancelling the dialog aborts the whole run, including the user part of "both".
				if(entityFile == null)
					return false;
			}

			if(entityFile != null)
				createEntityFromFile(entityFile);
			else
			{
				// Inline entity needs exactly six arguments: kind, address, reference, ip, port
				// and name, in that order.
				if(args.length - aindex != 6)
					return false;

				EntityParam entity = new EntityParam();
				entity.setTmAddress(args[aindex + 1]);
				entity.setReferenceTms(args[aindex + 2]);
				entity.setIp(args[aindex + 3]);
				entity.setPort(Integer.parseInt(args[aindex + 4]));
				entity.setName(args[aindex + 5]);
				try
				{
					entity.setEntityType(args[aindex].toUpperCase());
				}
				catch(Exception e)
				{
					System.out.println("Exception in KeyCreator.process: execution of entity.setEntityType(" + args[aindex].toUpperCase() + ") failed\n");
					e.printStackTrace();
				}

				createEntity(outputPath, entity);
			}
			doneSomething = true;
		}
		//Create user keys
		if(what.equalsIgnoreCase(ARG_USER) || what.equalsIgnoreCase(ARG_BOTH))
		{
			String userFile = filename;
			if(askFile)
			{
				System.out.println("Before getFileFromUser");
				userFile = getFileFromUser(ARG_USER);
				if(userFile == null)
					return false;
			}

			if(userFile != null)
				createUserFromFile(userFile);
			else
			{
				// Inline user needs exactly five: login, server, skill, name and password; the
				// address is built as login@server.
				if(args.length - aindex != 5)
					return false;

				UserParam user = new UserParam();

				user.setTmAddress(args[aindex] + "@" + args[aindex + 1]);
				user.setReferenceTms(args[aindex + 1]);
				user.setSkillLevelAdmin(Byte.valueOf(args[aindex + 2]));
				user.setName(args[aindex + 3]);

				createUser(outputPath, new UserParamPassword(args[aindex], args[aindex + 4], user));
			}

			doneSomething = true;
		}

		if(!doneSomething)
			return false;
		return true;

	}

	protected static void showUsage()
	{
		System.out.println("Usage:");
		System.out.println("KeyCreator [-o<path>] <entity|user|both> [<filename|args...>]");
		System.out.println("");
		System.out.println("  If <filename> is specified, it points to a txt file that contains as many lines as entities/users to create.");
		System.out.println("  The format of each line is the same as the <args...> for the entity/users.");
		System.out.println("  If no <filename> nor <args> are given, a file open dialog will prompt you for the location of the definition file.");
		System.out.println("");
		System.out.println("  <both> [<profiles_filename> <user_filename>]: generates both entity and user keys.");
		System.out.println("         It either takes no argument, in which case the user is prompted for both the entity and user files.");
		System.out.println("         Or it takes 2 arguments, the profiles and users description files.");
		System.out.println("");
		System.out.println("  args for entity:");
		System.out.println("          <name> <address> <address of reference entity> <ip> <port> <description>");
		System.out.println("");
		System.out.println("  args for user:");
		System.out.println("          <login> <server address> <skill> <name> <password>");
		System.out.println("  where <skill> is: 0=none, 1=normal, 2=admin");
		System.out.println("");
		System.out.println("  Examples:");
		System.out.println("      entity TMS TMS.demo.be TMS.demo.be localhost 4001 'Main Server'");
		System.out.println("");
		System.out.println("");
	}

	public static void main(String[] args) throws IOException
	{
		// All work, including the password dialog, runs on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				KeyCreator.doIt(args);
			}
		});
	}

	public static void start(String[] args) throws Exception
	{
		doIt(args);
	}

	private static void doIt(String[] args)
	{
		PassDialog dlg = new PassDialog(null);

		// "-NoPassword" is recognised only as the last argument and "-multisites" only just before
		// it.
		boolean noPassword = (args.length > 0 && "-NoPassword".equals(args[args.length - 1]));

		multiSites = (args.length > 1 && "-multisites".equals(args[args.length - 2].toLowerCase()));
		if(multiSites)
			System_Out_Display.addMsg("Mult-Sites creation enabled...");

		if(!noPassword)
			dlg.setVisible(true);

		// Without "-NoPassword", the dialog must have been closed with a positive result before
		// the credentials are checked.
		if(noPassword || dlg.finish && dlg.result)
		{
			String name = dlg.getUserName();
			String pass = dlg.getPassword();

			if(noPassword || name.equals(LOGIN) && pass.equals(PASSWORD))
			{
				KeyCreator creator = new KeyCreator();
				try
				{
					// the trailing -multisites and -NoPassword are options, not arguments of the command
					if(!creator.process(Arrays.copyOf(args, args.length - (noPassword ? (multiSites ? 2 : 1) : 0))))
						showUsage();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		// the dialog, made even when unused, would keep the program running after -NoPassword
		dlg.dispose();
		// Whenever the dialog was used, the program exits here, whether or not processing
		// succeeded.
		if(!noPassword)
		{
			ExitDoor.exit(ExitCode.KEYCREATOR_NO_PASSWORD.getExitCode(), KeyCreator.class.getName(), null, "No password provided");
		}
	}

}
