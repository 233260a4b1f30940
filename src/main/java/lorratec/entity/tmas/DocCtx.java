/*
 * Base class for document contexts configured by a tab-separated spec file. loadFromFile reads the
 * file line by line and routes each line by its leading keyword to a setter that fills the
 * protected vectors and fields. Subclasses supply setReceiver, setForceName and isReadyToGo.
 * Later, setReceivers combines the toParseReceiver entries with a RoughInfo to append values to
 * receiver. The static helpers setMatchingHelper and putAFileInVector parse into whatever vector
 * the caller passes, so other code can reuse them.
 */
package lorratec.entity.tmas;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;
import lorratec.util.couple;
import lorratec.util.triple;

public abstract class DocCtx implements Ctx {

    /**
     * Each entry is a couple of a triple (position, length, type) and a vector of accepted values,
     * added by setMatchingHelper.
     */
    protected Vector matching = null;
    /**
     * Grows with each setReceivers call and is never cleared in this class.
     */
    protected Vector receiver = null;
    /**
     * Each entry is a Vector whose element 0 is the RoughInfo value type and element 1 the
     * converter name; setReceivers reads it and nothing here adds to it.
     */
    protected Vector toParseReceiver = null;
    /**
     * nameData, beforeName, afterName and postProcessingFile are parallel: setForceNameForImage
     * appends exactly one entry to each per accepted line, so one index matches across all four.
     */
    protected Vector nameData;
    protected Vector beforeName;
    protected Vector afterName;
    protected Vector postProcessingFile;
    protected String nameCheckExtension = null;
    protected String nameCheckExtensionToAdd = null;
    protected String extension = null;
    /**
     * -1 means that no NUMBER_OF_EM line has been parsed.
     */
    protected int numberOfEm = -1;
    protected String name;

    public DocCtx() {
        matching = new Vector();
        receiver = new Vector();
        toParseReceiver = new Vector();
        nameData = new Vector();
        beforeName = new Vector();
        afterName = new Vector();
        postProcessingFile = new Vector();
        name = "document";
    }

    /**
     * Lines with an unrecognised prefix are skipped, and the setters' results are ignored. The
     * result is false only if the file cannot be opened or closed; a read exception just ends the
     * loop, keeping whatever was already parsed.
     */
    public final boolean loadFromFile(String filename) {
        DataInputStream inFileSpec = null;
        String line;
        boolean done;

        try {
            inFileSpec = new DataInputStream(new BufferedInputStream(new SentinelFileInputStream(filename), 128));
            line = null;
            done = false;
        } catch (FileNotFoundException e) {
            System_Out_Display.addSaveError("Impossible to open " + thisLorratecApplication.getProperties("localCfgPath") + File.separator + "dicom.spec" + e.toString());
            return false;
        }
        while (!done) {
            try {
                line = inFileSpec.readLine();
                if (line != null) {
                    if (line.startsWith("MATCHING")) {
                        setMatching(line);
                    } else if (line.startsWith("RECEIVER")) {
                        setReceiver(line);
                    } else if (line.startsWith("FORCENAME")) {
                        setForceName(line);
                    } else if (line.startsWith("EXTENSION")) {
                        setExtension(line);
                    } else if (line.startsWith("NUMBER_OF_EM")) {
                        setNumberOfEm(line);
                    }
                } else {
                    done = true;
                }
            } catch (Exception e) {
                done = true;
            }
        }
        try {
            inFileSpec.close();
        } catch (Exception e) {
            System_Out_Display.addSaveError("Impossible to open " + thisLorratecApplication.getProperties("localCfgPath") + File.separator + "dicom.spec" + e.toString());
            return false;
        }
        return true;
    }

    public boolean setMatching(String name) {
        return setMatchingHelper(name, this.matching);
    }

    /**
     * Expected lines: "MATCHING\tEQUALS\tpos\tlen\ttype\tvalue" adds a one-value list, and
     * "MATCHING\tISIN\tpos\tlen\ttype\tfile" adds the lines of that file. Missing tokens throw
     * inside the try and give false. An unknown type is logged but still returns true, as does an
     * ISIN file that cannot be read, which adds nothing.
     */
    public static boolean setMatchingHelper(String name, Vector matching) {
        StringTokenizer st = new StringTokenizer(name, "\t");

        // This first nextToken is outside the try, so an empty string throws
        // NoSuchElementException to the caller instead of returning false.
        if (st.nextToken().trim().compareTo("MATCHING") != 0) {
            System_Out_Display.addSaveError("CtiDocCtx : set matching Error in receiver coding " + name);
            return false;
        }
        try {
            String type = st.nextToken();
            if (type.trim().compareTo("EQUALS") == 0) {
                String pos = st.nextToken();
                String length = st.nextToken();
                String ttype = st.nextToken();
                triple t = new triple(pos, length, ttype);
                Vector v = new Vector();
                v.addElement(st.nextToken());
                couple c = new couple(t, v);
                matching.addElement(c);
            } else if (type.trim().compareTo("ISIN") == 0) {
                String pos = st.nextToken();
                String length = st.nextToken();
                String ttype = st.nextToken();
                triple t = new triple(pos, length, ttype);
                Vector ve = putAFileInVector(st.nextToken());
                if (ve != null) {
                    couple c = new couple(t, ve);
                    matching.addElement(c);
                }
            } else {
                System_Out_Display.addSaveError("CtiDocCtx : unknown matching type");
            }
        } catch (Exception e) {
            System_Out_Display.addSaveError("CtiDocCtx : set matching end Error in receiver coding " + name + " " + e.toString());
            return false;
        }
        return true;
    }

    public abstract boolean setReceiver(String line);

    /**
     * The name is resolved under the localBasePath property, and each line becomes one element. A
     * read error is logged and the lines read so far are still returned; null comes back only if
     * opening or closing fails.
     */
    public static Vector putAFileInVector(String name) {
        String filename = thisLorratecApplication.getProperties("localBasePath") + File.separator + name;
        Vector res = new Vector();
        String line;
        DataInputStream inFileSpec = null;

        try {
            inFileSpec = new DataInputStream(new BufferedInputStream(new SentinelFileInputStream(filename), 128));
        } catch (FileNotFoundException e) {
            System_Out_Display.addSaveError("Impossible to open " + filename + " " + e.toString());
            return null;
        }
        try {
            // Reading stops when the stream reports no bytes available, not on a null line.
            while (inFileSpec.available() != 0) {
                line = inFileSpec.readLine();
                res.addElement(line);
            }
        } catch (Exception e) {
            System_Out_Display.addSaveError("Impossible to read " + filename + " " + e.toString());
        }
        try {
            inFileSpec.close();
        } catch (Exception e) {
            System_Out_Display.addSaveError("Impossible to read " + filename + " " + e.toString());
            return null;
        }
        return res;
    }

    /**
     * Delegates entirely to ElementCtx.postProcessingName.
     */
    public final String postProcessingName(String value, String converter) {
        return ElementCtx.postProcessingName(value, converter);
    }

    public final String getName() {
        return name;
    }

    public final Vector getReceiver() {
        return receiver;
    }

    public abstract void setForceName(String line);

    /**
     * "NUMBER_OF_EM\t3" sets numberOfEm to 3. The value token is not trimmed, so " 3" fails
     * Integer.valueOf, returns false and leaves the field unchanged.
     */
    public final boolean setNumberOfEm(String name) {
        StringTokenizer st = new StringTokenizer(name, "\t");

        if (st.nextToken().trim().compareTo("NUMBER_OF_EM") != 0) {
            System_Out_Display.addSaveError("ColoredImageDocCtx : set extension Error in receiver coding " + name);
            return false;
        }
        try {
            numberOfEm = Integer.valueOf(st.nextToken());
        } catch (Exception e) {
            System_Out_Display.addSaveError("ColoredImageDocCtx : set extension end Error in receiver coding " + name + " " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * The value is lowercased and trimmed, so "EXTENSION\tJPG " stores "jpg".
     */
    public final boolean setExtension(String name) {
        StringTokenizer st = new StringTokenizer(name, "\t");

        if (st.nextToken().trim().compareTo("EXTENSION") != 0) {
            System_Out_Display.addSaveError("ColoredImageDocCtx : set extension Error in receiver coding " + name);
            return false;
        }
        try {
            extension = st.nextToken().toLowerCase().trim();
        } catch (Exception e) {
            System_Out_Display.addSaveError("ColoredImageDocCtx : set extension end Error in receiver coding " + name + " " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * The default null means "not associated", so DocCtxManager moves on to the next context.
     */
    @Override
    public Ctx associateAFolder(Folder pf, RoughInfo ri) {
        return null;
    }

    @Override
    public abstract boolean isReadyToGo(Folder pf);

    /**
     * Format is FORCENAME\ttype[\tbefore[\tafter[\tpostfile]]], with missing trailing fields
     * stored as "". A wrong first token is only logged and the rest is still parsed, a line with
     * no type adds nothing, and tokens beyond the fourth are ignored.
     */
    protected void setForceNameForImage(String line) {
        StringTokenizer st = new StringTokenizer(line, "\t");
        String ttype;

        if (st.nextToken().compareTo("FORCENAME") != 0) {
            System_Out_Display.addSaveError("Error in downsample coding " + line);
        }
        if (st.countTokens() >= 1) {
            ttype = st.nextToken();

            nameData.addElement(ttype);
            if (st.hasMoreTokens() == false) {
                beforeName.addElement("");
                afterName.addElement("");
                postProcessingFile.addElement("");
            } else {
                beforeName.addElement(st.nextToken());
                if (st.hasMoreTokens() == false) {
                    afterName.addElement("");
                    postProcessingFile.addElement("");
                } else {
                    afterName.addElement(st.nextToken());
                    if (st.hasMoreTokens() == false) {
                        postProcessingFile.addElement("");
                    } else {
                        postProcessingFile.addElement(st.nextToken());
                    }
                }
            }
        }
    }

    /**
     * For each entry, the RoughInfo value of its type is split on spaces, and each token is
     * lowercased, passed through the entry's converter and appended to receiver. For example, "AB
     * Cd" appends the converted "ab" and "cd". A null value or a malformed entry throws, and that
     * entry is silently skipped; the result is always true.
     */
    public final boolean setReceivers(RoughInfo ri) {
        String value = null;
        String type = null;
        String converter = null;
        for (int i = 0; i < toParseReceiver.size(); i++) {
            try {
                Vector r = (Vector) toParseReceiver.elementAt(i);
                type = (String) r.elementAt(0);
                converter = (String) r.elementAt(1);
                value = ri.getValue(type);
                if (value.isEmpty() == false) {
                    StringTokenizer st = new StringTokenizer(value, " ");
                    String svalue = null;
                    while (st.hasMoreTokens()) {
                        svalue = st.nextToken();
                        receiver.addElement(postProcessingName(svalue.toLowerCase(), converter));
                    }
                }
            } catch (Exception ex) {
            }
        }
        return true;
    }
}
