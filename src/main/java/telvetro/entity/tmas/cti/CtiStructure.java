package telvetro.entity.tmas.cti;

import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.DocCtx;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.FolderInfo;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.Structure;
import lorratec.entity.tmas.interfaces.ASDBMain;
import lorratec.om.cti.ImportManager;
import lorratec.om.cti.MainHeader;
import lorratec.util.System_Out_Display;

/**
 * Structure for CTI files: matching lines decide whether a file belongs to it, and LEVEL lines
 * describe how header fields build each folder name.
 */
public class CtiStructure extends Structure {

    /**
     * Constant representing the creator for this structure
     */
    final static String creatorExtensionName = "telvetro.entity.tmas.cti.CreateADocument";

    /**
     * Level status which have been extracted from the file
     * 
     */
    Vector levelStatus = null;

    public CtiStructure() {
        matching = new Vector();
        levelDescVect = new Vector(); // The level descriptor
        levelStatus = new Vector();
    }

    /**
     * a RoughInfo which have been anticipated and created
     */
    @Override
    @SuppressWarnings("unchecked")
    public RoughInfo testAndCreate(String file) {
        try {
            // A null extension accepts every file name; both sides are trimmed, so surrounding
            // spaces never block a match.
            if ((extension != null) && !file.trim().endsWith(extension.trim())) {
                return null;
            }
            ImportManager df = new ImportManager(file);
            try {
                if (!this.isMatching(df)) {
                    return null;
                }
                // The stream is closed on every path once it has been opened.
                return this.createRoughInfoAndFolder(df);
            } finally {
                df.closeStream();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param ds
     *            the file we want to apply this structure to
     * @return a RoughInfo corresponding to the input file
     */
    @SuppressWarnings("unchecked")
    protected RoughInfo createRoughInfoAndFolder(ImportManager ds) {
        RoughInfo ri;
        ri = this.createRoughInfo(ds);
        if (ri == null) {
            return null;
        }
        // Seeds one empty name per level, 1 to maxLevel, so the setElementAt calls below can index
        // level - 1 directly.
        for (int j = 0; j < maxLevel; j++) {
            ri.getFolderDescription().addElement("");
        }
        LevelDescriptor ld = null;
        String current = null;
        String value = null;

        for (int i = 0; i < levelDescVect.size(); i++) {
            ld = (LevelDescriptor) levelDescVect.elementAt(i);
            // Several descriptors may share a level; each appends pre + converted value + post to
            // the name built so far. Example: pre "ID-", value "42", post "" on a level holding
            // "A" gives "AID-42".
            value = ds.getStringFromCti(ld.getPos(), ld.getLength(),
                    ld.getType());
            // The running name is trimmed before each append, so leading or trailing spaces from
            // an earlier field are lost.
            current = ((String) ri.getFolderDescription().elementAt(
                    ld.getLevel() - 1)).trim();
            current += ld.getPre() + postProcessingName(value, ld.getConvert())
                    + ld.getPost();

            ri.getFolderDescription().setElementAt(current, ld.getLevel() - 1);
        }
        return ri;
    }

    public boolean isMatching(ImportManager df) {
        return CtiDocCtx.isMatchingHelper(df,null, matching);
    }

    /*
     * Creation stuff
     */

    /**
     * @param file
     *            the file name
     * @return a created RoughInfo object
     */
    @SuppressWarnings("unused")
    public RoughInfo createRoughInfo(String file) {
        RoughInfo ri = new CtiRoughInfo();
        try {
            ImportManager df = new ImportManager(file);
        } catch (Exception e) {
            System_Out_Display.addSaveError("createRoughInfo " + e.toString());
        }
        return ri;
    }

    /**
     * @param dfm
     *            the file we want to apply this structure to
     * @return a RoughInfo corresponding to the input file, or null on error
     */
    public RoughInfo createRoughInfo(ImportManager dfm) {
        RoughInfo ri = new CtiRoughInfo();
        try {
            // Any failure while reading the main header makes the whole file unusable: null is
            // returned rather than a partial RoughInfo.
            dfm.loadMainHeader();
            MainHeader mh = dfm.getMainHeader();
            ri.setPatientName(mh.patient_name);
            ri.setDescriptor("CTI picture ");
            ri.setModality("PET");
            ri.setRealName(dfm.getNameOfTheCtiFile());
            // The date is the raw scan_start_time number turned into a string, not a formatted
            // date.
            ri.setDate(String.valueOf(mh.scan_start_time));
            ri.setNumberOfInternalImages(mh.num_frames);
        } catch (Exception e) {
            System_Out_Display.addSaveError("createRoughInfo " + e.toString());
            return null;
        }
        return ri;
    }

    /**
     * @param ri
     *            the RoughInfo
     * @param folders
     *            the current folder vector
     * @param asdb
     *            the asdb main instance
     * @return true if everything is ok
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean createHierarchy(RoughInfo ri, Vector folders, ASDBMain asdb) {
        Vector current = folders;
        boolean res = false;
        Folder tem = null;
        Folder lastFolder = null;
        FolderInfo fi = null;
        int status = 0;

        // Walks one level at a time, reusing a same-named folder where one exists and creating the
        // rest of the path below the last match.
        for (int i = 0; i < ri.getFolderDescription().size(); i++) {
            res = false;
            for (int j = 0; j < current.size(); j++) {
                ((Folder) current.elementAt(j)).isFull();
                status = ((Folder) current.elementAt(j)).getFolderInfo()
                        .getStatus();
                System_Out_Display.addMsg("tx.cti.CtiStructure : " + i + " "
                        + j + " the status of this filter is " + status);

                // Folders with status 4 or 7 are not reused
                if (((status != 4) & (status != 7))
                        && (ri.getFolderDescription().elementAt(i)
                                .compareTo(((Folder) current.elementAt(j))
                                        .getFolderInfo().getName()) == 0)) {
                    res = true;
                    // A matched folder always becomes lastFolder, but one with no subfolders is not
                    // descended into: current stays as it was, and the next level compares against
                    // the same list again.
                    lastFolder = ((Folder) current.elementAt(j));
                    if (!((Folder) current.elementAt(j)).getRefFolder()
                            .isEmpty()) {
                        current = ((Folder) current.elementAt(j)).getRefFolder();
                    }
                    break;
                }
            }
            // New folders go under lastFolder, or at the root of asdb when nothing above matched
            // yet; the new folder becomes the parent for the next level.
            if (!res) {
                tem = new Folder();
                fi = new FolderInfo(i, this.getStructureTypeForThisLevel(i + 1),
                        ri.getFolderDescription().elementAt(i));
                tem.setFolderInfo(fi);
                if (lastFolder != null) {
                    lastFolder.addASubFolder(tem);
                } else {
                    asdb.addFolder(tem);
                }
                current = tem.getRefFolder();
                lastFolder = tem;
                // Structure type 0 gets a document context and folder manager, type 1 an element
                // context; other types get neither.
                if (fi.getStructureType() == 0) {
                    this.createTheDocContext(ri, tem);
                    this.createTheFolderManager(ri, tem);
                }
                if (fi.getStructureType() == 1) {
                    this.createTheElementContext(ri, tem);
                }
            }
        }
        // If the folder description is empty, lastFolder is still null here and this throws.
        lastFolder.setCreatorExtension(CtiStructure.creatorExtensionName);
        lastFolder.addARoughInfo(ri);
        lastFolder.isReadyToGo();
        lastFolder.isFull();
        return true;
    }

    /**
     * Supply one line of matching (aka image TAG)
     * 
     * @param name the line as stored on Disk
     * @return true if everything is ok
     */
    @Override
    protected boolean setMatching(String name) {
        return DocCtx.setMatchingHelper(name, matching);
    }

    /**
     * Supply one line of management, aka the way
     * the folder are created from the Image's TAG
     * 
     * @param name the line as stored on Disk
     * @return true if everything is ok
     */
    @Override
    public boolean setLevel(String name) {

        // Expected tab-separated form: LEVEL, level, status, pos, length, type, then optional pre,
        // post and convert, which default to "".
        StringTokenizer st = new StringTokenizer(name, "\t");
        LevelDescriptor ld = new LevelDescriptor();

        // A line without any token throws NoSuchElementException here, outside the try, instead of
        // returning false.
        if (st.nextToken().trim().compareTo("LEVEL") != 0) {
            System_Out_Display.addSaveError("CtiStructure error level : "
                    + "Error in receiver coding " + name);
            return false;
        }
        try {
            // maxLevel grows to the highest level seen, which sets how many folder names
            // createRoughInfoAndFolder seeds.
            ld.setLevel(Integer.valueOf(st.nextToken()));
            maxLevel = Math.max(ld.getLevel(), maxLevel);
            setTheStatus(ld.getLevel(), st.nextToken());
            // last status which has been extracted from the file

            ld.setPos(Integer.decode(st.nextToken()));
            ld.setLength(Integer.decode(st.nextToken()));
            ld.setType(st.nextToken());

            if (st.hasMoreTokens()) {
                ld.setPre(st.nextToken());
            } else {
                ld.setPre("");
            }
            if (st.hasMoreTokens()) {
                ld.setPost(st.nextToken());
            } else {
                ld.setPost("");
            }
            if (st.hasMoreTokens()) {
                ld.setConvert(st.nextToken());
            } else {
                ld.setConvert("");
            }
            levelDescVect.addElement(ld);

        } catch (Exception e) {
            System_Out_Display.addSaveError("CtiStructure error level end :"
                    + " Error in receiver coding " + name);
            return false;
        }

        return true;
    }

}
