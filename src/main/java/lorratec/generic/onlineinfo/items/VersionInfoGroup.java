/*
 * Gathers version information for the Lorratec > Version branch of the online info tree.
 * getOnlineinfos returns this group first as its "Main" entry. It then lists one
 * ManifestOnlineInfo for each readable jar manifest on the context class loader's classpath, with
 * Lorratec jars ahead of the others. getTableModel builds a fresh read-only two-column table from
 * the running application's version and build details on every call.
 */
package lorratec.generic.onlineinfo.items;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Comparator;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

/**
 * Acts both as the group and as the first info it lists, so its own table appears as the "Main"
 * leaf beside the jar entries.
 */
public class VersionInfoGroup implements IOnlineInfoGroup,IOnlineInfo {

	@Override
	public Vector getOnlineinfos() {
		Vector<IOnlineInfo> infos = new Vector<>();
		Vector<IOnlineInfo> otherInfos = new Vector<>();
		infos.addElement(this);
		// Only a URLClassLoader exposes its classpath URLs; with any other loader the result holds
		// just this group, because the sorted list it appends is empty.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl instanceof URLClassLoader) {
			URL[] pathUrls = ((URLClassLoader) cl).getURLs();

			for (URL url : pathUrls) {
				// Only entries whose path ends in ".jar" are opened; other entries, such as class
				// directories, are skipped without reading.
				if (url == null || url.getPath() == null || url.getPath().endsWith(".jar")) {
					JarInputStream jarInputStream = null;
					InputStream inputStream = null;
					try {
						URLConnection connection = url.openConnection();
						inputStream = connection.getInputStream();
						jarInputStream  = new JarInputStream(inputStream);
						Manifest manifest = jarInputStream.getManifest();
						// Jars without a manifest, or whose manifest yields an empty info, add
						// nothing to either list.
						if (manifest != null) {
							ManifestOnlineInfo info = new ManifestOnlineInfo(url, manifest);
							if (!info.isEmpty()) {
								// Lorratec jars keep classpath order right after this group; all
								// other jars are listed after them, sorted by name.
								if (info.isLorratecJar())infos.addElement(info);
								else otherInfos.addElement(info);
							}
						} 
					} catch (IOException e) {
						// Failing to open or read one jar is reported and only that entry is
						// dropped; the loop goes on with the next URL.
						System_Out_Display.addSaveError(e);
					} finally {
						// Each stream is closed in its own try, so a failure closing the jar
						// stream still lets the raw connection stream be closed.
						if(jarInputStream != null)
							try{
								jarInputStream.close();
							} catch (IOException e) {
								System_Out_Display.addSaveError(e);
							}
						if(inputStream != null)
							try{
								inputStream.close();
							} catch (IOException e) {
								System_Out_Display.addSaveError(e);
							}
					}
				}
			}
		}
		// Other jars are appended in the order the comparator gives for their getName() values,
		// after every Lorratec jar.
		infos.addAll(VectorUtilities.sort(otherInfos, new Comparator<IOnlineInfo>() {
			@Override
            public int compare(IOnlineInfo o1, IOnlineInfo o2) {
	            return new VectorUtilities.StringComparator(false).compare(o1.getName(), o2.getName());
            }}));
		return infos;
	}

	@Override
	public Vector getPath() {
		// Shown in the tree under Lorratec, Version.
		Vector path = new Vector<>();
		path.addElement("Lorratec");
		path.addElement("Version");
		return path;
	}
	
	@Override
	public String getName() {
		return "Main";
	}
	

	@Override
	public TableModel getTableModel() {
	    // The rows are read from the application on each call rather than cached, so the table
	    // always shows the version and jar details of the current run.
	    DefaultTableModel model = new DefaultReadOnlyTableModel(new String[]{"Name","Value"}, 0);
	    model.addRow(new String[] {"Version",thisLorratecApplication.getVersionNumber()});
	    model.addRow(new String[] {"Jar Version",thisLorratecApplication.getJarInfo().getVersionNumber()});
	    model.addRow(new String[] {"Micro-release",thisLorratecApplication.getJarInfo().getVersionMicro()});
	    model.addRow(new String[] {"Patch number",thisLorratecApplication.getJarInfo().getVersionPatch()});
	    model.addRow(new String[] {"Build",thisLorratecApplication.getJarInfo().getBuildNumber()});
	    model.addRow(new String[] {"Author",thisLorratecApplication.getJarInfo().getBuildAuthor()});
	    model.addRow(new String[] {"Date",thisLorratecApplication.getJarInfo().getBuildDate()});
	    model.addRow(new String[] {"Branch",thisLorratecApplication.getJarInfo().getBranch()});
	    return model;
	}

	@Override
	public int[] getColumnWidth() {
	    return null;
	}
}
