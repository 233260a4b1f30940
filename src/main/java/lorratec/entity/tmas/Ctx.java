package lorratec.entity.tmas;

public interface Ctx {
	/**
	 * Associate a folder to a ctx
	 *
	 * @param pf
	 * @param ri
	 * @return null if the folder is not associated else instance of Ctx
	 */
	Ctx associateAFolder(Folder pf, RoughInfo ri);

	/**
	 * Called with the folder to decide whether the context's requirements are met.
	 */
	boolean isReadyToGo(Folder pf);

	boolean notifyHandling(Folder pf);

	boolean isFull(Folder pf);

	boolean canANewSubFolderBeAdded(Folder pf);

}
