package lorratec.entity.tmd;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import lorratec.entity.tma.ITreeRoughInfoRenderer;
import lorratec.entity.tma.ImportRough;
import lorratec.entity.tma.TreeRoughInfo;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.FolderInfo;
import lorratec.entity.tmas.FolderManager;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.tmas;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

/**
 * Window that displays the rough that can be imported.
 */
public class TmdImportRough extends ImportRough {
	/**
	 * CellRenderer affichant en gras les éléments (dossiers ou rough) qui n'ont
	 * pas encore été entièrement envoyés.
	 */
	private MyTreeCellRenderer myTreeCellRenderer = null;

	/**
	 * Fonts are rebuilt on every call because the base renderer reuses one component; without
	 * resetting to PLAIN, a bold node would leave later rows bold.
	 */
	private static class MyTreeCellRenderer extends DefaultTreeCellRenderer {

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			int fontStyle = Font.PLAIN;

			// les éléments pas encore envoyés sont affichés en gras
			if (value instanceof DefaultMutableTreeNode) {
				if (((DefaultMutableTreeNode) value).getUserObject() instanceof TreeRoughInfo) {
					TreeRoughInfo tri = (TreeRoughInfo) ((DefaultMutableTreeNode) value).getUserObject();
					if (tri.myFolder != null) {
						if ( tri.myFolder.hasThisFolderBeenTotallySent() == false)
							fontStyle = Font.BOLD;
					} else if (tri.myRoughInfo != null) {
						if (tri.myRoughInfo.isAlreadySent() == false)
							fontStyle = Font.BOLD;
					}
				}
			}

			Font f = comp.getFont();
			// Keeps the name and size of the current font and changes only the style.
			Font f2 = new Font(f.getName(), fontStyle, f.getSize());
			comp.setFont(f2);

			return comp;
		}
	}

	public TmdImportRough(Frame parentFrame) {
		super(parentFrame);
	}

	public TmdImportRough(Frame parentFrame, Rectangle dimension, ITreeRoughInfoRenderer renderer,
			boolean stopOnWindowClosing) {
		super(parentFrame, dimension, renderer, stopOnWindowClosing);
	}

	/**
	 * Affiche la fenêtre à la position (100, 100) et la ramène au premier plan.
	 * 
	 * @see lorratec.entity.tma.ImportRough#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean b) {
		// The location is set before the window is shown, so it never appears first at another
		// place.
		if (b) {
			// positionne en haut à gauche
			((Window) myDisplayer).setLocation(100, 100);
		}

		((Window) myDisplayer).setVisible(b);

		// Toggling always-on-top brings the window to the front once without keeping it above
		// other windows.
		if (b) {
			((Window) myDisplayer).setAlwaysOnTop(true);
			((Window) myDisplayer).setAlwaysOnTop(false);
		}
	}

	/**
	 * Cela vient suite au Delete. Cela veut dire que l'appelant appelle cette
	 * méthode afin de supprimer effectivement les éléments.
	 * 
	 * @param selection
	 * @see lorratec.entity.tma.ImportRough#deleteRoughPerformDeletion(java.util.Vector)
	 */
	@Override
	protected void deleteRoughPerformDeletion(Vector<TreeRoughInfo> selection) {
		// Deletion works in two phases: the selection is walked first, and removal happens
		// afterwards, so folder counts read while walking are not changed by earlier deletions in
		// this call.
		System_Out_Display.addSaveMsg("TmdImportRough.deleteRoughPerformDeletion: selection = [" + selection + "]");
		// les RoughInfo et les dossiers à supprimer sont d'abord rassemblés,
		// puis supprimés après le parcours de la sélection
		Vector<RoughInfo> roughInfoToDelete = new Vector<RoughInfo>();
		Vector<Folder> foldersToDelete = new Vector<Folder>();

		// chaque élément de la liste correspond ou bien à une "Rough" ou bien
		// à un dossier (patient ou study)
		for (int i = 0; i < selection.size(); i++) {
			TreeRoughInfo tri = selection.elementAt(i);

			// dossier principal du type patient ou autre
			if (tri.getFather() == null) {
				completelyDeleteFolder(tri.getFolder());
			}

			// l'élément sélectionné n'est pas un dossier principal (il peut
			// par exemple correspondre à un dossier de deuxième niveau)
			else {
				// si c'est le seul sous-dossier de son père, on supprime le
				// père ; sinon seulement ce dossier
				if (tri.getFolder() != null) {
					Folder parent = tri.getFather();
					// When the selected folder is the only subfolder of its father, the father is
					// deleted instead, by a recursive call with a one-element selection, so no
					// empty parent is left behind.
					if (parent != null && parent.getNumberOfSubfolders() == 1) {
						deleteRoughPerformDeletion(VectorUtilities.newVector(getTreeRoughInfoCorrespondingToFolder(parent)));
					} else
						foldersToDelete.addElement(tri.getFolder());
				}

				// c'est une rough qui doit être supprimée
				if (tri.getRoughInfo() != null) {
					Folder parent = tri.getFather();
					// Likewise, deleting the only rough of a folder removes the whole folder.
					if (parent != null && parent.getNumberOfRoughInfo() == 1) {
						deleteRoughPerformDeletion(VectorUtilities.newVector(getTreeRoughInfoCorrespondingToFolder(parent)));
					} else
						roughInfoToDelete.addElement(tri.getRoughInfo());
				}
			}
		}

		// suppression des RoughInfo d'abord, puis des dossiers
		for (int i = 0; i < roughInfoToDelete.size(); i++) {
			FolderManager.getInstance().deleteARoughInfoAndEventuallyFolder(roughInfoToDelete.elementAt(i));
		}
		for (int i = 0; i < foldersToDelete.size(); i++) {
			// For each collected folder, its content is cleared, then its roughs, then its entry
			// in the local database.
			FolderManager.getInstance().removeFolderContentCompletely(foldersToDelete.elementAt(i));
			FolderManager.getInstance().deleteAllRoughInfo(foldersToDelete.elementAt(i));
			tmas.getLocalDBServer().removeThisFolder(foldersToDelete.elementAt(i));
		}

	}

	/**
	 * Suppression complète du dossier (y compris toutes les sous-rubriques)
	 */
	private void completelyDeleteFolder(Folder folder) {
		if (folder == null)
			return;

		try {
			// liste des fichiers du dossier et de leurs répertoires
			Vector<String> files = folder.getTotalListOfFiles();
			Vector<String> directories = new Vector<String>();

			for (int i = 0; i < files.size(); i++) {
				VectorUtilities.addElementUnique(directories, new File(files.elementAt(i)).getParent());
			}

			// si un seul répertoire, on supprime tout son contenu
			if (directories.size() == 1) {
				File directory = new File(directories.elementAt(0));
				String[] directoryList = directory.list();
				files.removeAllElements();
				for (int j = 0; j < directoryList.length; j++) {
					files.addElement(directory + File.separator + directoryList[j]);
				}
			}

			// The folder is taken out of the hierarchy and the database before its files are
			// deleted on disk.
			FolderManager.getInstance().removeFolderContentCompletely(folder); // supprime le dossier de sa hierarchie

			tmas.getLocalDBServer().removeThisFolder(folder);
			// enfin supprime les fichiers eux-mêmes
			for (int i = 0; i < files.size(); i++) {
				File f = new File(files.elementAt(i));
				f.delete();
			}

			File directory = new File(directories.elementAt(0));
			// The directory is deleted last; File.delete succeeds only when the directory is
			// empty. A folder with no files makes directories empty, and elementAt(0) then throws;
			// this is caught and logged below.
			directory.delete();
		} catch (Throwable t) {
			System_Out_Display.addSaveError(t, "Trying to delete completely folder " + folder);
		}

	}

	/**
	 * Le chemin ne peut pas être modifié dans TMD.
	 */
	@Override
	protected boolean allowChangingPath() {
		return false;
	}

	/**
	 * Construit l'interface puis installe le renderer de l'arbre.
	 * 
	 * @see lorratec.entity.tma.ImportRough#buildTheGUI()
	 */
	@Override
	public void buildTheGUI() {
		super.buildTheGUI();

		myTreeCellRenderer = new MyTreeCellRenderer();
		tree.setCellRenderer(myTreeCellRenderer);
	}

	/**
	 * @see lorratec.entity.tma.ImportRough#checkBeforeHandling(java.util.Vector)
	 */
	@Override
	protected boolean checkBeforeHandling(Vector<TreeRoughInfo> select) {
		// vérifie le nombre de noms de patients différents
		// et affiche une popup si ce nombre dépasse 1
		Hashtable<String, String> differentPatients = new Hashtable<String, String>();
		for (int i = 0; i < select.size(); i++) {
			TreeRoughInfo tri = select.elementAt(i);
			Folder f = tri.getFolder();
			if (f != null && f.getFolderInfo() != null) {
				FolderInfo fi = f.getFolderInfo();

				// Level 0 is a patient folder; for a level 1 folder, the patient is taken from its
				// father.
				if (fi.getLevel() == 0) {
					differentPatients.put(fi.getName(), fi.getName());
				} else if (fi.getLevel() == 1) {
					Folder parent = tri.getFather();
					if (parent != null && parent.getFolderInfo() != null) {
						FolderInfo parentFI = parent.getFolderInfo();
						if (parentFI.getLevel() == 0) {
							differentPatients.put(parentFI.getName(), parentFI.getName());
						}
					}
				}
			}

			// s'il s'agit d'une rough, vérifie le dossier patient auquel elle
			// est rattachée
			else if (tri.getRoughInfo() != null) {
				Folder parent = FolderManager.getInstance().getFatherFolderOfRoughInfo(tri.getRoughInfo());
				if (parent != null && parent.getFolderInfo() != null) {
					FolderInfo parentFI = parent.getFolderInfo();
					if (parentFI.getLevel() == 0) {
						differentPatients.put(parentFI.getName(), parentFI.getName());
					}
				}
			}

		}

		// With more than one patient, choosing the second button (Cancel) stops the handling; any
		// other answer goes on.
		if ( differentPatients.size() > 1 ) {
			if ( LorratecDialog.dialog(Language.translate("Several patients"),
					Language.translate("There are several patients in your selection.")+"\n"
					+Language.translate("Do you want to associate ALL the images and video clips with only ONE patient ?"),
					Language.translate("Associate"), Language.translate("Cancel"), owner, LorratecDialog.ICON_QUESTION) == 1 ) {
				return false;
			}
		}
		return true;

	}

}
