package lorratec.upgrade;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileUtilitiesCommon;
import lorratec.util.StringUtilities;
import lorratec.util.thisLorratecApplicationCommon;

public class PerformUpgrade {
    private String entity =null;

    /**
     * Changes one configuration key in every file matching the instruction's path, which may hold
     * wildcards. Missing keys are inserted unless the instruction says insert=no. Any failure
     * while writing aborts the remaining files and is rethrown with the key and the file list.
     */
    void cfgChgVal(String instruction, String destDir) throws Exception{
        Vector<Integer> positionInString = new Vector();
        String filePathName=extractFilePath(instruction, positionInString);
        if (filePathName==null)
            throw new IllegalArgumentException("PU.executeUpgradeInstructions cfgChgVal: instruction ["+instruction+"] is not valid");

        String dir= expandPath(destDir, filePathName);
        List<File> files=getMatchingDestinationFiles(dir);
        // insertIfNotFound=true par défaut
        boolean insertIfNotFound=true;
        int pos=instruction.indexOf("insert=");
        if (pos==-1)
            pos=instruction.indexOf("insert =");
        // The "insert=" option counts only when it appears before the second delimiter recorded by
        // extractFilePath, so the same text inside the value part is ignored. When neither
        // spelling is found pos is -1, which also passes this test, and pos+6 then reads index 5
        // of the instruction.
        if (pos < positionInString.elementAt(1).intValue()){
            //la place du = doit être +6ou 7 e.g. insert=
            int posOfEqual=instruction.charAt(pos+6)=='='?pos+6:
                instruction.charAt(pos+7)=='='?pos+7:-1;
            // The two characters after '=', or after '=' plus one more character, must be "no" to
            // disable insertion. For "insert=no" that is the slice just past '=', and for "insert
            // = no" it is the slice starting one character later.
            if (posOfEqual!=-1 && (instruction.substring(posOfEqual+1, posOfEqual+3).equals("no")
                    ||instruction.substring(posOfEqual+2, posOfEqual+4).equals("no")))
                insertIfNotFound=false;
        }
        Vector<Integer> positionInString2 = new Vector();
        String cfgLineToModify=null;
        try{
            // The key to change follows the file path. The substring skips the two characters
            // after the second recorded position, and positionInString2 then receives that key's
            // own delimiter positions, relative to the substring.
            cfgLineToModify=extractFilePath(instruction.substring(positionInString
                    .elementAt(1).intValue()+2), positionInString2);
        }catch(IndexOutOfBoundsException iobe){
            throw new IllegalArgumentException("PU.executeUpgradeInstructions cfgChgVal : instruction ["+instruction+"] is not valid");
        }
        if (cfgLineToModify==null)
            throw new IllegalArgumentException("PU.executeUpgradeInstructions cfgChgVal : instruction ["+instruction+"] is not valid");
        String newValue=null;
        try{
            // The offset adds the two relative positions plus four characters to reach the start
            // of the value. For example, if the path ends at 20 and the key's second delimiter
            // sits at 10 within its substring, the value is read from index 34.
            newValue=extractFilePath(instruction.substring(positionInString
                    .elementAt(1).intValue()+positionInString2.elementAt(1).intValue()+4),null);
            if(newValue!=null){
                newValue=expandPath(newValue);
            }
        }catch(IndexOutOfBoundsException iobe){
            throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["+instruction+"] is not valid");
        }
        if (newValue==null){
            throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["+instruction+"] is not valid");
        }
        //the instruction is ok
        try{
            // The files are processed in listing order. A failure stops at the current file, so
            // files that were already handled keep their change.
            for(int i=0;i<files.size();i++) {
                changeCfgLineValue(files.get(i),cfgLineToModify,newValue,insertIfNotFound);
            }
        }catch (Exception e){
            throw new Exception("PU.executeUpgradeInstruction cfgChgVal : impossible to apply instruction [" +
                    cfgLineToModify+"] on [" + files+ "] : "+ e.toString());
        }
    }
    /**
     * Deletes the directories matching the path given in the instruction.
     *
     * @param instruction  upgrade line file as internal constant string
     * @param baseDir   base directory path used to expand the path of the instruction
     * @exception Exception
     * @see FileUtilitiesCommon
     */
    void dirDel(String instruction, String baseDir) throws Exception{

        String filePathName=extractFilePath(instruction, null);
        if (filePathName==null)
            throw new IllegalArgumentException("PU.dirDel: : instruction ["+instruction+"] is not valid");

        String dir= expandPath(baseDir, filePathName);

        List<File> matchingDestinationDirs=getMatchingDestinationFiles(dir);
        // Entries that are absent or are plain files are logged and skipped. Only a failed
        // deletion aborts the loop.
        for (File candidate: matchingDestinationDirs)
            if(candidate.exists() && candidate.isDirectory()){
                try{
                    logUpgrade("PU.dirDel: deleting dir ["+candidate+"]",true,true);
                    FileUtilitiesCommon.deleteDir(candidate.toString(),true,false);
                }catch (Exception e){
                    throw new Exception("PU.dirDel: : impossible to delete ["+candidate+"] : "+ e.toString());
                }
            }else{
                logUpgradeError("PU.dirDel : ["+candidate+"] is not a directory",true,true);
            }
    }

    /**
     * Walks up from the working directory to the nearest enclosing ".app" folder and runs touch on
     * it, so the system notices the updated bundle. Every failure is logged and never thrown.
     */
    void touchAppBundle() {
        File macOSTMRHEAppFolder = null;
        try {
            String shellExecute = "touch";
            logUpgrade("PU.touchAppBundle: Upgrade of an OSX installation, notifying the Operating System of the UPDATE",true,true);
            File cwdFolder=new File(System.getProperty("user.dir"));
            macOSTMRHEAppFolder=cwdFolder;
            // The loop stops at the filesystem root. If no ".app" folder exists, the root's name
            // is tested below and the bundle is reported as not found.
            while (macOSTMRHEAppFolder.getParent()!=null) {
                if (macOSTMRHEAppFolder.getName().endsWith(".app")) {
                    break;
                }
                macOSTMRHEAppFolder=macOSTMRHEAppFolder.getParentFile();
            }
            if(macOSTMRHEAppFolder.getName().endsWith(".app")) {
                String[] shellExecuteFinal = prepareShellExecute(shellExecute, macOSTMRHEAppFolder.getCanonicalPath());
                if (shellExecuteFinal!=null) {
                    // diagnostic
                    logUpgradeDebug(
                            detailShellExecuteFinal(shellExecuteFinal),false,true);
                    try {
                        Process p = Runtime.getRuntime().exec(shellExecuteFinal);
                        // The exit status is not checked, so a touch that runs but fails is still
                        // logged as updated.
                        p.waitFor();
                        logUpgrade("PU.touchAppBundle: app timestamp ["+macOSTMRHEAppFolder.getAbsolutePath()+"]" +
                                " updated",true,true);
                    } catch(InterruptedException | IOException e) {
                        logUpgradeError("PU.touchAppBundle: app timestamp ["+macOSTMRHEAppFolder.getAbsolutePath()+"]" +
                                " updated failed",e,true,true);
                        logUpgradeDebug("PU.touchAppBundle: shell cmd ["+shellExecute+"] with complementary arg ["+
                                macOSTMRHEAppFolder.getCanonicalPath()+"] failed",e,true,true);
                    }
                } else {
                    logUpgradeError("PU.chmodProcessing: app timestamp ["+macOSTMRHEAppFolder.getAbsolutePath()+"]" +
                            "  updated failed",true,true);
                }
            } else {
                logUpgradeError("PU.touchAppBundle: failed to find Mac OSX '" + ".app' folder", true, true);
            }
        } catch (Exception e) {
            logUpgradeError("PU.touchAppBundle: can't touch Mac OSX app bundle", e,  true, true);
        }
    }

    /**
     * Sets mode 775 on the launchers, on the bundled JRE bin, MacOS and jspawnhelper files, and on
     * every entry in the entity tools folder. One failed file is only logged, while an exception
     * in a later step skips the remaining steps.
     */
    void chmod() {
        File macOSTMRHEAppFolder = null;
        String shellExecute = "chmod 775";
        try {
            logUpgrade("PU.chmod: Upgrade of a MaxOS installation, setting the expected 'x bit' (execute) on the required files binaries",true,true);
            File cwdFolder=new File(System.getProperty("user.dir"));
            macOSTMRHEAppFolder=cwdFolder;
            // Search for Mac 'XXX.app'
            while (macOSTMRHEAppFolder.getParent()!=null) {
                if (macOSTMRHEAppFolder.getName().endsWith(".app")) {
                    break;
                }
                macOSTMRHEAppFolder=macOSTMRHEAppFolder.getParentFile();
            }
            if(!macOSTMRHEAppFolder.getName().endsWith(".app")) {
                logUpgradeError("PU.chmod: failed to find Mac OSX '.app' folder", true, true);
                return;
            }
            String chmodPurpose = "required files in Application's MacOS folder";
            logUpgrade("PU.chmod: "+chmodPurpose,false,true);
            String macOSTMRHEAppFolderHierarchyMacOS = "Contents" + File.separator + "MacOS";
            File macOSTMRHEAppFolderMacOS = new File(macOSTMRHEAppFolder.getCanonicalFile() + File.separator + macOSTMRHEAppFolderHierarchyMacOS);
            String[] filenamesToChmod = {"Prelude", "JavaAppLauncher"};
            for(String filenameToChmod: filenamesToChmod) {
                File fileToChmod = new File(macOSTMRHEAppFolderMacOS,filenameToChmod);
                chmodProcessing(fileToChmod,chmodPurpose);
            }
            chmodPurpose = "required files in Application's Plugin JRE(s) bin folder(s)";
            logUpgrade("PU.chmod: "+chmodPurpose,true,true);
            String macOSFolderHierarchyPlugin = "Contents" + File.separator + "Plugins";
            File macOSTMRHEAppFolderPlugin = new File(macOSTMRHEAppFolder.getCanonicalFile() + File.separator + macOSFolderHierarchyPlugin);
            ArrayList<File> macOSJREBinFoldersToChmod = getMacOSXJREBinFoldersToChmod(macOSTMRHEAppFolderPlugin);
            if(macOSJREBinFoldersToChmod !=null) {
                for(File macOSJREFolderToChmod: macOSJREBinFoldersToChmod) {
                    // listFiles returns null for a path that cannot be listed. The resulting
                    // exception is caught by the outer handler and ends the whole chmod pass.
                    File[] filesToChmod = macOSJREFolderToChmod.listFiles();
                    for(File fileToChmod : filesToChmod) {
                        // full files to chmod 775
                        chmodProcessing(fileToChmod,chmodPurpose);
                    }
                }
            } else {
                logUpgradeError("PU.chmod: " + chmodPurpose + " failed, folder(s) not found", true, true);
            }
            chmodPurpose = "required files in Application's Plugin JRE(s) lib folder(s)";
            logUpgrade("PU.chmod: "+chmodPurpose,true,true);
            ArrayList<File> macOSJRELibFoldersToChmod = getMacOSXJRELibFoldersToChmod(macOSTMRHEAppFolderPlugin);
            // /jre/lib/ notable libs filenames
            String[] filenamesLibsToChmod = {"jspawnhelper"};
            if(macOSJRELibFoldersToChmod !=null) {
                for(File macOSJREFolderToChmod: macOSJRELibFoldersToChmod) {
                    for(String filenameToChmod : filenamesLibsToChmod) {
                        File fileToChmod = new File(macOSJREFolderToChmod,filenameToChmod);
                        chmodProcessing(fileToChmod,chmodPurpose);
                    }
                }
            } else {
                logUpgradeError("PU.chmod: " + chmodPurpose + " failed, folder(s) not found", true, true);
            }
            chmodPurpose = "required files in entity tools folder";
            logUpgrade("PU.chmod: "+chmodPurpose,true,true);
            String macOSTMRHEAppFolderHierarchyTools = "Contents" + File.separator + "Resources"
                    + File.separator + "entity" + File.separator + "tmrhe" + File.separator + "tools";
            File macOSTMRHEAppFolderTools = new File(macOSTMRHEAppFolder.getCanonicalFile() + File.separator + macOSTMRHEAppFolderHierarchyTools);
            // If the tools folder is missing, listFiles returns null and the loop throws, which is
            // logged as a general chmod failure.
            File[] filesToChmod = macOSTMRHEAppFolderTools.listFiles();
            for(File fileToChmod : filesToChmod) {
                chmodProcessing(fileToChmod,chmodPurpose);
            }
        } catch (Exception e) {
            logUpgradeError("PU.chmod: failed ", e,  true, true);
        }
    }

    /**
     * Collects, for each directory under Plugins, both its Contents/Home/jre/bin and its
     * Contents/MacOS folder when they exist. The method returns null rather than an empty list
     * when none is found.
     */
    ArrayList<File> getMacOSXJREBinFoldersToChmod(File macOSTMRHEAppFolderPlugin) throws IOException {
        if(macOSTMRHEAppFolderPlugin == null) {
            return null;
        }
        ArrayList<File> macOSJREFoldersToChmod = new ArrayList<File>();
        String macOSJREFolderHierarchyBIN = "Contents" + File.separator + "Home" + File.separator + "jre" + File.separator + "bin";
        String macOSJREFolderHierarchyBINMacOS = "Contents" + File.separator + "MacOS";
        for(File f: macOSTMRHEAppFolderPlugin.listFiles()) {
            if(f.isDirectory()) {
                File jreFolderBIN = new File(f.getCanonicalFile() + File.separator + macOSJREFolderHierarchyBIN);
                if(jreFolderBIN.exists()) {
                    macOSJREFoldersToChmod.add(jreFolderBIN);
                }
                File jreFolderBINMacOS = new File(f.getCanonicalFile() + File.separator + macOSJREFolderHierarchyBINMacOS);
                if(jreFolderBINMacOS.exists()) {
                    macOSJREFoldersToChmod.add(jreFolderBINMacOS);
                }
            }
        }
        if (macOSJREFoldersToChmod.size()>0) {
            return macOSJREFoldersToChmod;
        } else {
            return null;
        }
    }

    /**
     * Same contract as the bin lookup, returning null when no plugin contains a
     * Contents/Home/jre/lib folder.
     */
    ArrayList<File> getMacOSXJRELibFoldersToChmod(File macOSTMRHEAppFolderPlugin) throws IOException {
        if(macOSTMRHEAppFolderPlugin == null) {
            return null;
        }
        ArrayList<File> macOSJREFoldersToChmod = new ArrayList<File>();
        String macOSJREFolderHierarchyLIB = "Contents" + File.separator + "Home" + File.separator + "jre" + File.separator + "lib";
        for(File f: macOSTMRHEAppFolderPlugin.listFiles()) {
            if(f.isDirectory()) {
                File jreFolderLIB = new File(f.getCanonicalFile() + File.separator + macOSJREFolderHierarchyLIB);
                if(jreFolderLIB.exists()) {
                    macOSJREFoldersToChmod.add(jreFolderLIB);
                }
            }
        }
        if (macOSJREFoldersToChmod.size()>0) {
            return macOSJREFoldersToChmod;
        } else {
            return null;
        }
    }

    /**
     * Missing files are logged as errors, not thrown. A null argument reaches the else branch and
     * throws NullPointerException when the message is built.
     */
    void chmodProcessing(File fileToChmod,String chmodPurpose) throws IOException {
        String shellExecute = "chmod 775";
        if(fileToChmod != null && fileToChmod.exists()) {
            String[] shellExecuteFinal = prepareShellExecute(shellExecute, fileToChmod.getCanonicalPath());
            if (shellExecuteFinal!=null) {
                // diagnostic
                logUpgradeDebug(
                        detailShellExecuteFinal(shellExecuteFinal),false,true);
                try {
                    Process p = Runtime.getRuntime().exec(shellExecuteFinal);
                    p.waitFor();
                    logUpgrade("PU.chmodProcessing: "+chmodPurpose+", OK with ["+shellExecute +"] on [" +
                            fileToChmod.getCanonicalPath()+"]",false,true);
                } catch(InterruptedException | IOException e) {
                    logUpgradeError("PU.chmodProcessing: "+chmodPurpose+", KO ["+fileToChmod.getCanonicalPath() +"]",
                            e,true,true);
                    logUpgradeDebug("PU.chmodProcessing: "+chmodPurpose+", shell cmd ["+shellExecute+"] with complementary arg ["+
                            fileToChmod.getCanonicalPath()+"] failed",e,true,true);
                }
            } else {
                logUpgradeError("PU.chmodProcessing: "+chmodPurpose+", shell cmd ["+shellExecute+"] with complementary arg ["+
                        fileToChmod.getCanonicalPath()+"] failed",true,true);
            }
        } else {
            logUpgradeError("PU.chmodProcessing: "+chmodPurpose+", KO ["+fileToChmod.getCanonicalPath() +"] incorrect file",
                    true,true);
        }
    }

    /**
     * Splits the command on spaces and appends the file name as a single argument, so a path with
     * spaces is not split again. For example, "chmod 775" with "/a b" gives [chmod, 775, /a b].
     * The result is null when the command has no tokens.
     */
    private String[] prepareShellExecute(String shellExecute, String filename) {
        StringTokenizer st = new StringTokenizer(shellExecute," ");
        ArrayList<String> shellExecuteFinal = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            shellExecuteFinal.add(st.nextToken());
        }
        if (shellExecuteFinal.size() > 0) {
            if (filename != null) {
                shellExecuteFinal.add(filename);
            }
            return shellExecuteFinal.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Expects at least one element, which is the command. The arguments after it are joined with
     * ", " for the log.
     */
    private String detailShellExecuteFinal(String[] shellExecuteFinal) {
        StringBuffer argsSB = new StringBuffer();
        String shellCmd = shellExecuteFinal[0];
        String delimiter = "";
        for (int i = 1;i < shellExecuteFinal.length; i++) {
            argsSB.append(delimiter);
            argsSB.append(shellExecuteFinal[i]);
            delimiter = ", ";
        }
        return "Launching ["+shellCmd+"] with arg(s) ["+argsSB.toString()+"]";
    }

    /**
     * Moves one property line, found by name, from the source configuration file to the
     * destination file. The destination and its parent folders are created empty if they are
     * absent. When the name is not found, neither file changes. All errors are logged and
     * rethrown.
     */
    void performConfigMoveCommand (String instruction, String destDir) throws Exception {
        try {
            String sourcePath = extractFilePath(instruction, null);
            if(sourcePath == null) {
                logUpgradeError("PU.performConfigMoveCommand: instruction ["+instruction+"] is not valid. Impossible to extract source file name"
                        ,true,true);
            }
            String destPath = null;
            try {
                // The destination is read from two characters past the first occurrence of the
                // source path. If that path text also appears earlier in the instruction, the
                // wrong position is used.
                destPath = extractFilePath(instruction.substring((instruction.indexOf(sourcePath)+sourcePath.length())+2)
                        ,null);
            } catch(IndexOutOfBoundsException iobe){
                destPath = null;
                logUpgradeError("PU.performConfigMoveCommand: instruction ["+instruction+"] is not valid. Impossible to extract destination file name"
                        ,true,true);
            }
            if(sourcePath == null || destPath == null) {
                throw new IllegalArgumentException("PU.performConfigMoveCommand: source and destination files must be defined ("+instruction+")");
            }
            String variableName = null;
            try {
                variableName = extractFilePath(instruction.substring((instruction.indexOf(destPath)+destPath.length())+2)
                        ,null);
            } catch(IndexOutOfBoundsException iobe){
                destPath = null;
                logUpgradeError("PU.performConfigMoveCommand: instruction ["+instruction+"] is not valid. Impossible to extract variable name"
                        ,true,true);
            }
            logUpgrade ("PU.performConfigMoveCommand: source path = ["+sourcePath+"], expanded = ["+expandPath(destDir, sourcePath)+"]"
                    ,false,true);
            File sourceFile = new File(expandPath(destDir, sourcePath));
            logUpgrade ("PU.performConfigMoveCommand: source file canonical = ["+sourceFile.getCanonicalPath()+"]",
                    false,true);
            if(!sourceFile.exists()) {
                throw new IllegalArgumentException("PU.performConfigMoveCommand: source file ["+sourceFile+"] doesn't "+
                        "exist ("+instruction+")");
            }
            File destFile = new File(expandPath(destDir, destPath));
            if (!destFile.exists()) {
                if (!new File(destFile.getParent()).exists()) {
                    destFile.getParentFile().mkdirs();
                }
                FileUtilitiesCommon.createEmptyFile(destFile);
            }
            ConfigurationFileCommon.IConfigurationFileListener.Property propertyToMove = null;
            Vector<ConfigurationFileCommon.IConfigurationFileListener.Property> sourceConfig = readConfigFile(sourceFile);
            for(int i=0;i < sourceConfig.size();i++) {
                ConfigurationFileCommon.IConfigurationFileListener.Property prop = sourceConfig.elementAt(i);
                if(prop.getName().equals(variableName)) {
                    propertyToMove = prop;
                    break;
                }
            }
            if(propertyToMove != null) {
                // The line is inserted into the destination before it is deleted from the source,
                // so a failure in between leaves the line in both files rather than in neither.
                insertCfgLine(destFile,propertyToMove.getLine(),false);
                deleteCfgLine(sourceFile,variableName);
            }
        } catch (Exception | Error t) {
            logUpgradeError("PU.performConfigMoveCommand: unable to perform Move Command",t,true,true);
            throw t;
        }
    }
    /**
     *
     * @param file path whose name may contain wildcards
     * @return the available files matching the wildcard expression contained in file parameter
     */
    private List<File> getMatchingDestinationFiles(String file) {
        return getMatchingDestinationFiles(file, false);
    }

    /**
     * A path without '*' or '?' that is not a directory is returned as is, even if it does not
     * exist. Otherwise the last name component is matched in the parent folder.
     */
    private List<File> getMatchingDestinationFiles(String file, boolean recursively) {
        List<File> result = new ArrayList<File>();
        File f = new File(file);
        if (!file.contains("*") && !file.contains("?") && !f.isDirectory()) {
            result.add(new File(file));
            return result;
        }
        File directory = new File(f.getParent());
        final String nameWithWildcards = new File(file).getName();
        if (directory.exists() && directory.isDirectory()) {
            String[] list = directory.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // In recursive mode every subdirectory is accepted, so that the same name
                    // pattern can then be applied inside it.
                    if(recursively) {
                        File fileToAccept = new File(dir.getPath()+File.separator+name);
                        if(fileToAccept.isDirectory()) {
                            return true;
                        }
                    }
                    return StringUtilities.matchWildcardString(nameWithWildcards, name);
                }
            });
            for (String item : list) {
                File fileItem = new File(directory, item);
                if(fileItem.isDirectory() && recursively) {
                    // indeed, we have to match files inside directory against the same regex
                    result.addAll(getMatchingDestinationFiles(fileItem.getAbsolutePath()+File.separator+f.getName(),true));
                } else {
                    result.add(fileItem);
                }
            }
        }
        logUpgrade("PU.getMatchingDestinationFiles: wildcard conversion [" + file + "] ==> " + result,false,true);
        return result;
    }

    /**
     * Returns files/<entity>/<version>/ under the base path. If that is missing, it tries the last
     * backslash-separated part of localBasePath as the entity. It returns null when the fallback
     * is also missing, and returns the first candidate unchanged when localBasePath has no
     * backslash.
     */
    private String getOriginDirectory(String basicOriginDir,String targetUpgradeVersion) {
        String originDir = basicOriginDir + File.separator + "files" + File.separator +
                entity + File.separator + targetUpgradeVersion + File.separator ;
        if(!new File(originDir).exists()) {
            logUpgrade("PU.getOriginDirectory: impossible to find original directory ["+originDir+"]. Trying with localBasePath.",
                    true,true);
            String localBasePath = thisLorratecApplicationCommon.getProperties("localBasePath");
            int pos=thisLorratecApplicationCommon.getProperties("localBasePath").lastIndexOf("\\");
            if (pos >= 0 && pos < localBasePath.length()) {
                String entityBis = localBasePath.substring(pos+1);
                originDir = basicOriginDir + File.separator + "files" + File.separator +
                        entityBis + File.separator + targetUpgradeVersion + File.separator;
                if(!new File(originDir).exists()) {
                    logUpgradeError("PU.getOriginDirectory: impossible to find the second possibility for the original " +
                            "directory : ["+originDir+"] doesn't exist either",true,true);
                    originDir = null;
                }
            }
        }
        return originDir;
    }
}
