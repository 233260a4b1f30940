/*
 * Command-line scan that walks a fixed directory tree and prints every file whose header value at
 * tag (0028,0103) equals 1 and whose modality is CT. It prints one dot per entry as progress and
 * returns the matching paths in a Vector.
 */
package lorratec.om.image.layer;

import java.io.File;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomFileManager;

public final class FindFiles {

    private static String dirpath = "C:\\RTData";

    public static void main(String[] args) {
        Vector files = find(dirpath);
        System.out.print("\n");
        for (int i = 0; i < files.size(); i++) {
            System.out.println("Found: " + files.elementAt(i));
        }
    }

    private static Vector find(String dirpath) {
        // The property is set before any dicomFileManager is created in the scan.
        thisLorratecApplication.getProperties().setProperty("readOnlyFileSystem", "yes");
        Vector res = new Vector();
        try {
            int counter = 0;
            File dir = new File(dirpath);
            // list returns null when the path cannot be listed. The loop then throws a
            // NullPointerException, which the catch below reports before returning the matches
            // found so far.
            String[] files = dir.list();
            for (String file : files) {
                String path = dirpath + File.separator + file;

                // Starts a new progress line every 150 entries. The counter is local to each call,
                // so it restarts in every subdirectory.
                if (counter % 150 == 0) {
                    System.out.print("\n");
                }
                System.out.print(".");

                File curr = new File(path);
                if (curr.isDirectory() == false) {
                    dicomFileManager dfm = new dicomFileManager(path);
                    if (checkFile(dfm)) {
                        res.addElement(path);
                    }
                } else {
                    // A failure inside a subdirectory is caught by that nested call, so only that
                    // subtree's remaining entries are lost.
                    Vector tempres = find(dirpath + File.separator + file);
                    for (int j = 0; j < tempres.size(); j++) {
                        res.addElement(tempres.elementAt(j));
                    }
                }
                counter++;
            }
        } catch (Throwable e) {
            System.out.println("FindFiles.find : " + e.getMessage());
        }

        return res;
    }

    private static boolean checkFile(dicomFileManager dfm) {

        // 2621699 = tag (0028,0103)
        Object value = dfm.getDicomHeader().getTlvValue(2621699);
        // equals(1) compares against an Integer, so the same number stored as a Long or a String
        // is rejected.
        if (value == null || !value.equals(1)) {
            return false;
        }
        // 524384 = tag (0008,0060), modality
        Object mod = dfm.getDicomHeader().getTlvValue(524384);
        // A missing modality or any value other than CT rejects the file.
        if (mod != null && "CT".equals(mod.toString())) {
            return true;
        }

        return false;
    }
}
