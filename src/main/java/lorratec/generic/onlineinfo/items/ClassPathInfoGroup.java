/*
 * Lists the class path as a two-column table of entries and where each came from, and serves as a
 * group whose only info is itself. Entries come from the loader's URLs when this class was loaded
 * by a URLClassLoader, and otherwise from the java.class.path property.
 */
package lorratec.generic.onlineinfo.items;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.util.System_Out_Display;

public class ClassPathInfoGroup implements IOnlineInfoGroup, IOnlineInfo {

	@Override
	public Vector getOnlineinfos() {
		Vector infos = new Vector();
		infos.addElement(this);
		return infos;
	}

	@Override
	public Vector getPath() {
		Vector path = new Vector();
		path.addElement("Java");
		return path;
	}

	@Override
	public String getName() {
		return "ClassPath";
	}

	@Override
	public TableModel getTableModel() {
		DefaultTableModel model = new DefaultReadOnlyTableModel(
				new String[] {"Element", "Loader" }, 0);
		if (getClass().getClassLoader() instanceof URLClassLoader) {
			URLClassLoader urlClassLoader = (URLClassLoader) getClass().getClassLoader();
			URL[] urLs = urlClassLoader.getURLs();
			for (URL url : urLs) {
				try {
					String path = url.toURI().getPath();
					// Drops a leading slash, so a URI path such as /C:/lib/a.jar becomes
					// C:/lib/a.jar.
					if (path.startsWith("/")) {
						path = path.substring(1);
					}//fi
					model.addRow(new String[] {path, "URL class loader"});
				} catch (URISyntaxException e) {
					// A URL that cannot become a URI still gets a row, holding the raw URL and the
					// error text, and the error is recorded.
					model.addRow(new String[] {url.toString(), "Error:"+e.toString()});
					System_Out_Display.addSaveError(e);
				}//yrt
			}//rof
			
		} else {
			// Splits on the platform separator, a semicolon on Windows and a colon elsewhere.
			StringTokenizer st = new StringTokenizer(System.getProperty( "java.class.path" ), File.pathSeparator);
			while (st.hasMoreTokens()) {
				String elt = st.nextToken();
				model.addRow(new String[] {elt, "class path"});
			}//elihw
		}//fi
		
		
		return model;
	}

	@Override
	public int[] getColumnWidth() {
		return new int[] {250, 30};
	}

}
