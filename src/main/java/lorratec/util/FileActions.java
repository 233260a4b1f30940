/*
 * Swing actions that hand a file or folder to the system shell through
 * thisLorratecApplication.shellExecute. Subclasses only choose the label and the target; the
 * shared base stores the target and decides whether the action starts enabled.
 */
package lorratec.util;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;

import lorratec.generic.thisLorratecApplication;

public class FileActions {

    static public abstract class AbstractFileAction extends AbstractAction {

        private final File file;

        /**
         * The stored file is the canonical form, or the given file when canonicalisation fails.
         * The action starts disabled if the file does not exist or the shell cannot execute files.
         */
        public AbstractFileAction(String label, File file) {
            super(label);
            File canonicalFile = null;
            try {
                canonicalFile = file.getCanonicalFile();
            } catch (IOException e) {
                canonicalFile = file;
            }
            this.file = canonicalFile;
            if (!file.exists()) {
                setEnabled(false);
            }

            if (!thisLorratecApplication.isShellExecuteAvailable()) {
                setEnabled(false);
            }
        }

        public File getFile() {
            return file;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                thisLorratecApplication.shellExecute(getFile());
            } catch (IOException e1) {
                System_Out_Display.addSaveError(e1);
            }
        }

        /**
         * Two actions are similar when they are of the same concrete class and point to the same
         * absolute path, so an open-file action and an open-folder action for one path never
         * match.
         */
        public boolean isSimilarAction(AbstractFileAction anAction) {
            return getClass() == anAction.getClass()
                    && anAction.getFile() != null
                    && getFile() != null
                    && anAction.getFile().getAbsolutePath().equals(getFile().getAbsolutePath());
        }
    }

    static public class OpenFileAction extends AbstractFileAction {

        public OpenFileAction(File file) {
            super(Language.translate("Open file " + file.getName()), file);
        }
    }

    static public class OpenContainingFolderAction extends AbstractFileAction {

        public OpenContainingFolderAction(File file) {
            // Both the label and the target come from the parent folder, so the file must have a
            // non-null parent.
            super(Language.translate("Open containing folder") + " " + file.getParentFile().getPath(), file.getParentFile());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                thisLorratecApplication.shellExecute(getFile());
            } catch (IOException e1) {
                System_Out_Display.addSaveError(e1);
            }
        }
    }

    static public class OpenFolderAction extends AbstractFileAction {

        public OpenFolderAction(File file) {
            super(Language.translate("Open folder") + " " + file.getPath(), file);
        }
    }
}
