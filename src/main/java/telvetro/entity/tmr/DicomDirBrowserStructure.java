/*
 * Defines the common base for browsing a DICOM source as a patient tree. A static factory inspects
 * a path and picks a concrete subclass. Each instance holds its source path and the root node
 * myPatients, which subclasses fill. The inner tree model exposes myPatients to a JTree by casting
 * every node to DicomDirObject and passing child queries to it, so the root must be set before
 * createTree is used. When loading finds nothing, myPatients can hold an InvalidDicomDirContents
 * node, and getErrorMessage returns that node's message.
 */
package telvetro.entity.tmr;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.dicomFileManager;
import lorratec.om.structuredReport.gui.ImageInstanceLoader;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;

public abstract class DicomDirBrowserStructure {
  protected String myPath = null;
  protected DicomDirObject myPatients = null;
  private ImageInstanceLoader imageInstanceLoader = null;

  /**
   * Carries either a ready message or a path, and getMessage builds the text on demand, preferring
   * msg when it is set.
   */
  public static class DicomDirFileNotFound extends FileNotFoundException {
    private String path;
    private String msg;

    public DicomDirFileNotFound(String msg) {
      this.msg = msg;
    }

    public DicomDirFileNotFound(File path) {
      this.path = path.getPath();
    }

    @Override
    public String getMessage() {
      if (msg != null) {
        return msg;
      }
      // With the path constructor msg stays null, so this branch runs. GP mode, or a path ending
      // in a drive-letter root or a drive-root DICOMDIR, yields the insert-a-CD prompt instead of
      // the folder message.
      if (tmr.isTmrGP() || path.endsWith(":\\DICOMDIR") || path.endsWith(":\\")) {
        return Language.translate("Insert a CD");
      } else {
        return StringUtilities.formatMessage(Language.translate("There is no DICOM file in {0}"), new String[]{path});
      }
    }
  }

  public static class DicomDirLoadingException extends FileNotFoundException {
    protected DicomDirLoadingException(String s) {
      super(s);
    }
  }

  public DicomDirBrowserStructure(String path) {
    myPath = path;
  }

  /**
   * Normalises path to a directory, a DICOMDIR or a single file, then picks the structure. A
   * missing target either throws or returns a DicomDirStructure carrying the error, a directory
   * gets a folder scan, and any other existing file is read as a DICOMDIR. Example: a missing
   * E:\study\IM1 whose parent exists becomes E:\study, which then resolves to E:\study\DICOMDIR
   * when that file exists and is valid.
   */
  public static DicomDirBrowserStructure createDicomDirStructure(String path, Frame owner, boolean failOnError)
          throws IOException, InterruptedException {
    File file = new File(path);
    File parent = (file.getParent() != null) ? new File(file.getParent()) : null;
    // A path that names nothing falls back to its parent folder, provided the parent exists.
    if (!file.isDirectory() && !file.exists() && parent != null && parent.exists())
    {
      file = parent;
    }
    // An existing file that the manager reports as invalid also falls back to its folder.
    if (!file.isDirectory() && file.exists()) {
      dicomFileManager fm = new dicomFileManager(file.getAbsolutePath(), false);
      if (!fm.isValid() && parent != null && parent.exists())
      {
        file = parent;
      }
    }
    if (file.exists() && file.isDirectory()) {
      // Both spellings are tried because name case can matter to the file system. The first valid
      // one replaces the directory, so a folder holding a valid DICOMDIR is read through it rather
      // than scanned.
      for (String dirName : List.of("DICOMDIR", "dicomdir")) {
        File dicomDirFile = new File(file, dirName);
        if (dicomDirFile.exists()) {
          dicomFileManager fm = new dicomFileManager(dicomDirFile.getAbsolutePath());
          if (fm.isValid()) {
            file = dicomDirFile;
            break;
          }
        }
      }
    }

    // Reached only when neither the path nor a usable parent exists.
    if (!file.exists()) {
      System_Out_Display.addSaveError("DicomDirStructure: File not found: " + path);
      if (failOnError) {
        throw new DicomDirFileNotFound(file);
      } else {
        // The suffix test upper-cases path, and the message names the first three characters, e.g.
        // D:\ for D:\DICOMDIR.
        if (path.toUpperCase().endsWith(":/DICOMDIR") || path.toUpperCase().endsWith(":\\DICOMDIR") || path.toUpperCase().endsWith("://") || path.toUpperCase().endsWith(":\\")) {
          return new DicomDirStructure(path, new Exception(Language.translateMessage("Please insert a disc into drive {0}", path.substring(0, 3)))) ;
        } else {
          return new DicomDirStructure(path, new FileNotFoundException(path)) ;
        }
      }
    } else if (file.isDirectory()) {
      // In GP mode a documents/lorratec subfolder takes precedence over scanning the whole folder.
      File lorratecDocsDir = new File(new File(file, "documents"), "lorratec");
      if (tmr.isTmrGP() && lorratecDocsDir.exists()) {
        return new DicomDirLorratecStructure(lorratecDocsDir, owner, failOnError);
      } else {
        return new DicomDirFilesStructure(file.getAbsolutePath(), owner, failOnError);
      }
    } else {
      // An existing non-directory file is read as a DICOMDIR, whether it came from the folder
      // lookup or straight from the caller.
      return new DicomDirStructure(file.getAbsolutePath(), owner, failOnError);
    }
  }

  public String getPath() {
    return myPath;
  }

  /**
   * Returns null unless loading left an InvalidDicomDirContents root, which includes the case
   * where myPatients is still unset.
   */
  public String getErrorMessage() {
    if (myPatients instanceof InvalidDicomDirContents) {
      return ((InvalidDicomDirContents) myPatients).msg;
    } else {
      return null;
    }
  }

  public ImageInstanceLoader getImageInstanceLoader() {
    return imageInstanceLoader;
  }

  public void setImageInstanceLoader(ImageInstanceLoader imageInstanceLoader) {
    this.imageInstanceLoader = imageInstanceLoader;
  }

  protected JTree createTree() {
    return new JTree(new DicomDirBrowserTreeModel());
  }

  /**
   * Read-only adapter: nothing in this class notifies the stored listeners, and
   * valueForPathChanged ignores edits.
   */
  protected class DicomDirBrowserTreeModel implements TreeModel {
    protected List<TreeModelListener> listeners = new ArrayList<>();

    public DicomDirBrowserTreeModel() {
    }

    @Override
    public Object getChild(Object parent, int index) {
      return ((DicomDirObject) parent).getChild(index);
    }

    @Override
    public int getChildCount(Object parent) {
      return ((DicomDirObject) parent).getChildCount();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
      return ((DicomDirObject) parent).getIndexOfChild(child);
    }

    @Override
    public Object getRoot() {
      return DicomDirBrowserStructure.this.myPatients;
    }

    @Override
    public boolean isLeaf(Object node) {
      return ((DicomDirObject) node).isLeaf();
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
      listeners.remove(l);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
      listeners.add(l);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }
  }

  /**
   * Walks the patient, study, series and image levels and records each image instance UID in a
   * set. It returns true as soon as any UID appears a second time, wherever the two images sit,
   * and false for a null or childless root. The casts assume a four-level tree of these
   * DicomDirStructure node types.
   */
  public boolean isThereAnInstanceUidSharedAmongDifferentSeries() {
    HashSet<String> instanceUids = new HashSet<>();
    if (myPatients == null) {
      return false;
    }
    for (int p = 0; p < myPatients.getChildCount(); p++) {
      DicomDirStructure.DicomDirPatient patient = (DicomDirStructure.DicomDirPatient) myPatients.getChild(p);
      for (int s = 0; s < patient.getChildCount(); s++) {
        DicomDirStructure.DicomDirStudy study = (DicomDirStructure.DicomDirStudy) patient.getChild(s);
        for (int se = 0; se < study.getChildCount(); se++) {
          DicomDirStructure.DicomDirSeries series = (DicomDirStructure.DicomDirSeries) study.getChild(se);
          for (int im = 0; im < series.getChildCount(); im++) {
            DicomDirStructure.DicomDirImage image = (DicomDirStructure.DicomDirImage) series.getChild(im);
            if (instanceUids.contains(image.getInstanceUid())) {
              return true;
            } else {
              instanceUids.add(image.getInstanceUid());
            }
          }
        }
      }
    }
    return false;
  }

  public abstract boolean isSameDicomDir(File file);

  public abstract Vector getSeriesOfDirectory(File directory);

  public abstract Vector getSelectedSeriesOrImages(Vector toSort);

  /**
   * Childless placeholder root used when no DICOM data is found. Its toString returns the message,
   * so the message is the root's label.
   */
  protected class InvalidDicomDirContents extends DicomDirObject {
    String msg;

    public InvalidDicomDirContents() {
      this(Language.translate("No DICOM file found"));
    }

    public InvalidDicomDirContents(String msg) {
      this.msg = msg;
    }

    @Override
    public String toString() {
      return msg;
    }

    @Override
    protected String getCompleteInfo() {
      return "";
    }

    @Override
    protected long getNumber() {
      return 0;
    }

    @Override
    protected Vector getSeries() {
      return new Vector<>();
    }
  }

  /**
   * Root for folder scans. Its label is the scanned folder, or the containing folder when myPath
   * names a file. Its series are collected from each child's getSeries, in child order.
   */
  protected class DicomDirContents extends DicomDirObject {
    @Override
    public String toString() {
      if (myPath == null) {
        return "";
      }
      File file = new File(myPath);
      if (!file.isDirectory()) {
        return new File(file.getParent()).getAbsolutePath();
      } else {
        return file.getAbsolutePath();
      }
    }

    @Override
    protected String getCompleteInfo() {
      return "";
    }

    @Override
    protected long getNumber() {
      return 0;
    }

    @Override
    protected Vector getSeries() {
      Vector series = new Vector<>();
      for (int se = 0; se < this.getChildCount(); se++) {
        DicomDirObject child = (DicomDirObject) this.getChild(se);
        series.addAll(child.getSeries());
      }
      return series;
    }
  }

  public void cleanMemory() {
  }
}
