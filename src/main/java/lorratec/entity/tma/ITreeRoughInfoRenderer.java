package lorratec.entity.tma;

/** 
 * interface used to handle how the object TreeRoughInfo will be rendered
 * on the GUI
 * @see TreeRoughInfo
 */
public abstract interface ITreeRoughInfoRenderer
{
    /**
     * Returns the text shown for the given node; TreeRoughInfo.toString delegates here when a
     * renderer is set.
     */
    public abstract String toString(TreeRoughInfo info);
}
