package lorratec.upgrade;

import java.io.File;
import java.io.IOException;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileUtilitiesCommon;
import lorratec.util.thisLorratecApplicationCommon;

public class PerformUpgrade
{
	/**
	 * Expand the flags $B, $E, etc. used in any XML file like upgradeList or miscellaneous files.
	 *
	 * @param inString the string containing the flags $B, $E , etc.
	 * @param globalName the entity name used for $N and for the non-local forms of $B, $H, $I and $P
	 * @param expandForLocal <code>true</code> to resolve $B, $H, $I and $P from the local properties
	 * @return the string wiithout any dollar flags or <code>null</code> if inString was <code>null</code>.
	 */
	public static String expandPathInternal(String inString, String globalName, boolean expandForLocal) throws UpgradeFailedException
	{
		logUpgradeDebug("PU.expandPath : inString = [" + inString + "]", false, true);
		if (inString == null)
		{
			return null;
		}

		String tempString, letter;
		int pos, oldPos = 0;

		pos = inString.indexOf("$");
		if (pos == -1)
		{
			// A string without any dollar is returned as the same instance.
			return inString; // contains no dollar
		}
		//else: contains at least one dollar
		tempString = "";
		// Copies the text between flags unchanged and replaces each "$x" pair with its expansion.
		// Any letter not handled below stops the whole upgrade.
		for (; pos != -1; pos = inString.indexOf("$", oldPos))
		{
			logUpgradeDebug("PU.expandPath : pos = " + pos, false, true);
			tempString += inString.substring(oldPos, pos);
			letter = inString.substring(pos + 1, pos + 2);
			switch (letter)
			{
				case "B":
					if (expandForLocal)
					{
						// A missing local property stops the upgrade with UpgradeFailedException
						// instead of producing a partial path.
						tempString += thisLorratecApplicationCommon.getRoughProperties("localBasePath");
						if (tempString.equals(""))
						{
							String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localBasePath' property not defined) ! Stopping the upgrade.";
							logUpgradeDebug(logMsg, true, true);
							throw new UpgradeFailedException(logMsg);
						}
						else
						{
							logUpgradeDebug("PU.expandPathInternal: $" + letter + " ==> [" + tempString + "]", true, true);
						}
					}
					else
					{
						tempString += "entity/" + globalName;
					}
					break;
				case "E":
					tempString += thisLorratecApplicationCommon.getRoughProperties("localEmPath");
					if (tempString.equals(""))
					{
						String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localEmPath' property not defined, probably upgrading the wrong entity) ! Stopping the upgrade.";
						logUpgradeDebug(logMsg, true, true);
						throw new UpgradeFailedException(logMsg);
					}
					else
					{
						logUpgradeDebug("PU.expandPathInternal: $" + letter + " ==> [" + tempString + "]", true, true);
					}
					break;
				case "H":
					if (expandForLocal)
					{
						tempString += thisLorratecApplicationCommon.getRoughProperties("localHeaderPath");
						if (tempString.equals(""))
						{
							String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localHeaderPath' property not defined, probably upgrading the wrong entity)) ! Stopping the upgrade.";
							logUpgradeDebug(logMsg, true, true);
							throw new UpgradeFailedException(logMsg);
						}
						else
						{
							logUpgradeDebug("PU.expandPathInternal: $" + letter + "==> [" + tempString + "]", true, true);
						}
					}
					else
					{
						tempString += "entity/" + globalName + "/header";
					}
					break;
				case "I":
					if (expandForLocal)
					{
						tempString += thisLorratecApplicationCommon.getRoughProperties("localIconsPath");
						if (tempString.equals(""))
						{
							String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localIconsPath' property not defined, probably upgrading the wrong entity) ! Stopping the upgrade.";
							logUpgradeDebug(logMsg, true, true);
							throw new UpgradeFailedException(logMsg);
						}
						else
						{
							logUpgradeDebug("PU.expandPathInternal: $" + letter + "==> [" + tempString + "]", true, true);
						}
					}
					else
					{
						tempString += "entity/" + globalName + "/icons";
					}
					break;
				case "K":
					// $K: Path for private keys
					tempString += thisLorratecApplicationCommon.getRoughProperties("privateKeyPath");
					if (tempString.equals(""))
					{
						String logMsg = "PU.expandPathInternal: $" + letter + " not found ('privateKeyPath' property not defined, probably upgrading the wrong entity) ! Stopping the upgrade.";
						logUpgradeDebug(logMsg, true, true);
						throw new UpgradeFailedException(logMsg);
					}
					else
					{
						logUpgradeDebug("PU.expandPathInternal: $" + letter + "==> [" + tempString + "]", true, true);
					}
					break;
				case "M":
					tempString += thisLorratecApplicationCommon.getRoughProperties("localManualFiles");
					if (tempString.equals(""))
					{
						String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localManualFiles' property not defined, probably upgrading the wrong entity) ! Stopping the upgrade.";
						logUpgradeDebug(logMsg, true, true);
						throw new UpgradeFailedException(logMsg);
					}
					else
					{
						logUpgradeDebug("PU.expandPathInternal: $" + letter + "==> [" + tempString + "]", true, true);
					}
					break;
				case "N":
					// $N inserts globalName as it is, whatever the value of expandForLocal.
					tempString += globalName;
					break;
				case "P":
					if (expandForLocal)
					{
						tempString += thisLorratecApplicationCommon.getRoughProperties("localProfilePath");
						if (tempString.equals(""))
						{
							String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localProfilePath' property not defined, probably upgrading the wrong entity) ! Stopping the upgrade.";
							logUpgradeDebug(logMsg, true, true);
							throw new UpgradeFailedException(logMsg);
						}
						else
						{
							logUpgradeDebug("PU.expandPathInternal: $" + letter + "==> [" + tempString + "]", true, true);
						}
					}
					else
					{
						tempString += "entity/" + globalName + "/profile";
					}
					break;
				case "U":
					tempString += thisLorratecApplicationCommon.getRoughProperties("localUpgradePath");
					if (tempString.equals(""))
					{
						String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localProfilePath' property not defined, probably upgrading the wrong entity) ! Stopping the upgrade.";
						logUpgradeDebug(logMsg, true, true);
						throw new UpgradeFailedException(logMsg);
					}
					else
					{
						logUpgradeDebug("PU.expandPathInternal: $" + letter + "==> [" + tempString + "]", true, true);
					}
					break;
				case "D": // Lucene directory
					// The index path is not among the properties loaded up front, so it is fetched
					// from the database configuration before being read.
					loadDatabaseProperties(); // the Lucene index path is only loaded when a $D flag appears
					tempString += thisLorratecApplicationCommon.getRoughProperties("search.lucene.indexDirectory");
					if (tempString.equals(""))
					{
						String logMsg = "PU.expandPathInternal: $" + letter + " not found (Lucene DB not present, probably upgrading the wrong entity) ! Stopping the upgrade.";
						logUpgradeDebug(logMsg, true, true);
						throw new UpgradeFailedException(logMsg);
					}
					else
					{
						logUpgradeDebug("PU.expandPathInternal: $" + letter + " ==> [" + tempString + "]", true, true);
					}
					break;
				// "$$" is the escape for a single literal dollar.
				case "$":
					tempString += "$";
					break;
				// Another escaped character
				case "\\":
					// The backslash escape keeps both characters, so "$\" stays "$\" in the output
					// for a later stage to read.
					tempString += "$\\";
					break;
				default:
					throw new UpgradeFailedException("PU.expandPath: invalid flag [$" + letter + "] in the string [" + inString + "]");
			}
			// Resume scanning after the dollar and its flag letter, so the character consumed as a
			// flag is never read again as the start of another flag. With "a$$b" the "$$" gives
			// one literal "$" and the output is "a$b".
			oldPos = pos + 2;
		}
		tempString += inString.substring(oldPos);
		return tempString;
	}

	/**
	 * Load the Lucene index directory from the database configuration file when it is not yet known.
	 */
	private static void loadDatabaseProperties()
	{
		logUpgrade("PU.loadDatabaseProperties: currently 'search.lucene.indexDirectory' = [" + thisLorratecApplicationCommon.getProperties("search.lucene.indexDirectory") + "]", true, true);
		// A value shorter than two characters counts as not yet loaded. This means the file is
		// read at most once, after which later $D flags reuse the stored value.
		if (thisLorratecApplicationCommon.getProperties("search.lucene.indexDirectory").length() < 2)
		{
			String configPath = thisLorratecApplicationCommon.getProperties("localSQLConfigPath");
			// The configuration path falls back to "database.properties" under localCfgPath when
			// localSQLConfigPath is null or empty.
			if (configPath == null || configPath.isEmpty())
			{
				configPath = thisLorratecApplicationCommon.getProperties("localCfgPath") + "/database.properties";
			}
			logUpgrade("PU.loadDatabaseProperties: loading configuration file [" + configPath + "]", true, true);
			try
			{
				ConfigurationFileCommon cfc = new ConfigurationFileCommon(new File(configPath));
				// Every property is read, but only the Lucene index directory is copied into the
				// application properties. Returning true for every property lets parsing go
				// through the whole file.
				cfc.load(new ConfigurationFileCommon.IConfigurationFileListener()
				{
					@Override
					public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop) throws ConfigurationFileCommon.ParsingException
					{
						if (prop != null && prop.getName().equals("search.lucene.indexDirectory"))
						{
							thisLorratecApplicationCommon.setProperty("search.lucene.indexDirectory", prop.getValue());
							logUpgrade("PU.loadDatabaseProperties: property search.lucene.indexDirectory read from database.properties", true, true);
						}
						return true;
					}
				});
			}
			catch (IOException | ConfigurationFileCommon.ParsingException e)
			{
				logUpgradeError("PU.loadDatabaseProperties: problem in loadDatabaseProperties: ", e, true, true);
			}
			logUpgrade("PU.loadDatabaseProperties: loaded configuration file [" + configPath + "]", true, true);
		}
	}

	/**
	 * Check that all the cases in the string beginning with the letter $ fit the syntax.
	 * Values could be: "BEDHIKMNPU$\\" (of course, without the quotations marks), in either case.
	 *
	 * @return <code>null</code> if the syntax is valid, otherwise an error message
	 */
	static public String checkDollarSyntax(String instruction)
	{
		String letter;
		int pos;

		if (instruction == null)
		{
			// A null instruction counts as valid syntax.
			return null;
		}
		pos = instruction.indexOf("$");
		if (pos == -1)
		{
			return null;
		}

		// Steps by two so the character after a "$" is never taken as a new flag. This keeps "$$"
		// valid, matching how expandPathInternal consumes pairs.
		for (; pos != -1; pos = instruction.indexOf("$", pos + 2))
		{
			// Upper-casing accepts lower-case flags here as well.
			letter = instruction.substring(pos + 1, pos + 2).toUpperCase();
			if (!"BEDHIKMNPU$\\".contains(letter))
			{
				return "The letter \"" + letter + "\" is not valid after a $";
			}
		}
		return null;
	}

	/**
	 * Expand a path to have an absolute path resolved from a base directory.
	 *
	 * @param baseDir the base directory used when the expanded path is not absolute
	 * @param inString the string containing the flags $B, $E , etc.
	 * @return the expanded path, resolved against <code>baseDir</code> when it is not absolute
	 * @see #expandPath(String)
	 */
	static public String expandPath(String baseDir, String inString) throws Exception
	{
		// Flags are expanded first, so an absolute path coming from a property such as
		// localBasePath is kept as it is, and baseDir is not used.
		String dir = expandPath(inString);
		File f = new File(dir);
		logUpgradeDebug("TTA.expandPath(" + baseDir + "," + inString + ") ==> expand = [" + dir + "] : " + (f.isAbsolute() ? " absolute" : " not absolute"), false, true);
		if (f.isAbsolute())
		{
			return FileUtilitiesCommon.convertAnyPathToFileSeparator(dir);
		}
		// A relative result is joined under baseDir, with both parts first converted to the
		// platform file separator.
		return new File(FileUtilitiesCommon.convertAnyPathToFileSeparator(baseDir),FileUtilitiesCommon.convertAnyPathToFileSeparator(dir)).toString();
	}
}
