/*
 * Element context for bundle files, configured from IMAGE_EXTENSION lines. It accepts a bundle
 * whose real name ends with a configured extension, or any bundle once "all" is configured, and
 * attaches a fresh clone of itself to the folder. The other ElementCtx hooks give fixed answers:
 * never ready, never full, subfolders always allowed.
 */
package telvetro.entity.tmas.bundle;

import java.io.File;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import lorratec.entity.tmas.Ctx;
import lorratec.entity.tmas.ElementCtx;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.RoughInfo;
import lorratec.util.System_Out_Display;

public class BundleElementCtx extends ElementCtx implements Cloneable, Serializable
{

    /**
     * Lowercased extensions stored by setImageExtension; an entry "all" matches every name.
     */
    private Vector imageExtensions = new Vector();

    protected BundleElementCtx()
    {
    }

    @Override
    protected boolean setImageExtension(String name)
    {
        String imageExtension;
        StringTokenizer st = new StringTokenizer(name, "\t");
        if (st.nextToken().trim().compareTo("IMAGE_EXTENSION") != 0)
        {
            System_Out_Display.addSaveError("BundleElementCtx : set matching Error in receiver coding " + name);
            return false;
        }
        if (st.hasMoreTokens())
        {
            String val = st.nextToken().trim().toLowerCase();
            imageExtension = val;
            imageExtensions.addElement(imageExtension);
        }
        return true;
    }

    @Override
    public Ctx associateAFolder(Folder f, RoughInfo ri)
    {
        try
        {
            ri.dump();
            Ctx c;
            // The cast selects the BundleRoughInfo overload of isMatching at compile time; another
            // RoughInfo subtype throws ClassCastException, which the catch turns into null.
            if (!isMatching((BundleRoughInfo) ri))
            {
                return null;
            }
            c = createElementCtx((BundleRoughInfo) ri);
            f.addContext(c);
            return c;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public boolean isMatching(BundleRoughInfo df)
    {
        // Example: with [".zip", "all"] and real name "A.PDF", "a.pdf" fails endsWith for both
        // entries, then the "all" entry returns true.
        String realName = df.getRealName().trim().toLowerCase();
        try
        {
            for (int i = 0; i < imageExtensions.size(); i++)
            {
                String ext = (String) imageExtensions.elementAt(i);
                if (realName.endsWith(ext))
                {
                    return true;
                }
                if (StringUtils.equalsIgnoreCase(ext, "all"))
                {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private BundleElementCtx createElementCtx(BundleRoughInfo df)
    {
        BundleElementCtx newddc = null;
        try
        {
            // resetTouchCounter is applied only to the clone, leaving this configured template as
            // it is; on failure the error is logged and null returned.
            newddc = (BundleElementCtx) this.clone();
            if (newddc != null)
            {
                newddc.resetTouchCounter();
            }
        }
        catch (Exception e)
        {
            System_Out_Display.addSaveError("OtherElementCtx.createElementCtxddc:exception e" + e.toString());
        }
        return newddc;
    }

    @Override
    public boolean isReadyToGo(Folder f)
    {
        return false;
    }

    @Override
    public boolean notifyHandling(Folder f)
    {
        f.getRoughInfoVector();
        return true;
    }

    @Override
    protected boolean deleteThisRough(String fil)
    {
        if (fil == null)
        {
            return false;
        }

        File f = new File(fil);
        f.delete();
        return true;
    }

    @Override
    public boolean isFull(Folder f)
    {
        return false;
    }

    @Override
    public boolean canANewSubFolderBeAdded(Folder f)
    {
        return true;
    }

    @Override
    public ElementCtx createElementCtx(RoughInfo df)
    {
        return null;
    }

    /**
     * Chosen when the argument's static type is RoughInfo and then answers false; calls typed as
     * BundleRoughInfo reach the overload above.
     */
    @Override
    public boolean isMatching(RoughInfo df)
    {
        return false;
    }
}
