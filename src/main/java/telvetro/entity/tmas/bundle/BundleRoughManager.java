/*
 * Loads bundle configuration and sorts incoming file paths. The first execute runs init, which
 * scans the directory in the localCtxFiles property for *.bundle.structure and *.bundle.elctx
 * files and registers a BundleStructure or BundleElementCtx for each with the shared managers.
 * Each execute then passes its command, a Vector of path strings, to handleThisFile against the
 * local database server.
 */
package telvetro.entity.tmas.bundle;

import java.io.File;
import java.util.Vector;

import lorratec.entity.tmas.ElementCtxManager;
import lorratec.entity.tmas.StructureManager;
import lorratec.entity.tmas.interfaces.ASDBMain;
import lorratec.entity.tmas.interfaces.NewRoughHandler;
import lorratec.entity.tmas.tmas;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

public class BundleRoughManager extends AbstractRoughManager implements NewRoughHandler, Extension
{

    /**
     * Static, so configuration loads once for the class, not per instance.
     */
    static boolean firstTime = true;

    @Override
    public Object execute(Object command)
    {
        if (firstTime)
        {
            init(null);
        }
        return handleThisFile(tmas.getLocalDBServer(), (Vector) command);
    }

    @Override

    public boolean init(String[] args)
    {
        // Returns false in every case; firstTime is cleared after all three loads.
        loadTheStructure();
        loadTheDocCtx();
        loadTheElementCtx();
        firstTime = false;
        return false;
    }

    @Override
    public boolean loadTheStructure()
    {
        String path = thisLorratecApplication.getProperties("localCtxFiles");
        File f = new File(path);
        if (f != null && f.isDirectory() == false)
        {
            System_Out_Display.addSaveError("coloredImageRoughManager.loadTheStructure: localCtxFiles is not valid [" + path + "]");
        }
        // File.list returns null for a path that is not a directory, so after the logged error
        // nothing loads and true is still returned.
        String dir[] = f.list();
        if (dir != null && dir.length != 0)
        {
            for (String dir1 : dir)
            {
                if (dir1.endsWith(".bundle.structure") == true)
                {
                    BundleStructure ds = new BundleStructure();
                    ds.loadFromFile(path + File.separator + dir1);
                    StructureManager.getInstance().addStructure(ds);
                }
            }
        }
        return true;
    }

    @Override
    public boolean loadTheDocCtx()
    {
        return true;
    }

    @Override
    public Vector handleThisFile(ASDBMain asb, Vector filename)
    {
        // Collects the paths for which findHierarchy returns non-null; paths with a null result
        // are left out. Each element must be a String or the cast throws.
        Vector cannotBeHandled = new Vector();
        for (int i = 0; i < filename.size(); i++)
        {
            System.out.println("try to handle bundle file " + (String) filename.elementAt(i));
            if (StructureManager.getInstance().findHierarchy(asb, (String) filename.elementAt(i)) != null)
            {
                cannotBeHandled.addElement(filename.elementAt(i));
            }
        }
        return cannotBeHandled;
    }

    @Override
    public boolean loadTheElementCtx()
    {
        String path = thisLorratecApplication.getProperties("localCtxFiles");
        File f = new File(path);
        // Here a missing or non-directory path is not logged; the null list simply loads nothing.
        String dir[] = f.list();
        if (dir != null && dir.length != 0)
        {
            for (String dir1 : dir)
            {
                if (dir1.endsWith(".bundle.elctx") == true)
                {
                    BundleElementCtx ds = new BundleElementCtx();
                    ds.loadFromFile(path + File.separator + dir1);
                    ElementCtxManager.getInstance().addElementCtx(ds);
                }
            }
        }
        return true;
    }
}
