/*
 * Structure for bundle files, configured from EXTENSION and LEVEL lines. testAndCreate accepts a
 * path only when its lowercased name ends with a configured extension, then builds a
 * BundleRoughInfo and passes it to the inherited createRoughInfoAndFolder. createHierarchy walks
 * the rough info's folder names level by level, reusing matching folders and creating missing
 * ones, and attaches the rough info to the deepest folder with the creator name.
 */
package telvetro.entity.tmas.bundle;

import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.FolderInfo;
import lorratec.entity.tmas.FolderManager;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.Structure;
import lorratec.entity.tmas.interfaces.ASDBMain;
import lorratec.util.System_Out_Display;

import telvetro.entity.tmas.coloredImage.LevelDescriptor;

public class BundleStructure extends Structure
{

    /**
     * Names the same class that BundleRoughInfo hands to its superclass; a rename must change this
     * string too.
     */
    static final String creatorExtensionName = "telvetro.entity.tmas.bundle.CreateADocument";
    /**
     * Lowercased extensions from setExtension, checked in order by testAndCreate.
     */
    private Vector extensions = new Vector();
    Vector levelStatus = null;

    protected BundleStructure()
    {
        matching = new Vector();
        levelDescVect = new Vector();
        levelStatus = new Vector();
    }

    @Override
    public RoughInfo testAndCreate(String file)
    {
        RoughInfo ri;
        try
        {
            // Example: "Report.ZIP" matches ".zip"; the loop stops at the first match.
            String name = file.trim().toLowerCase();
            boolean found = false;
            for (int i = 0; i < extensions.size() && found == false; i++)
            {
                String ext = (String) extensions.elementAt(i);
                if (name.endsWith(ext) == true)
                {
                    found = true;
                }
            }
            if (found == false)
            {
                return null;
            }
            BundleRoughInfo df = new BundleRoughInfo(file);
            ri = (BundleRoughInfo) createRoughInfoAndFolder(df);
            return ri;
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    private RoughInfo createRoughInfo(String file)
    {
        RoughInfo ri = null;
        try
        {
            ri = new BundleRoughInfo(file);
        }
        catch (Exception e)
        {
            System_Out_Display.addSaveError("bundleImageStructure : Exception in createRoughInfo " + e.toString());
        }
        return ri;
    }

    @Override
    public boolean createHierarchy(RoughInfo ri, Vector Folders, ASDBMain asdb)
    {
        Folder tem;
        Vector current = Folders;
        boolean res = false;
        Folder lastFolder = null;
        FolderInfo fi;
        int status = 0;
        // Each pass handles one folder name: current is the list searched at this level,
        // lastFolder the folder found or made for the previous name.
        for (int i = 0; i < ri.getFolderDescription().size(); i++)
        {
            res = false;
            for (int j = 0; j < current.size() && res == false; j++)
            {
                status = ((Folder) current.elementAt(j)).getFolderInfo().getStatus();

                // match a folder whose status is neither 4 nor 7 and which has the proper name
                if ((status != 4 & status != 7)
                        && ri.getFolderDescription().elementAt(i).compareTo(((Folder) current.elementAt(j)).getFolderInfo().getName()) == 0)
                {
                    res = true;
                    // A match with subfolders makes them the next search list; without subfolders
                    // current stays unchanged, so the next name is looked up in the same list.
                    if (((Folder) current.elementAt(j)).getRefFolder().isEmpty() == false)
                    {
                        lastFolder = (Folder) current.elementAt(j);
                        current = (((Folder) current.elementAt(j)).getRefFolder());
                    }
                    else
                    {
                        lastFolder = (Folder) current.elementAt(j);
                    }

                }
            }
            if (res == false)
            {
                // Example: names ["PAT","EXAM"], with PAT found and no EXAM below it, create EXAM
                // with index 1 and level 2's structure type under PAT; with no previous folder,
                // the new one goes to the database root.
                tem = new Folder();
                fi = new FolderInfo(i, getStructureTypeForThisLevel(i + 1), ri.getFolderDescription().elementAt(i));
                tem.setFolderInfo(fi);
                if (lastFolder != null)
                {
                    lastFolder.addASubFolder(tem);
                }
                else
                {
                    asdb.addFolder(tem);
                }
                current = tem.getRefFolder();
                lastFolder = tem;
                // Only newly created folders of structure type 0 get a document context and a
                // FolderManager entry.
                if (fi.getStructureType() == 0)
                {
                    createTheDocContext(ri, tem);
                    FolderManager.getInstance().addFolder(tem);
                }
            }
        }
        // The rough info goes to the deepest folder reached, which is then checked for readiness.
        lastFolder.setCreatorExtension(creatorExtensionName);
        lastFolder.addARoughInfo(ri);
        lastFolder.isReadyToGo();
        return true;
    }

    @Override
    protected boolean setExtension(String name)
    {
        String extension;
        String conversion;
        StringTokenizer st = new StringTokenizer(name, "\t");
        if (st.nextToken().trim().compareTo("EXTENSION") != 0)
        {
            System_Out_Display.addSaveError("BundleSelected : set extension Error in receiver coding " + name);
            return false;
        }
        try
        {
            // Example: "EXTENSION\t.ZIP\tArchive" stores ".zip" with display name "Archive";
            // without the third token ".zip" maps to itself. A missing second token throws here
            // and yields false.
            extension = st.nextToken().trim().toLowerCase();
            extensions.addElement(extension);
            if (st.hasMoreTokens() == true)
            {
                conversion = st.nextToken().trim();
                extensionsDisplayName.put(extension.toLowerCase(), conversion);
            }
            else
            {
                extensionsDisplayName.put(extension.toLowerCase(), extension);
            }
            return true;
        }
        catch (Exception e)
        {
            System_Out_Display.addSaveError("BundleSelected : set extension end Error in receiver coding " + name + " " + e.toString());
            return false;
        }
    }

    @Override
    public boolean setLevel(String name)
    {
        StringTokenizer st = new StringTokenizer(name, "\t");
        LevelDescriptor ld = new LevelDescriptor();
        if (st.nextToken().trim().compareTo("LEVEL") != 0)
        {
            System_Out_Display.addSaveError("BundleStructure error level : Error in receiver coding " + name);
            return false;
        }
        try
        {
            // Example: "LEVEL\t2\tS\tDOC\tp" gives level 2, S passed to setTheStatus, type DOC,
            // pre "p", empty post and convert. The number is not trimmed, so spaces make valueOf
            // throw; if a later token is missing, maxLevel and status are already set when false
            // returns.
            ld.setLevel(Integer.valueOf(st.nextToken()));
            maxLevel = Math.max(ld.getLevel(), maxLevel);
            setTheStatus(ld.getLevel(), st.nextToken());
            ld.setType(st.nextToken());
            if (st.hasMoreTokens() == true)
            {
                ld.setPre(st.nextToken());
            }
            else
            {
                ld.setPre("");
            }
            if (st.hasMoreTokens() == true)
            {
                ld.setPost(st.nextToken());
            }
            else
            {
                ld.setPost("");
            }
            if (st.hasMoreTokens() == true)
            {
                ld.setConvert(st.nextToken());
            }
            else
            {
                ld.setConvert("");
            }
            levelDescVect.addElement(ld);
            return true;
        }
        catch (Exception e)
        {
            System_Out_Display.addSaveError("BundleStructure error level end : Error in receiver coding " + name);
            return false;
        }
    }
}
