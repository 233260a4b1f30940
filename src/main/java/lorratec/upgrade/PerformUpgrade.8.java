package lorratec.upgrade;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.ConfigurationFileCommon.IConfigurationFileListener;
import lorratec.util.ConfigurationFileCommon.IConfigurationFileListener.Property;
import lorratec.util.ConfigurationFileCommon.INonPropertyLineListener;
import lorratec.util.ConfigurationFileCommon.ParsingException;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;

/**
 *  <b> Application Installer and Upgrader </b><br>
 */
public class PerformUpgrade
{
  private final Vector<Property> tempCfgFile    = new Vector<Property>();

  private ConfigLineComparison   configLineComparison     = new ConfigLineComparison();


  /**
   * adapts the destination folder for classes and jars on OSX environment<br>
   * this method makes it possible to migrate the classes and jars folder<br>
   *
   * @param javaDestDir
   * @param filePathName (opt) alternatively, a file name can be given
   */
  public String migrateClassesJarsDestinationForOSX(String javaDestDir, String filePathName)
  {
    String result = null;
    String logMsg = null;

    if (javaDestDir != null)
    {
      logMsg = "destination folder";
      // The trailing separator lets callers append a file name directly. javaDestDir takes
      // precedence over filePathName. With both null, null is returned and the log shows "null".
      result = javaDestDir + File.separator  + ".." + File.separator;
    }
    else if (filePathName != null)
    {
        logMsg = "relative file path";
        // The result starts with a separator, so it is relative only when a caller puts it after a
        // base path.
        result = File.separator  + ".." + File.separator + filePathName;
    }

    logUpgradeDebug("PU.migrateClassesFolderDestinationForOSX: adapting classes/jars " + logMsg + " to OSX relative folder expected location", true, true);

    return result;
  }



  /**
   *
   * insert a line in the configuration file
   *
   * @param configFileToModify
   * @param cfgLine variable = value # comment
   * @param insertEvenIfMultipleOccurences
   *
   * @throws IOException
   * @throws Exception
   */
  void insertCfgLine(File configFileToModify, String cfgLine, boolean insertEvenIfMultipleOccurences) throws IOException, Exception
  {
    //-------------------------
    //varibale definitions
    //-------------------------
    int i = 0;
    Vector<Property> cfgLines = null;

    //read the configuration file
    try
    {
      cfgLines = readConfigFile(configFileToModify);
    }
    catch (IOException ioe)
    {
      logUpgradeError("PU.insertCfgLine: [" + configFileToModify + "], file not found. Nothing done", false, true);

      return;
    }
    catch (Exception e)
    {
      logUpgradeError("PU.insertCfgLine: [" + configFileToModify + "], Nothing done", e, false, true);

      return;
    }

    logUpgrade("PU.insertCfgLine: [" + configFileToModify + "], line =[" + cfgLine + "]", false, true);
    String property = null;
    String value = null;
    String comment = null;
    int posOfEqual = cfgLine.indexOf("=");
    int posOfSharp = cfgLine.indexOf("#");
    // The line counts as a property only when '=' comes before any '#'. For example, "a = 1 # x"
    // gives property "a", value "1" and comment "x".
    if ((posOfEqual != -1) && ((posOfSharp == -1) || (posOfSharp > posOfEqual)))
    {

      //-------------------------
      //If '=' found before '#', then it's a property
      //-------------------------
      logUpgrade("PU.insertCfgLine: posOfEqual = " + posOfEqual + " <> cfgLine length = " + cfgLine.length(), false, true);
      //property
      property = cfgLine.substring(0, posOfEqual).trim();

      if (posOfSharp != -1) //a comment follows the value
      {
        logUpgradeDebug("PU.insertCfgLine: posOfSharp = " + posOfSharp + " <> cfgLine length = " + cfgLine.length(), false, true);
        // The value is the text between '=' and '#', trimmed. A comment made of only a trailing
        // '#' stays null.
        value = cfgLine.substring(posOfEqual + 1, posOfSharp).trim();
        //comment
        if (posOfSharp + 1 < cfgLine.length())
        {
          comment = cfgLine.substring(posOfSharp + 1).trim();
        }
      }
      else
      {
        logUpgradeDebug("PU.insertCf[" + configFileToModify + "], line =comment posOfEqual = " + posOfEqual + " <> cfgLine length = " + cfgLine.length(), false, true);
        if (posOfEqual + 1 < cfgLine.length())
        {
          value = cfgLine.substring(posOfEqual + 1).trim();
        }
        else
        {
          // "name=" with nothing after it keeps an empty value instead of null, so it is written
          // back as "name=".
          value = "";
        }
      }
      //---------------------------
    }
    else
    {
      //If '#' found before '=' , then it's a comment
      if (posOfSharp >= 0)
      {
        property = "";
        value = "";
        comment = cfgLine.substring(posOfSharp + 1).trim();
      }
      else
      {
        //No '=' and no '#': the whole line is taken as the property name
        property = cfgLine;
        logUpgradeDebug("PU.insertCfgLine: [" + configFileToModify + "], line =[" + cfgLine + "] has no value and no comment. Seems strange ...", true, true);
      }
    }

    // property is set on every branch above, so this check never fires with the current parsing.
    if (property == null)
    {
      throw new Exception("PU.insertCfgLine: [" + configFileToModify + "], line =Bad configuration line [" + cfgLine + "]");
    }


    logUpgrade("PU.insertCfgLine: [" + configFileToModify + "], property = [" + property + "], value = [" + value + "], comment = [" + comment + "]", false, true);

    // read the configuration files in memory and "insert" the property
    //----------------------------------------------
    String propertyInLine = null;
    Property theLine = null;
    boolean found = false;
    int lastLineContainingTheValue = -1;
    for (i = 0; i < cfgLines.size(); i++)
    {
      //-------------------------------
      //we "insert" a property. We have read the configuration file in memory
      //-------------------------------
      theLine = cfgLines.elementAt(i);

      //the name of the property in the file
      propertyInLine = theLine.getName();

      //Found it, by name or by comment
      if (((propertyInLine != null) && !propertyInLine.isEmpty() && propertyInLine.compareTo(property) == 0) || (!propertyInLine.isEmpty() &&
                                                                                                                 (propertiesWithoutSyncTag(propertyInLine).compareTo(
                                                                                                                      propertiesWithoutSyncTag(property)) == 0)) || (propertyInLine.isEmpty() &&
                                                                                                                                                                             (theLine.getComment() !=
                                                                                                                                                                                null
         && !theLine.getComment().isEmpty() && comment != null && !comment.isEmpty() && comment.equalsIgnoreCase(theLine.getComment()))))
      {
        found = true;
        // The index of the last match is kept. It is used only as a fallback insertion point when
        // no entry that sorts later exists.
        lastLineContainingTheValue = i;
      }
    }
    //-------------------------------

    //-------------------------------
    //insert the new line at the right place ...
    //-------------------------------
    if (!found || (found && insertEvenIfMultipleOccurences))
    {
      //Create the new Property
      Property propertyToInsert = new Property(property, value, comment, null);

      // insert the property with new value in the buffered file
      int insertPos = -1;
      // tempCfgFile is the same vector as cfgLines, which readConfigFile just returned. Every
      // insertion below is therefore what gets written out.
      if (tempCfgFile.isEmpty())
      {
        tempCfgFile.addElement(propertyToInsert);
      }
      else if (property != null && !property.isEmpty())
      {
        //try to insert the line in alphabetical order in the comment area
        for (i = 0; i < tempCfgFile.size(); i++)
        {
          Property prop = tempCfgFile.elementAt(i);
          // The first named entry that sorts after the new name sets the insertion point.
          // Comment-only entries and "prgPath" are never chosen as the anchor.
          if ((prop.getName() != null) && ((prop.getName().isEmpty() == false) && (prop.getName().equals("prgPath") == false)) &&
              (prop.getName().compareTo(property) > 0))
          {
            insertPos = i;
            break;
          }
        }
        if (insertPos == -1)
        {
          if (lastLineContainingTheValue != -1)
          {
            insertPos = lastLineContainingTheValue;
          }
          else
          {
            insertPos = tempCfgFile.size();
          }
        }
        // Move backwards past comment-only entries so the new line goes just after the previous
        // named property, not between a property and the comments that belong to it.
        for (; insertPos > 0; insertPos--)
        {
          Property prop = tempCfgFile.elementAt(insertPos - 1);
          if (prop.getName() != null && !prop.getName().isEmpty())
          {
            break;
          }
        }
        // insertElementAt rejects any index greater than size, so the end position goes through
        // addElement.
        if (insertPos >= tempCfgFile.size())
        {
          tempCfgFile.addElement(propertyToInsert);
        }
        else
        {
          tempCfgFile.insertElementAt(propertyToInsert, insertPos);
        }
      }
      else
      {
        // Comment-only lines, those with an empty property, are always appended at the end of the
        // file.
        tempCfgFile.addElement(propertyToInsert);
      }

      // write the new configuration file
      writeConfigFile(configFileToModify, cfgLines);
      logUpgrade("PU.insertCfgLine: [" + configFileToModify + "], property=[" + property + "] not found ==> inserted", false, true);
    }
    else
    {
      logUpgrade("PU.insertCfgLine: [" + configFileToModify + "], property=[" + (property.isEmpty() == false ? property : "comment: [" + comment) +
                 "] already present ==> unchanged", false, true);
    }
  }

  /**
   * @param name
   */
  public static String propertiesWithoutSyncTag(String name)
  {
    // The "(sync)" tag is matched without regard to case. Everything from the tag onward is
    // dropped and the rest is trimmed, so "a (SYNC) b" becomes "a".
    if (name != null && name.toLowerCase().contains("(sync)"))
    {
      return name.substring(0, name.toLowerCase().indexOf("(sync)")).trim();
    }
    return name;
  }

  /**
   * delete a line in the configuration file
   *
   * @param fileToUpdate
   * @param nameOfPropertyToDelete
   * @throws IOException
   */
  void deleteCfgLine(File fileToUpdate, String nameOfPropertyToDelete) throws IOException
  {
    //-------------------------
    //varibale definitions
    //-------------------------
    int i = 0;
    Property lineDeleted = null;

    if (!fileToUpdate.exists())
    {
      logUpgradeDebug("PU.deleteCfgLine: [" + fileToUpdate + "] doesn't exist", false, true);
      return;
    }


    //-------------------------
    //read the configuration file
    //-------------------------

    Vector<Property> cfgLines = readConfigFile(fileToUpdate);


    // remove the line from the output vector
    //----------------------------------------------
    boolean done = false;
    String property = null;
    // The name is trimmed before comparison, but the stored names are compared with their "(sync)"
    // tag removed. A null argument throws here.
    nameOfPropertyToDelete = nameOfPropertyToDelete.trim();
    // Only the first matching line is removed. Later duplicates stay in the file.
    for (i = 0; i < cfgLines.size() && !done; i++)
    {
      property = propertiesWithoutSyncTag(cfgLines.elementAt(i).getName());
      if ((property != null) && (property.compareTo(nameOfPropertyToDelete) == 0))
      {
        logUpgrade("PU.deleteCfgLine: [" + fileToUpdate + "],  property [" + nameOfPropertyToDelete + "]", false, true);
        lineDeleted = cfgLines.elementAt(i);
        cfgLines.removeElementAt(i);
        done = true;
      }
    }

    //-------------------------
    //write the file
    //-------------------------
    writeConfigFile(fileToUpdate, cfgLines);
  }



  /**
   * change the value of a line in the configuration file
   * ~~~~~~~~~~~~~~~~~~~~~~~~~
   * If the line is found, the value from this line is replaced with the value from the upgrade cfg line
   *
   * @param f
   * @param varName
   * @param value
   * @param insertIfNotFound insert the line when no line with this name exists
   * @throws IOException
   */
  private void changeCfgLineValue(File f, String varName, String value, boolean insertIfNotFound) throws IOException, Exception
  {
    //-------------------------
    //variable definitions
    //-------------------------
    int i = 0;
    Property theLine = null;

    //-------------------------
    //read the configuration file
    //-------------------------

    /*
     * if the file is inexistant,
     * then create a new one
     */
    if (!f.exists())
    {
      /*
       * Build the output vector of line by line information
       */
      Vector<Property> cfgLines = new Vector<Property>();
      cfgLines.addElement(new Property(varName, value, null, null));

      /*
       * And write the file
       */
      writeConfigFile(f, cfgLines);

      return;
    }

    Vector<Property> cfgLines = readConfigFile(f);

    logUpgradeDebug("PU.changeCfgLineValue: cfgFile = [" + cfgLines + "]", false, true);

    // replace the line in the output file
    //----------------------------------------------
    String propertyInLine = null;
    boolean done = false;
    for (i = 0; i < cfgLines.size() && !done; i++)
    {
      theLine = cfgLines.elementAt(i);
      propertyInLine = propertiesWithoutSyncTag(theLine.getName());
      // Both sides have the sync tag removed, so "x(sync)" and "x" refer to the same property.
      // Only the first match is changed.
      if ((propertyInLine != null) && (propertyInLine.compareTo(propertiesWithoutSyncTag(varName)) == 0))
      {
        logUpgrade("PU.changeCfgLineValue: [" + f + "], replace [" + propertyInLine + "] with [" + value + "]", false, true);
        theLine.setValue(value);
        done = true;
      }
    }

    if (!done && insertIfNotFound)
    {
      //insert the missing property
      insertCfgLine(f, varName + " = " + value, false);
    }
    //~~~~~~~~~~~~~~~~~~~~~~~~~
    else
    {
      writeConfigFile(f, cfgLines);
    }
  }


  /**
   * update the value of a line in the configuration file
   * ~~~~~~~~~~~~~~~~~~~~~~~~~
   * Concatenate (or insert) to the value of the existing line in the configuration file
   *
   * @param f
   * @param varName
   * @param value
   * @param afterText
   * @throws IOException
   */
  private void updateCfgLineValue(File f, String varName, String value, String afterText) throws IOException, Exception
  {
    //-------------------------
    //variable definitions
    //-------------------------
    int i = 0;
    Property theLine = null;

    //-------------------------
    //read the configuration file
    //-------------------------

    /*
     * if the file is inexistant,
     * then create a new one
     */
    if (!f.exists())
    {
      /*
       * Build the output vector of line by line information
       */
      Vector<Property> cfgLines = new Vector<Property>();
      cfgLines.addElement(new Property(varName, value, null, null));

      /*
       * And write the file
       */
      writeConfigFile(f, cfgLines);

      return;
    }

    Vector<Property> cfgLines = readConfigFile(f);

    // replace the line in the output file
    //----------------------------------------------
    String propertyInLine = null;
    boolean done = false;
    for (i = 0; i < cfgLines.size(); i++)
    {
      theLine = cfgLines.elementAt(i);
      propertyInLine = theLine.getName();
      if (propertyInLine != null)
      {
        // Unlike propertiesWithoutSyncTag, this replace is case-sensitive and removes the tag
        // wherever it occurs. varName may contain '*' and '?' wildcards, and every matching line
        // is updated.
        propertyInLine = propertyInLine.replace("(sync)", "").trim();
        if (matchWildcardString(varName, propertyInLine))
        {
          logUpgrade("PU.updateCfgLineValue: [" + f + "], replace [" + propertyInLine + "] with [" + value + "]", false, true);
          theLine.setValue(updateVariableValue(theLine.getValue(), value, afterText));
          done = true;
        }
      }
    }

    /*
     * We write the configuration file
     * if we found a value to update
     */
    if (done)
    {
      writeConfigFile(f, cfgLines);
    }
  }

  private boolean containsWildcards(String value)
  {
    return value != null && (value.indexOf("*") >= 0 || value.indexOf("?") >= 0);
  }


  private boolean matchWildcardString(String key, String value)
  {
    // Once the key is used up, there is a match only if the value is used up too.
    if (key == null || key.length() == 0)
    {
      //Match if value is null, no wildcard caracter at this level
      return value == null || value.length() == 0;
    }
    if (value == null || value.length() == 0)
    {
      //Match if first (and last) key character is a star, no wildcard caracter at this level
      return (key.charAt(0) == '*') ? matchWildcardString(key.substring(1), value) : false;
    }

    //If double star, we replace them by a single one
    while (key.indexOf("**") != -1)
    {
      //replace double star by single star
      key = key.replace("**", "*");
    }

    //We process the key/value from left to right
    // *a?b*cd* <=> 123abcdxcd
    if ((key.charAt(0) == '?') || (key.charAt(0) == value.charAt(0)))
    {
      //If equal or '?' sign found in key, we process the next char
      return matchWildcardString(key.substring(1), value.substring(1));
    }
    else if (key.charAt(0) == '*')
    {
      //If star sign found in key, we either process the next char in key or the next char in value
      if (matchWildcardString(key.substring(1), value.substring(1)) || // the star as a single wildcard caracter
          matchWildcardString(key.substring(0), value.substring(1)) || // the star consumes a character at this level
          matchWildcardString(key.substring(1), value.substring(0)))
      { // the star is an empty character
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      //Neither equal nor wildcard, key can't match
      return false;
    }
  }

  /**
   * @param oldValue
   * @param textToAdd
   * @param afterText
   */
  static String updateVariableValue(String oldValue, String textToAdd, String afterText)
  {
    // With a null afterText the text is appended. With an empty afterText it is prepended.
    // Otherwise it goes just after the first occurrence, for example ("a:b", "X", ":") gives
    // "a:Xb". When afterText is absent, the text is appended. oldValue must not be null.
    if (afterText == null)
    {
      return oldValue + textToAdd;
    }

    if (afterText.isEmpty())
    {
      return textToAdd + oldValue;
    }

    int pos = oldValue.indexOf(afterText);
    if (pos != -1)
    {
      return oldValue.substring(0, pos + afterText.length()) + textToAdd + oldValue.substring(pos + afterText.length());
    }

    return oldValue + textToAdd;
  }

  /**
   * update a value of a variable in the configuration file if the name and value match specified strings
   * ~~~~~~~~~~~~~~~~~~~~~~~~~
   * If the matching name of a line is found in the configuration file,
   * then replace the matching value by another one
   *
   * @param f the configuration file
   * @param varName
   * @param findValue
   * @param replaceValue
   * @throws IOException
   */
  void findReplaceInCfgLineValue(File f, String varName, String findValue, String replaceValue) throws IOException, Exception
  {
    //-------------------------
    //variable definitions
    //-------------------------
    int i = 0;
    Property theLine = null;

    //-------------------------
    //read the configuration file
    //-------------------------

    /*
     * if the file is inexistant,
     * then there is nothing to do
     */
    if (!f.exists())
    {
      return;
    }

    Vector<Property> cfgLines = readConfigFile(f);

    // replace the line in the output file
    //----------------------------------------------
    String propertyInLine = null;
    boolean done = false;
    // Every line whose name matches the wildcard has findValue replaced by replaceValue in its
    // value. A file that does not exist is left as it is.
    for (i = 0; i < cfgLines.size(); i++)
    {
      theLine = cfgLines.elementAt(i);
      propertyInLine = theLine.getName();
      if (propertyInLine != null)
      {
        propertyInLine = propertyInLine.replace("(sync)", "").trim();
        if (StringUtilities.matchWildcardString(varName, propertyInLine))
        {
          logUpgrade("PU.findReplaceCfgLineValue: [" + f + "], replace for [" + propertyInLine + "] value [" + findValue + "] with [" + replaceValue + "]",
                     false,
                     true);
          theLine.setValue(StringUtilities.replace(theLine.getValue(), findValue, replaceValue));
          done = true;
        }
      }
    }

    /*
     * We write the configuration file
     * if we found a value to update
     */
    if (done)
    {
      writeConfigFile(f, cfgLines);
    }
  }

  /**
   * update the name of a variable in the configuration file
   *
   * @param f the configuration file
   * @param oldVarName
   * @param newVarName
   * @param defaultValue if the old variable was not found, we insert the new one with the default value
   *
   * @throws IOException
   */
  private void changeCfgLineName(File f, String oldVarName, String newVarName, String defaultValue) throws IOException, Exception
  {
    //-------------------------
    //variable definitions
    //-------------------------
    int i = 0;
    Property theLine = null;

    //-------------------------
    //read the configuration file
    //-------------------------

    /*
     * if the file is inexistant,
     * then create a new one
     */
    if (!f.exists())
    {
      /*
       * Build the output vector of line by line information
       */
      Vector<Property> cfgLines = new Vector<Property>();
      cfgLines.addElement(new Property(newVarName, defaultValue, null, null));

      /*
       * And write the file
       */
      writeConfigFile(f, cfgLines);

      return;
    }

    Vector<Property> cfgLines = readConfigFile(f);

    // replace the line in the output file
    //----------------------------------------------
    String propertyInLine = null;
    boolean done = false;
    for (i = 0; i < cfgLines.size() && !done; i++)
    {
      theLine = cfgLines.elementAt(i);
      propertyInLine = theLine.getName();
      // This is an exact comparison. Unlike the other methods, the "(sync)" tag is not removed
      // here, and only the first occurrence is renamed.
      if ((propertyInLine != null) && (propertyInLine.compareTo(oldVarName) == 0))
      {
        logUpgrade("PU.changeCfgLine: [" + f + "], replace [" + propertyInLine + "] with [" + newVarName + "]", true, true);
        theLine.setName(newVarName);
        done = true;
      }
    }

    /**
     * We were not able to change, create a new line instead
     */
    if (!done)
    {
      // When the old name is missing, the new name is inserted with the default value, but an
      // existing line with the new name blocks the insertion.
      insertCfgLine(f, newVarName + " = " + defaultValue, false);
    }
    //~~~~~~~~~~~~~~~~~~~~~~~~~
    else
    {
      /*
       * We write the configuration file
       * if we found a value to update
       */
      writeConfigFile(f, cfgLines);
    }
  }

  /**
   * @param file
   */
  Vector<Property> readConfigFile(File file) throws IOException
  {
    try
    {
      ConfigurationFileCommon configFile = new ConfigurationFileCommon(file);
      // Every read clears and refills the single shared tempCfgFile, and that same vector is
      // returned. Callers therefore hold a live alias, and a second read through this instance,
      // including the one inside insertCfgLine, replaces whatever an earlier caller was holding.
      tempCfgFile.removeAllElements();
      final Hashtable<String, Vector<String>> commentLines = new Hashtable<String, Vector<String>>();
      final Vector<String> currentSetOfCommentLines = new Vector<String>();

      configFile.load(new IConfigurationFileListener()
        {
          @Override
          public boolean onPropertyDefinition(Property prop) throws ParsingException
          {
            //---------------------------
            //We add the property to the temporary config file in sorted order
            //---------------------------
            VectorUtilities.addInSortedVector(tempCfgFile, prop, configLineComparison);
            //---------------------------

            //---------------------------
            //if there has been comments lines just before this property,
            //     then they may be related to the property !
            //---------------------------
            if (!currentSetOfCommentLines.isEmpty())
            {
              // The comment block that was just collected is keyed by property name. If a name
              // appears twice, the later block replaces the earlier one in the table.
              commentLines.put(prop.getName(), VectorUtilities.copy(currentSetOfCommentLines));
              currentSetOfCommentLines.removeAllElements();
            }
            return true;
          }

        }, new INonPropertyLineListener()
        {
          @Override
          public boolean onNonPropertyLine(String line) throws ParsingException
          {
            // Collect the non-property lines; they are attached to the next property read
            currentSetOfCommentLines.addElement(line);

            return true;
          }
        }, false);

      if (!commentLines.isEmpty())
      {
        //--------------------
        //Now we insert the collected set of comment lines before their related variables
        //--------------------
        Enumeration<String> commentVariables = commentLines.keys();
        // Hashtable keys come out in no fixed order. This is fine because each block is inserted
        // just before its own property, not at an absolute position.
        while (commentVariables.hasMoreElements())
        {
          String variable = commentVariables.nextElement();
          for (int i = 0; i < tempCfgFile.size(); i++)
          {
            // Only the first property with this name gets the comment block. Inserting shifts
            // later indexes, so the loop stops through the break.
            if (tempCfgFile.elementAt(i).getName().equals(variable))
            {
              Vector<String> comments = commentLines.get(variable);
              //
              //We insert the lines in reverse order, as we insert them at the same position (just before the property that will
              //be slided right upon each insertion
              for (int j = comments.size() - 1; j >= 0; j--)
              {
                String comment = comments.elementAt(j).trim();
                if (comment.startsWith("#"))
                {
                  // A single leading '#' is removed, because writeConfigFile adds "# " back when
                  // it writes comment-only entries.
                  comment = comment.substring(1);
                }
                tempCfgFile.insertElementAt(new Property("", "", comment.trim(), null), i);
              }
              break;
            }
          }
        }
        //--------------------
      }

      // Comment lines with no property after them (the file tail) are appended at the end, in
      // order.
      if (!currentSetOfCommentLines.isEmpty())
      {
        //Process comment lines read at the end of the file
        for (int i = 0; i < currentSetOfCommentLines.size(); i++)
        {
          String comment = currentSetOfCommentLines.elementAt(i).trim();
          if (comment.startsWith("#"))
          {
            comment = comment.substring(1);
          }
          tempCfgFile.addElement(new Property("", "", comment.trim(), null));
        }
      }
    }
    catch (ParsingException e)
    {
      //parsing errors are ignored
    }
    catch (IOException ioe)
    {
      // throw exception in case of I/O exception
      throw ioe;
    }


    // This returns the shared field, not a copy. Edits made by a caller such as setValue or
    // removeElementAt act directly on tempCfgFile.
    return tempCfgFile;
  }

  /**
   * @param f
   * @param cfgLines
   * @throws IOException
   */
  void writeConfigFile(File f, Vector<Property> cfgLines) throws IOException
  {
    logUpgradeDebug("PU.writeConfigFile(" + f + ")", false, true);

    BufferedWriter config_out = null;

    Property theLine = null;

    try
    {
      // f.getParent() is null for a bare file name, and new File(null) then throws
      // NullPointerException.
      File parent = new File(f.getParent());
      if (!parent.exists() || !parent.isDirectory())
      {
        logUpgrade("PU.writeConfigFile: parent file directory [" + parent + "] doesn't exist: creating it", true, true);
        parent.mkdirs();
      }
      // A file that cannot be written to, or does not exist, is deleted first so FileWriter can
      // create it again. A missing file just makes delete a no-op.
      if (!f.canWrite())
      {
        f.delete();
      }
      config_out = new BufferedWriter(new FileWriter(f));
      for (int i = 0; i < cfgLines.size(); i++)
      {
        //-------------------------------
        //we write the file line by line
        //-------------------------------
        theLine = cfgLines.elementAt(i);

        // comment
        if (((theLine.getName() == null) || theLine.getName().isEmpty()) && (theLine.getComment() != null))
        {
          // Comment-only entries are written as "# text". A named entry puts its comment after the
          // value without a separating space.
          config_out.write("# " + theLine.getComment());
        }

        if (theLine.getName() != null && !theLine.getName().isEmpty())
        {
          if (theLine.getValue() != null)
          {
            config_out.write(theLine.getName() + "=" + theLine.getValue());
          }
          else if ((theLine.getName() != null) && (theLine.getName().isEmpty() == false))
          {
            config_out.write(theLine.getName() + "=");
          }

          // comment
          if ((theLine.getComment() != null) && !theLine.getComment().isEmpty())
          {
            config_out.write("# " + theLine.getComment());
          }
        }
        config_out.newLine();
      }
      // close runs only on success. If a write fails, the writer is left open and the exception is
      // rethrown after logging.
      config_out.close();
    }
    catch (IOException e)
    {
      logUpgradeError("PU.writeConfigFile: unable to write", e, true, true);
      throw e;
    }
    logUpgradeDebug("PU.writeConfigFile: written", true, true);
  }

}
