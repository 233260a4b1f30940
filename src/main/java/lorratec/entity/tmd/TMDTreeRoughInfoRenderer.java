package lorratec.entity.tmd;

import java.util.Vector;

import lorratec.entity.tma.ITreeRoughInfoRenderer;
import lorratec.entity.tma.TreeRoughInfo;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.RoughInfo;
import lorratec.util.Language;

/**
 * Renderer d'un item dans l'arbre regroupant les fichiers rough.
 *
 * Utilisé par le logiciel TMD.
 */
public class TMDTreeRoughInfoRenderer implements ITreeRoughInfoRenderer {

	/**
	 * Text shown for a tree node depends on the folder show mode; any mode other than 1 or 2
	 * returns the bare name.
	 */
	@Override
	public String toString(TreeRoughInfo treeRoughInfo) {
		// mode 1 : préfixe les éléments déjà envoyés
		if (TMDGUI.getFolderShowMode() == 1) {
			boolean statusSent = false;
			// A folder counts as sent only if hasThisFolderBeenTotallySent says so; a rough is
			// checked on its own flag; a node with neither stays unprefixed.
			if (treeRoughInfo.myFolder != null)
				statusSent = treeRoughInfo.myFolder.hasThisFolderBeenTotallySent();
			else if (treeRoughInfo.myRoughInfo != null && treeRoughInfo.myRoughInfo.isAlreadySent())
				statusSent = true;

			return (statusSent ? "(" + Language.translate("Sent") + ") " : "") + treeRoughInfo.name;
		}
		// mode 2 : préfixe les éléments non envoyés qui vont être supprimés
		if (TMDGUI.getFolderShowMode() == 2) {
			boolean statusUnsent = false;
			// For a folder, the recursive scan looks only at items that are also ready to be
			// deleted.
			if (treeRoughInfo.myFolder != null)
				statusUnsent = hasThisFolderSomeUnsentItems(treeRoughInfo.myFolder, true);
			else if (treeRoughInfo.myRoughInfo != null && !treeRoughInfo.myRoughInfo.isAlreadySent()
					&& TMDManager.getInstance().isUnsentAndReadyToBeDeleted(treeRoughInfo.myRoughInfo))
				statusUnsent = true;

			return (statusUnsent ? "(" + Language.translate("UNSENT & WILL BE DELETED") + ") " : "") + treeRoughInfo.name;
		}

		return treeRoughInfo.name;
	}

	/**
	 * Inspecte récursivement le dossier (et ses sous-dossiers) afin de voir s'il
	 * y a des rough unsent.
	 * 
	 * @param folder dossier à inspecter
	 * @param returnOnlyIfMustAlsoBeDeleted si vrai, le premier élément non envoyé
	 *            trouvé ne compte que s'il est prêt à être supprimé
	 */
	private boolean hasThisFolderSomeUnsentItems(Folder folder, boolean returnOnlyIfMustAlsoBeDeleted) {
		// Only the first unsent rough of this folder decides the result: if it is not ready to be
		// deleted, false is returned at once and later roughs and subfolders are not inspected.
		Vector refRoughInfo = folder.getRoughInfoVector();
		if (refRoughInfo != null && !refRoughInfo.isEmpty()) {
			for (int i = 0; i < refRoughInfo.size(); i++) {
				RoughInfo ri = (RoughInfo) refRoughInfo.elementAt(i);
				if (!ri.isAlreadySent()) {
					if (returnOnlyIfMustAlsoBeDeleted == false)
						return true;
					else
						return TMDManager.getInstance().isUnsentAndReadyToBeDeleted(ri);
				}
			}
		}
		// Subfolders are searched depth first and stop at the first one that reports true.
		Vector refFolder = folder.getRefFolder();
		if (refFolder != null && !refFolder.isEmpty()) {
			for (int i = 0; i < refFolder.size(); i++) {
				if (hasThisFolderSomeUnsentItems((Folder) refFolder.elementAt(i), returnOnlyIfMustAlsoBeDeleted))
					return true;
			}
		}
		return false;
	}
}
