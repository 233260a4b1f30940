/*
 * Moves files from a source directory into a destination directory in batches, and waits until the
 * destination holds fewer than a set number of entries before starting each new batch. main builds
 * one instance and calls progressiveFileMove. That method parses the --name=value or --name value
 * arguments into fields and writes a dirCommand.bat helper. It then builds a queue of directories
 * to drain: just the source, or its whole subtree found through dirTree.bat. It lists each
 * directory and hands slices of the listing to moveFiles. Each file is moved as is, or un-gzipped
 * or unzipped into the destination, or sent to the else directory when an optional FileCondition
 * rejects it. Listings from both batch helpers pass through one temp file named by
 * fileNameTempfile in the working directory.
 */
package lorratec.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.generic.ConfigurationFile;

/**
 * Holds the parsed options as instance state; every later step reads these fields, so argument
 * parsing must finish before makeBatchFile and the move loop run.
 */
public class ProgressiveFileMove {

  /**
   * Listing of the directory currently being drained; it is replaced for each directory and set to
   * null once that directory is done.
   */
  private String[] filesInWorkingDirectory;

  private String sourceDirectory;

  private String destinationDirectory;

  private String directoryElse;  // may be null if not specified

  /**
   * Name pattern used to filter File.list results, and appended to the path given to
   * dirCommand.bat for sorted listings.
   */
  private String sourceFilter;

  /**
   * Null unless --conditionfile was given; FileMeetsCondition treats null as accepting every file.
   */
  private FileCondition fileCondition;

  /**
   * Code placed after /O in the DIR command; null keeps File.list order with no sorting.
   */
  String sortCriterion;

  /**
   * Batch size: the number of list entries handled before the destination is checked again.
   */
  private int nbFilesToMove;

  /**
   * Seconds; it is multiplied by 1000 before each Thread.sleep.
   */
  private int checkDelay;

  /**
   * The destination must hold fewer entries than this before a batch starts.
   */
  private int maxDestFiles;

  /**
   * When true, the whole drain is repeated after a pause, and progressiveFileMove does not return.
   */
  private boolean loop;
  
  /**
   * Name of the temp file the batch helpers redirect DIR output into, given a random number from 0
   * to 99999, e.g. directory4217.txt.
   */
  private String fileNameTempfile = "directory" + (int)(Math.random() * 100000D) + ".txt";

  private enum ExtractMethod {
    MOVE, ZIP, GZIP
  }

  /**
   * Defaults to a plain move; --extract changes it only for ZIP or GZIP, and any other value
   * leaves MOVE.
   */
  private ExtractMethod extractMethod = ExtractMethod.MOVE;

  /**
   * When true, every subdirectory of the source is drained in turn, each parent before its
   * children.
   */
  private boolean recursive;

  /**
   * When false, createDestFileName picks a numbered name instead of reusing an existing
   * destination file.
   */
  private boolean overwriteDestination;

  private boolean debug;

  /**
   * Milliseconds to wait for a source file to become movable; the default 300000 is 300 s, and
   * --maxTimeSource gives seconds that are scaled by 1000.
   */
  private int waitTimeForSourceMoveable = 300000;

  // *********************************************************
  static class FileCondition {
    /**
     * Name patterns for the file; either one may stay null, which turns that test off.
     */
    private String fileNameEquals, fileNameNotEquals;

    /**
     * Strings of which at least one must appear in some line of the file; null turns the content
     * test off.
     */
    private Vector<String> fileContentContains;

    /**
     * Loads the condition file through ConfigurationFile, whose listener gets each property; names
     * are compared upper-cased, so case does not matter, and unknown names are ignored.
     */
    void readConfigFile(File file) throws Exception {

      ConfigurationFile configFile = new ConfigurationFile(file);
      configFile.load(new ConfigurationFileCommon.IConfigurationFileListener() {

        @Override
        public boolean onPropertyDefinition(Property property) throws ConfigurationFileCommon.ParsingException {
          // A property with no value or only blanks is skipped, which leaves the matching field
          // null so that test stays off.
          if (property.getValue() == null || property.getValue().trim().isEmpty()) {
            return true;
          }

          if ("FILE_NAME_EQUALS".equals(property.getName().toUpperCase()))
            fileNameEquals = property.getValue().trim();
          else if ("FILE_NAME_NOT_EQUALS".equals(property.getName().toUpperCase()))
            fileNameNotEquals = property.getValue().trim();
          else if ("FILE_CONTENT_CONTAINS".equals(property.getName().toUpperCase())) {
            // The value is trimmed and then split on tabs; e.g. ERROR<TAB>FAIL gives two strings,
            // either of which satisfies the test.
            StringTokenizer st = new StringTokenizer(property.getValue().trim(), "\t");
            // multiple entries possible, separated by a \t
            fileContentContains = new Vector<String>();
            while (st.hasMoreElements()) {
              fileContentContains.addElement(st.nextToken());
            }
          }
          return true;
        }

      });
    }

    /**
     * Applies the tests in order: the name must match fileNameEquals, then must not match
     * fileNameNotEquals, then the content must contain one of the strings. The first failing test
     * returns false, and a test whose field is null passes.
     */
    public boolean checkFile(File file) {
      if (file == null)
        return false;
      if (!file.exists() && !file.isFile())
        return false;

      // Name tests reject a file before it is opened, so content is read only for files whose
      // names pass.
      if (fileNameEquals != null && !StringUtilities.matchWildcardString(fileNameEquals, file.getName())) {
        return false;
      } else if (fileNameNotEquals != null && StringUtilities.matchWildcardString(fileNameNotEquals, file.getName())) {
        return false;
      }

      if (fileContentContains != null) {
        boolean stringFound = false;
        BufferedReader bufr = null;
        try {
          Reader cfgFileReader = new FileReader(file);
          bufr = new BufferedReader(cfgFileReader);
          // Reading stops at the first line holding any of the strings, or when ready() reports no
          // more input.
          String line;
          // search for one of the criteria found in the file
          while (bufr.ready() && !stringFound) {
            line = bufr.readLine();
            for (String content : fileContentContains) {
              if (line.contains(content)) {
                stringFound = true;
              }
            }
          }
        } catch (Throwable t) {
          // Any failure while reading counts as the condition not being met, so moveFiles sends
          // the file to the else directory.
          System.err.println("Error reading file [" + file + "]: " + t);
          return false;
        } finally {
          // The reader is closed on every path, including the early return from the catch block.
          if (bufr != null)
            try {
              bufr.close();
            } catch (IOException e) {
            }

        }
        if (!stringFound)
          return false;
        return true;
      }

      return true;

    }

  }

  // *********************************************************
  private static class ParsedArg {
    /**
     * nextIndex is where parsing resumes: one past this argument for --name=value, two past it for
     * --name value.
     */
    int nextIndex = -1;
    String argName = null;
    String argValue = null;

    ParsedArg(int nextIndex, String argName, String argValue) {
      this.nextIndex = nextIndex;
      this.argName = argName;
      this.argValue = argValue;
    }
  }

  // *************************************************************************
  private ProgressiveFileMove() {
  }

  // *************************************************************************
  private int progressiveFileMove(String[] args) {


    // Read the parameters from the OS arguments
    int totalNbFilesSent = 0;
    // With fewer than two arguments, the guide is printed and the process exits with status 0.
    if (args.length < 2)
      showUserGuideAndExit(args);
    // index advances only through arg.nextIndex, so each option uses one or two array slots; the
    // chain below tries each known name in turn.
    for (int index = 0; index < args.length;) {

      ParsedArg arg = null;

      // Directories and files named by options are checked for existence while parsing, and the
      // process exits with status 1 if one is missing.
      if ((arg = parseArgs(args, index, "sourcedir")) != null) {
        sourceDirectory = arg.argValue;
        if (!checkDirectoryOrFileExists(sourceDirectory)) System.exit(1);
      } else if ((arg = parseArgs(args, index, "sourcefilter")) != null)
        sourceFilter = arg.argValue;
      else if ((arg = parseArgs(args, index, "sort")) != null) {
        sortCriterion = arg.argValue;
      } else if ((arg = parseArgs(args, index, "nbfilestomove")) != null) {
        // getInteger returns Integer.MAX_VALUE for a value it cannot parse, which is why that
        // value is treated as an error here and below.
        nbFilesToMove = getInteger(arg.argValue, "nbFilesToMoveInOneOperation");
        if (nbFilesToMove == Integer.MAX_VALUE) System.exit(1);
      } else if ((arg = parseArgs(args, index, "destdir")) != null) {
        destinationDirectory = arg.argValue;
        if (!checkDirectoryOrFileExists(destinationDirectory)) System.exit(1);
      } else if ((arg = parseArgs(args, index, "checkdelay")) != null) {
        checkDelay = getInteger(arg.argValue, "checkDelay");
        if (checkDelay == Integer.MAX_VALUE) System.exit(1);
      } else if ((arg = parseArgs(args, index, "nbdestfiles")) != null) {
        maxDestFiles = getInteger(arg.argValue, "maxNbDestinationFilesBeforeNewMove");
        if (maxDestFiles == Integer.MAX_VALUE) System.exit(1);
      } else if ((arg = parseArgs(args, index, "loop")) != null) {
        String endAction = arg.argValue.toLowerCase();
        // Only 1, true or yes, in any case, turn looping on; anything else leaves it off.
        loop = "1".equals(endAction) || "true".equals(endAction) || "yes".equals(endAction);
      } else if ((arg = parseArgs(args, index, "conditionfile")) != null) {
        File file = new File(arg.argValue);
        if (!checkDirectoryOrFileExists(file)) System.exit(1);
        try {
          fileCondition = new FileCondition();
          fileCondition.readConfigFile(file);
        } catch (Throwable t) {
          System.err.println("Impossible to load the configuration file [" + file + "]:" + t);
          // A condition file that fails to load ends the program, before any file is moved.
          System.exit(1);
        }
      } else if ((arg = parseArgs(args, index, "elsedir")) != null) {
        directoryElse = arg.argValue;
        if (!checkDirectoryOrFileExists(directoryElse)) System.exit(1);
      } else if ((arg = parseArgs(args, index, "extract")) != null) {
        // Upper-casing the value makes zip and gzip match in any case.
        String method = arg.argValue.toUpperCase();
        if (method.equals(ExtractMethod.ZIP.toString()))
          extractMethod = ExtractMethod.ZIP;
        else if (method.equals(ExtractMethod.GZIP.toString())) extractMethod = ExtractMethod.GZIP;
      } else if ((arg = parseArgs(args, index, "recursive")) != null) {
        String value = arg.argValue.toLowerCase();
        if ("true".equals(value) || "yes".equals(value))
          recursive = true;
      } else if ((arg = parseArgs(args, index, "overwrite")) != null) {
        String value = arg.argValue.toLowerCase();
        if ("true".equals(value) || "yes".equals(value))
          overwriteDestination = true;
      } else if ((arg = parseArgs(args, index, "debug")) != null) {
        String value = arg.argValue.toLowerCase();
        if ("true".equals(value) || "yes".equals(value))
          debug = true;
      } else if ((arg = parseArgs(args, index, "maxtimesource")) != null) {
        // The value is given in seconds and stored in milliseconds, e.g. --maxTimeSource=60
        // becomes 60000.
        waitTimeForSourceMoveable = getInteger(arg.argValue, "maxTimeSource");
        if (waitTimeForSourceMoveable == Integer.MAX_VALUE)
          System.exit(1);
        else
          waitTimeForSourceMoveable *= 1000;
      } else {
        // showUserGuideAndExit ends the process, so the arg.nextIndex read below is not reached
        // with a null arg.
        System.err.println("Unknown argument [" + args[index] + "]");
        showUserGuideAndExit(args);
      }
      index = arg.nextIndex;
    }

    // create the batchfile to read the original directory
    makeBatchFile();

    // initialize the first list of files
    List<File> directoryTree = null;
    // The list works as a queue: its head is drained and removed. The source directory comes
    // first, and in recursive mode its subdirectories follow in the order getDirectoryTree found
    // them.
    if (recursive)
      directoryTree = getDirectoryTree(sourceDirectory);
    else {
      // put the source directory as the only available in the list
      directoryTree = new ArrayList<File>();
      directoryTree.add(new File(sourceDirectory));
    }

    // wait until the destination directory is ready
    waitUntilDestinationReady(true);

    // starting moving...
    do { // loop again while 'loop' is set
      // alreadyMoved counts entries in the current batch and carries across directories within one
      // pass, so a batch of 1000 can be split between two directories.
      int alreadyMoved = 0;
      do { // loop until the directory list is empty
        // get all the files in the current directory

        if (debug)
          System.out.println("Getting directory of source [" + directoryTree.get(0).toString() + "], sort = ["
              + sortCriterion + "], filter = [" + sourceFilter + "]");
        // The listing is taken once per directory; files that arrive later are seen only on the
        // next loop pass.
        filesInWorkingDirectory = getListOfFiles(directoryTree.get(0).toString(), sortCriterion, sourceFilter);

        System.out.println("Original directory [" + directoryTree.get(0).toString() + "] contains "
            + filesInWorkingDirectory.length + " files");

        // start sending the files
        for (int positionInList = 0; positionInList < filesInWorkingDirectory.length;) {
          System.out.println("Starting at pos " + positionInList + " of original directory ["
              + directoryTree.get(0).toString() + "] (" + filesInWorkingDirectory.length + " files)");
          // The request is reduced by what the current batch already took; e.g. nbFilesToMove 1000
          // with 400 already handled asks for at most 600.
          int nbMoved = moveFiles(directoryTree.get(0).toString(), filesInWorkingDirectory, positionInList,
              destinationDirectory, nbFilesToMove - alreadyMoved, extractMethod);
          // -1 means a rejected file could not be moved to the else directory, and the program
          // stops with status 1.
          if (nbMoved == -1)
            System.exit(1);
          // moveFiles reports entries handled, including skipped directories and failed moves, so
          // the position moves past the whole slice it was given.
          positionInList += nbMoved;
          totalNbFilesSent += nbMoved;
          alreadyMoved += nbMoved;

          // change the move criterion when 'nbFilesToMoveInOneOperation' files have been sent
          if (alreadyMoved >= nbFilesToMove) {
            // check the dest dir only if some files remain in the list
            if (positionInList < filesInWorkingDirectory.length) {
              // The wait happens only when entries remain, so the first batch of the next
              // directory starts without a destination check.
              waitUntilDestinationReady(false);
            }
            alreadyMoved = 0;
          }
        } // while some files remaining in the current in-memory original directory
        // Dropping the finished listing and removing the queue head moves on to the next
        // directory.
        filesInWorkingDirectory = null;
        directoryTree.remove(0);
        System.gc();
      } while (!directoryTree.isEmpty());

      if (loop) {
        System.out.println("Current original directory list emptied ==> starting with a new loop after a pause");
        try {
          System.out.println("Sleeping for " + checkDelay + " seconds");
          // checkDelay is in seconds; 60 gives a 60000 ms pause.
          Thread.sleep(checkDelay * 1000);
        } catch (InterruptedException e) {
        }
        // The directory queue is rebuilt from scratch on each pass, so in recursive mode
        // subdirectories created since the last pass are included.
        if (recursive)
          directoryTree = getDirectoryTree(sourceDirectory);
        else {
          // put the source directory as the only available in the list
          directoryTree = new ArrayList<File>();
          directoryTree.add(new File(sourceDirectory));
        }
      } else {
        System.out.println("Current original directory list emptied ==> stopping");
      }
    } while (loop);
    // The total counts every list entry handled across all passes; main uses it as the exit
    // status.
    return totalNbFilesSent;
  }

  // *************************************************************************
  private ParsedArg parseArgs(String[] args, int index, String argName) {

    // Only the argument is lower-cased, so option names match in any case while the value keeps
    // its case; e.g. --SourceDir=C:\Temp gives the value C:\Temp and nextIndex index+1.
    if (args[index].toLowerCase().startsWith("--" + argName + "=")) {
      return new ParsedArg(index + 1, argName, args[index].substring(("--" + argName + "=").length()));
    } else if (args[index].toLowerCase().equals("--" + argName) && index < args.length - 1) {
      return new ParsedArg(index + 2, argName, args[index + 1]);
    } else
      return null;
  }

  // *************************************************************************
  private void showUserGuideAndExit(String[] args) {

    // Prints the usage text, then the received arguments, and ends with exit status 0.
    System.out.println("This program :");
    System.out.println("1. Takes a list 'directory1' at startup, sorted by the 'sortCriterion'");
    System.out.println("2. Moves the 'NbFilesToMoveInOneOperation' first files to 'directory2'");
    System.out.println("    According to the configuration, it 'moves', 'unzip and move' or 'ungzip and move'");
    System.out.println("3. Every 'CheckDelay' seconds, checks if directory2 contains less than 'MaxNbDestinationFilesBeforeNewMove' files.");
    System.out.println("      If yes, goto 2.");
    System.out.println("      If no,  goto 3.");
    System.out.println("4. When the in-memory content of directory1 is completed moved, go to 1. if 'loop' or stop if 'stop'.");
    System.out.println("5. Optionally, transfer to 'directory2' only if a condition is met (defined in a condition file).\n"
      + "      If not met, move the files to 'elseDirectory' ");
    System.out.println("");
    System.out.println("Parameters:");
    System.out.println("\t--sourceDir=directory1");
    System.out.println("\t--nbFilesToMove=NbFilesToMoveInOneOperation");
    System.out.println("\t--destDir=directory2");
    System.out.println("\t--checkDelay=checkDelay");
    System.out.println("\t--nbDestFiles=MaxNbDestinationFilesBeforeNewMove");
    System.out.println("\t--loop=true or false");
    System.out.println("\t[Optional] --sourceFilter=fileNameFilter (can contain wildcards (\"US*\", \"*.dcm\" ...)");
    System.out.println("\t[Optional] --sort=sortCriterion:  'N'  (sort by name (alphabetic)), 'S'  (sort by size (smallest first)),");
    System.out.println("\t\t'E' (sort by extension (alphabetic)), 'D'  (sort by date/time (oldest first)),");
    System.out.println("\t\t  with the '-' as prefix to reverse order. Default = don't sort");
    System.out.println("\t[Optional] --extract=MOVE [default], GZIP or ZIP");
    System.out.println("\t[Optional] --conditionfile=conditionFile");
    System.out.println("\t[Optional] --elsedir=elseDirectory");
    System.out.println("\t[Optional] --recursive=true or false [default]: recursively scan all the source sub-directories");
    System.out.println("\t[Optional] --overwrite=true or false [default]: overwrite the destination file or change destination file name in case of conflict");
    System.out.println("\t\t  (only for MOVE and GZIP. Doesn't work with ZIP)");
    System.out.println("\t[Optional] --debug=true or false [default]: writes MANY logs");
    System.out.println("\t[Optional] --maxTimeSource=what is the maximum time (in seconds) that the PFM will wait for the");
    System.out.println("\t\t  source file to be ready (if another application is busy writing it for example). Default: 300 sec.");
    System.out.println("Example:");
    System.out
        .println("'ProgressiveFileMove --sourceDir=C:\\temp --sourceFilter=\"CR*\" --sort=D --nbFilesToMove=1000 --destDir=E:\\temp \n"
            + "    --checkDelay=60 --nbDestFiles=200 --loop=true', "
            + "that will move the 1000 oldest files from C:\\temp to E:\\temp.");
    System.out.println("Every 60 sec, the program will check if there are less than 200 files in E:\\temp.");
    System.out
        .println("If less, send the next 1000 oldest files starting with \"CR\" from the C:\temp directory, ");
    System.out.println("until the in-memory list of the content of C:\\temp is empty. Loop eternally.");
    System.out
        .println("'ProgressiveFileMove --sourceDir=C:\\temp --sort=D --nbFilesToMove=1000 --destDir=E:\\temp \n"
            + "    --checkDelay=60 --nbDestFiles=200 --loop=true --extract=GZIP', that will ungzip and delete"
            + " the 1000 oldest files from C:\\temp to E:\\temp");
    System.out.println("\nIf the optional conditionFile is specified, the 'elseDirectory' must also be specified. The"
        + " syntax of the conditionFile is as follow:");
    System.out
        .println("\tFILE_NAME_EQUALS=if text (containing wildcards) is specified here, only file matching this name are considered" +
            " in the normal flow");
    System.out
    .println("\tFILE_NAME_NOT_EQUALS=if text (containing wildcards) is specified here, only file that don't match this name are considered" + 
    		" in the normal flow (easy to exclude a kind of files)");

    System.out.println("\tFILE_CONTENT_CONTAINS=iif text is specified here, this condition is activated.\n\t\t"+
      "If several text string are entered, separated by a <TAB>,\n\t\tthen the condition is true if one of the text strings is present in the file.\n\t\t"+
      "The FILE_CONTENT_CONTAINS doesn't work with gzip or zip files");
    System.out.println("The files corresponding to the criteria will be moved/un(z)zipped to 'directory2' "
        + "while other files are moved to \'elseDirectory\'");

    System.out.println("\nYour current params are:");
    // Each received argument is printed in brackets, so leading or trailing spaces stay visible.
    for (int i = 0; i < args.length; i++) {
      System.out.println("Param[" + i + "] = [" + args[i] + "]");
    }
    System.exit(0);
  }

  // *************************************************************************
  private void waitUntilDestinationReady(boolean firstTime) {

    // Loops until the destination holds fewer than maxDestFiles entries. With firstTime true, the
    // first check runs without sleeping, and each later check sleeps checkDelay seconds first.
    // E.g. with maxDestFiles 200, 250 entries keeps it waiting and 199 lets the move start.
    boolean destinationDirectoryOK = false;
    while (!destinationDirectoryOK) {
      // wait a little before sending the next set of files
      if (!firstTime) {
        try {
          System.out.println("Sleeping for " + checkDelay + " seconds");
          Thread.sleep(checkDelay * 1000);
        } catch (InterruptedException e) {
        }
      }
      firstTime = false;
      // check the content of the destination directory
      String[] filesInDestDirectory = getListOfFiles(destinationDirectory, null, null);
      if (filesInDestDirectory.length < maxDestFiles) {
        destinationDirectoryOK = true;
        System.out.println("Destination directory contains only [" + filesInDestDirectory.length
            + "] files ==> starting a new files move");
      } else {
        System.out.println("Destination directory contains [" + filesInDestDirectory.length
            + "] files ==> too early for a new move");
      }
    }

  }

  // *************************************************************************
  private List<File> getDirectoryTree(String directory) {

    // create batch for recursive directory tree
    File batch = new File("dirTree.bat");
    // dirTree.bat runs DIR /AD /B on its first argument, writing the bare names of that
    // directory's subdirectories to the shared temp file.
    try {
      FileWriter fw = new FileWriter(batch);
      fw.write("DIR /AD /B %1 > " + fileNameTempfile);
      fw.close();
    } catch (Exception e) {
      System.out.println("Warning: Impossible to create the dirTree.bat : " + e);
    }
    // Without the batch no tree can be listed, so the process ends with status 1.
    if (!batch.exists() || batch.length() <= 0) {
      System.err.println("Impossible to get the tree of directories to treat because dirTree.bat doesn't exist.");
      System.exit(1);
    }

    ArrayList<File> list = new ArrayList<File>();

    // start always with the source directory
    list.add(new File(directory));

    // On failure only a message is printed, and the partial list, which holds at least the source
    // itself, is returned.
    if (!completeDirectoryTree(directory, list, 0)) {
      System.err.println("Error in getting directory tree: exiting");
   }

    // delete tmp file
    File f = new File("./" + fileNameTempfile);
    // The temp file is removed once the whole tree is built; each recursive call overwrites it.
    f.delete();

    return list;
  }

  // *************************************************************************
  private boolean completeDirectoryTree(String directory, List<File> list, int level) {

    // Depth-first: all child names are read from the temp file before any recursion, so a child's
    // own listing can overwrite the file. The result is in pre-order, e.g. A, A\x, A\x\y, A\z.
    ArrayList<String> content = new ArrayList<String>();

    // execute batch
    try {
      Process p;
      // The path is quoted so a name with spaces reaches the batch as one argument; waitFor lets
      // the batch finish writing the temp file before it is read.
      p = Runtime.getRuntime().exec("dirTree.bat \"" + directory + "\"");
      p.waitFor();

      // read the sub-directory names written by the batch into the temp file
      BufferedReader br = null;
      br = new BufferedReader(new FileReader("./" + fileNameTempfile));
      String entry = "";
      while (br.ready()) {
        entry = br.readLine();
        content.add(entry);
      }
      br.close();

    } catch (Throwable e) {
      System.err.println("Impossible to get the directory tree:" + e);
      return false;
    }

    for (String dir : content) {
      File f = new File(directory, dir);
      list.add(f);
      // A failed listing of a subdirectory is ignored: that child stays in the list, its own
      // subtree is left out, and its siblings are still scanned.
      if (!completeDirectoryTree(f.toString(), list, level + 1)) {
      }
    }
    // Progress is printed only for the top six levels, after each subtree is finished.
    if (level < 6)
      System.out.println("Creating list of directories: " + directory);
    return true;
  }

  // *************************************************************************
  private String[] getListOfFiles(String directory, String sortCriterionForThisList, final String sourceFilter) {
     // Unsorted listings come from File.list with the filter applied to names; sorted ones run
     // dirCommand.bat and read the temp file. Any exception ends the process with status 1.
     try {
      if (sortCriterionForThisList == null) {
        File f = new File(directory);
        String result[] = null;
        if (sourceFilter == null)
          result = f.list();
        else
          result = f.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
              return StringUtilities.matchWildcardString(sourceFilter, name);
            }
          });
        return result;
      }

      File batch = new File("dirCommand.bat");
      // The batch is written by makeBatchFile, so a sorted listing works only after that has run.
      if (!batch.exists() || batch.length() <= 0) {
        System.err.println("Impossible to get the list of files to move because dirCommand.bat doesn't exist.");
        System.exit(1);
      }

      // execute batch
      String source = directory;
      // For DIR the filter becomes part of the path; e.g. C:\temp with CR* gives C:\temp\CR*.
      if(sourceFilter != null)
      	source +=  File.separator + sourceFilter;
      // The sort code follows /O; e.g. sort D gives dirCommand.bat "C:\temp\CR*" /OD, which orders
      // by date, oldest first, and -D gives /O-D for the reverse.
      String processCommand = "dirCommand.bat \"" + source + "\""
      		+ (sortCriterionForThisList != null ? " /O" + sortCriterionForThisList : "");
      if (debug)
        System.out.println("List files: command = [" + processCommand + "]");
      Process p;
      p = Runtime.getRuntime().exec(processCommand);
      p.waitFor();

      BufferedReader br = null;
      Vector content  = new Vector();

      br = new BufferedReader(new FileReader("./" + fileNameTempfile));
      while (br.ready()) {
        content.addElement(br.readLine());
      }
      if (debug) {
        System.out.println("List files result: " + content.size() + " elements");
        for (int i = 0; i < Math.min(content.size(), 5); i++)
          System.out.println("    " + content.get(i));
        if (content.size() > 5)
          System.out.println("    ...");
      }
      br.close();

      // delete tmp file
      File f = new File("./" + fileNameTempfile);
      f.delete();

      // The lines are bare names from DIR /B, relative to the listed directory, which moveFiles
      // joins back onto origDirectory.
      return VectorUtilities.toStringArray(content);

    } catch (java.lang.Throwable t) {
      System.out.println("ERROR: impossible to get the content of directory [" + directory + "]: " + t.toString());
      System.exit(1);
    }

    return null;
  }

  // *************************************************************************
  private boolean checkDirectoryOrFileExists(String directory) {
    return checkDirectoryOrFileExists(new File(directory));
  }

  // *************************************************************************
  private boolean checkDirectoryOrFileExists(File file) {

    try {
      // Returns true for any existing path, whether file or directory; callers exit on false.
      if (file.exists()) {
        return true;
      }
      System.out.println("ERROR: directory or file [" + file + "] doesn't exist");
      return false;
    } catch (java.lang.Throwable t) {
      System.out.println("ERROR: impossible to check directory or file [" + file + "]: " + t.toString());
    }
    return false;
  }

  // *************************************************************************
  private int getInteger(String s, String description) {

    // Integer.MAX_VALUE marks a parse error, so callers also treat an explicit 2147483647 as
    // invalid.
    int result = 0;
    try {
      result = Integer.parseInt(s);
      return result;
    } catch (java.lang.Throwable t) {
      System.out.println("ERROR: value of " + description + " [" + s + "] is not a correct integer: " + t.toString());
    }
    return Integer.MAX_VALUE;
  }

  // *************************************************************************
  private int moveFiles(String origDirectory, String[] listOrigin, int offset, String destDirectory,
      int nbFilesToMoveThisTime, ExtractMethod extractMethod) {

    // The message's count takes the smaller of the request and the whole list length, not the
    // entries left after offset.
    System.out.println("Start moving " + Math.min(nbFilesToMoveThisTime, listOrigin.length) + " files from [" + origDirectory
      + "] (offset = " + offset + ", list length = " + listOrigin.length + ") to destination directory [" + destDirectory
      + ((directoryElse == null || directoryElse.isEmpty()) ? "" : " or " + directoryElse) + "]");

    // Handles entries from offset to end-1, with end capped by the list length; e.g. offset 900,
    // 600 requested and 1200 entries gives end 1200, so 300 entries.
    int end = Math.min(offset + nbFilesToMoveThisTime, listOrigin.length);
    // Progress is printed about every fortieth of the slice: 600 entries give a message every 15,
    // and slices under 80 entries print on each one.
    int modulo = (end - offset) / 40;
    if (modulo < 1)
      modulo = 1;
    int nbFilesMoved = 0;
    for (int i = offset; i < end; i++) {
      File fileFrom = new File(origDirectory, listOrigin[i]);
      if (debug)
        System.out.println("Checking [" + fileFrom + "]");
      // Subdirectories in the listing are skipped but still count toward the returned number.
      if (fileFrom.isDirectory()) {
        if (debug)
          System.out.println("[" + fileFrom + "] is a directory ==> skipping");
      }
      else {
        // files meeting the condition go to the destination, the others to the 'else' directory
        if (FileMeetsCondition(fileFrom)) {
          
          // Called with waitTimeForSourceMoveable, in milliseconds, as its time limit before the
          // move starts.
          FileUtilities.waitOrCheckForFileToBeMovable(fileFrom.toString(), waitTimeForSourceMoveable, debug);
          
          if (debug)
            System.out.println("Ready to move [" + fileFrom + "]");
          boolean ok = true;
          if (extractMethod == ExtractMethod.MOVE) {
            // The destination name may get a numeric suffix from createDestFileName when
            // overwriting is off.
            File destFile = createDestFileName(new File(destDirectory, listOrigin[i]));
            long originalFileSize = fileFrom.length();
            ok = FileUtilities.moveFile(fileFrom, destFile);
            // The size is read before the move and compared with the destination afterwards; any
            // difference ends the process with status 1.
            if (destFile.length() != originalFileSize) {
              System.out.println(
                "Source file [" + fileFrom + "] has a different length than the destination file [" + destFile + "]: "
                  + originalFileSize + " --> " + destFile.length());
              System.exit(1);
            }
          } else if (extractMethod.equals(ExtractMethod.GZIP))
            ok = ungzipAndMove(fileFrom.toString(), destDirectory);
          else if (extractMethod.equals(ExtractMethod.ZIP))
            ok = unzipAndMove(fileFrom.toString(), destDirectory);
          // A failed move to the destination is only reported: the loop goes on and nbFilesMoved
          // is not increased.
          if (!ok) {
            System.out.println("ERROR: impossible to move file [" + origDirectory + File.separator + listOrigin[i] + " to ["
                + destDirectory + File.separator + listOrigin[i] + "]. Aborting");
          } else {
            if (debug)
              System.out.println("File [" + fileFrom + "] correctly moved (nb moved = " + (nbFilesMoved + 1) + ")");
            nbFilesMoved++;
          }
        } else {
          // Rejected files go to directoryElse under their own name, without passing through
          // createDestFileName.
          if (!FileUtilities.moveFile(fileFrom, new File(directoryElse, listOrigin[i]))) {
            System.out.println("ERROR: impossible to move file [" + origDirectory + File.separator + listOrigin[i] + " to ["
                + directoryElse + File.separator + listOrigin[i] + "]. Aborting");
            // Unlike a failed destination move, a failed else move stops the slice and returns -1.
            return -1;
          }
        }
        // Progress lines count from 1 within the slice and are printed at relative positions 0,
        // modulo, 2*modulo and so on.
        if ((i - offset) % modulo == 0) {
           System.out.println("... " + (i - offset + 1) + " files moved");
         }
      }
    }
    System.out.println(nbFilesMoved + " files correctly moved");
    // Returns the slice length, not nbFilesMoved, so the caller advances past every entry
    // examined.
    return end - offset;
  }

  // *************************************************************************
  private File createDestFileName(File file) {

    // When overwriting is off and the name is taken, tries name.0, name.1 and so on up to
    // name.99999 and returns the first free one; e.g. if a.txt and a.txt.0 exist, it gives
    // a.txt.1. If all are taken, the original name is returned.
    if (!overwriteDestination && file.exists()) {
      for (int i = 0; i < 100000; i++) {
        if (debug)
          System.out.println("createDestFileName(" + i + ") unique for [" + file + "]");
        File f = new File(file.getParent(), file.getName() + "." + i);
        if (!f.exists()) {
          if (debug)
            System.out.println("createDestFileName: unique dest file name = [" + f + "]");
          return f;
        }
      }
      if (debug)
        System.out.println("createDestFileName: no unique file name found for [" + file + "]");
    } else
      return file;
    // no solution
    return file;
  }

  // *************************************************************************
  private boolean ungzipAndMove(String source, String destDirectory) {

    try {
      // The part after the last dot of the joined path is cut, e.g. dest\scan.dcm.gz becomes
      // dest\scan.dcm.
      String destFileName = destDirectory + File.separator + new File(source).getName();
      // remove the '.gz' or the '.gzip' extension
      if (destFileName.lastIndexOf(".") != -1)
        destFileName = destFileName.substring(0, destFileName.lastIndexOf("."));
      if (debug)
        System.out.println("ungzipAndMove(" + source + ") to [" + destFileName + "]");
      // create a unique dest file name, if required
      destFileName = createDestFileName(new File(destFileName)).toString();
      File f = new File(source);
      // A missing or empty source returns true, so it counts as moved, and it is not deleted.
      if (!f.exists() || f.length() == 0) {
        System.err.println("Skipping file [" + f + "]: impossible to unGzip an empty file");
        return true;
      }
      if (debug)
        System.out.println("ungzipAndMove: before ungzip");
      FileUtilities.ungzipFile(source, destFileName, true);
      if (debug)
        System.out.println("ungzipAndMove: after ungzip");
      // The source is deleted only after ungzipping returns without an exception; if deleting
      // fails, false is returned and the caller reports an error although the output exists.
      if (f.delete()) {
        if (debug)
          System.out.println("ungzipAndMove: Original file correctly deleted ==> OK");
        return true;
      }
      if (debug)
        System.out.println("ungzipAndMove: unzip successful but impossible to delete the original file ==> KO");
      return false;
    } catch (Exception e) {
      System.err.println("ProgressiveFileMove.ungzipAndMove(" + source + "): " + e);
    }
    return false;
  }

  // *************************************************************************
  private boolean unzipAndMove(String source, String dest) {

    try {
      // Unzip writes the archive content into dest; the archive is deleted only when unZip reports
      // success, and a failed delete returns false. Empty or missing sources count as moved, as in
      // ungzipAndMove.
      Unzip unzip = new Unzip();
      File f = new File(source);
      if (!f.exists() || f.length() == 0) {
        System.err.println("Skipping file [" + f + "]: impossible to unZip an empty file");
        return true;
      }
      if(!unzip.unZip(source, dest))
        return false;

      if (!f.delete()) {
        System.err.println("ProgressiveFileMove.unzipAndMove: impossible to delete [" + source + "]");
        return false;
      }
      return true;
    } catch (Exception e) {
      System.err.println("ProgressiveFileMove.unzipAndMove(" + source + "): " + e);
    }
    return false;
  }

  // *************************************************************************
  private boolean FileMeetsCondition(File fileToCheck) {

    // Without a condition file every file meets the condition, so the else directory is not used.
    if (fileCondition == null)
      return true;

    boolean result = fileCondition.checkFile(fileToCheck);
    if (debug) System.out.println("FileMeetsCondition[" + fileToCheck + "]: " + result);
    return result;
  }

  // *************************************************************************
  private void makeBatchFile() {

    try {
      // dirCommand.bat runs DIR with its first argument as the path pattern and its second as the
      // sort option; /B gives bare names, and the output is redirected into the temp file. If the
      // file cannot be written, the process ends with status 1.
      BufferedWriter bw = new BufferedWriter(new FileWriter("./dirCommand.bat"));
      bw.write("DIR %1 %2 /B > " + fileNameTempfile);
      bw.close();
    } catch (Throwable t) {
      System.out
          .println("ERROR: impossible to create the 'dirCommand.bat' batch in the current directory. Aborting.");
      System.exit(1);
    }

  }

  // *********************************************************
  public static void main(String args[]) {

    ProgressiveFileMove pfm = new ProgressiveFileMove();

    int nbFilesSent = pfm.progressiveFileMove(args);

    // The exit status is the total returned by progressiveFileMove; with loop set, that call does
    // not return.
    System.exit(nbFilesSent);

  }
}
