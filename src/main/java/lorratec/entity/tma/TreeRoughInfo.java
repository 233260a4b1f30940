package lorratec.entity.tma;

import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.RoughInfo;

/** 
 * associates a RoughInfo, a Folder and a father-information to a String
 * this object should be rendered on the GUI with a container like a jList or jTree
 * sucha container can use the toString() method to render the name
 * @see ITreeRoughInfoRenderer
 */
public class TreeRoughInfo
{
    /**
     * Fields are public and also exposed by getters; both routes reach the same objects.
     */
    public String name;
    public RoughInfo myRoughInfo;
    public Folder myFolder;
    public Folder daddy;
    private ITreeRoughInfoRenderer myRenderer = null;

    /**
     * Node with no RoughInfo, as used for a folder entry; note the renderer and father come in a
     * different order than in the other constructor.
     */
    public TreeRoughInfo(
        String namee,
        Folder fold,
		ITreeRoughInfoRenderer myRenderer,
        Folder dad)
    {
        this(namee, fold, (RoughInfo) null, dad, myRenderer);
    }

    public TreeRoughInfo(
        String namee,
        Folder fold,
        RoughInfo myRough,
        Folder dad, ITreeRoughInfoRenderer myRenderer)
    {
        name = namee;
        myFolder = fold;
        myRoughInfo = myRough;
        daddy = dad;
		this.myRenderer = myRenderer;
    }
    /**
     * The renderer, when set, decides the displayed text; otherwise the raw name is shown.
     */
    @Override
    public String toString()
    {
		if (myRenderer != null)
			return myRenderer.toString(this);
		return name;
    }
	public Folder getFolder() { return myFolder; }
	public RoughInfo getRoughInfo() { return myRoughInfo; }
	public Folder getFather() { return daddy; }
}
