/*
 * Keeps one process-wide list of groups of diagnostic info items and turns the items in them into
 * either a Swing tree or an HTML report. The private constructor fills the list with built-in
 * groups, with single items wrapped as one-item groups, and with any extensions registered under
 * the IOnlineInfoGroup name. Each call to getInfos flattens the current groups again, so the tree
 * model and the HTML dump reflect registrations made up to that moment. The tree sorts items by
 * their lower-cased path plus name and merges path elements case-insensitively, and the renderer
 * labels leaves with the item's name. Change notifications are not handled here but forwarded to
 * OnlineInfoGui.
 */
package lorratec.generic.onlineinfo;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

import org.slf4j.Logger;

import lorratec.awt.ClientDbInfoGroup;
import lorratec.awt.ScreenInformation;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.onlineinfo.items.ClassPathInfoGroup;
import lorratec.generic.onlineinfo.items.DebugInfoGroup;
import lorratec.generic.onlineinfo.items.EnvironmentOnlineInfo;
import lorratec.generic.onlineinfo.items.ExtensionInfoGroup;
import lorratec.generic.onlineinfo.items.HostConverterInfoGroup;
import lorratec.generic.onlineinfo.items.JavaPropertiesInfoGroup;
import lorratec.generic.onlineinfo.items.JavaRmiRegistryOnlineInfo;
import lorratec.generic.onlineinfo.items.MemoryInfoGroup;
import lorratec.generic.onlineinfo.items.NetworkOnlineInfo;
import lorratec.generic.onlineinfo.items.LorratecPropertiesInfoGroup;
import lorratec.generic.onlineinfo.items.ThreadsInfoGroup;
import lorratec.generic.onlineinfo.items.VersionInfoGroup;
import lorratec.generic.onlineinfo.items.loglevels.LogLevelGroup;
import lorratec.generic.onlineinfo.items.loglevels.PerformanceLogLevelOnlineInfo;
import lorratec.generic.onlineinfo.items.loglevels.TestingLogLevelOnlineInfo;
import lorratec.generic.onlineinfo.items.scheduledtasks.ScheduledTasksOnlineInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.HTMLEncode;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.charset.Charsets;

/**
 * Manager of the IOnlineInfo objects.
 */
public class OnlineInfoManager {

	/**
	 * Declared before the singleton so that static initialisation sets it first; the constructor
	 * logs through it while registering extensions.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Registration order is kept, and the same group can be added more than once, since addElement
	 * does not check for duplicates.
	 */
	private Vector<IOnlineInfoGroup> groups = new Vector<>();
  /**
   * Created eagerly when the class loads, so every registration in the constructor runs once,
   * before the first caller gets the instance.
   */
  private static OnlineInfoManager manager = new OnlineInfoManager();

  /** Register standard pages */
  private OnlineInfoManager() {
    registerOnlineInfoGroup(new ClassPathInfoGroup());
    registerOnlineInfoGroup(new JavaPropertiesInfoGroup());
    // Single items go through registerOnlineInfo, which wraps each one in its own anonymous group.
    registerOnlineInfo(new JavaRmiRegistryOnlineInfo());
    registerOnlineInfoGroup(new ThreadsInfoGroup());
    registerOnlineInfo(new LorratecPropertiesInfoGroup());
    registerOnlineInfoGroup(new ExtensionInfoGroup());
    registerOnlineInfoGroup(new VersionInfoGroup());
    registerOnlineInfoGroup(new MemoryInfoGroup());
    registerOnlineInfoGroup(new DebugInfoGroup());
    registerOnlineInfoGroup(new HostConverterInfoGroup());
    registerOnlineInfo(new NetworkOnlineInfo());
    registerOnlineInfo(new EnvironmentOnlineInfo());
    registerOnlineInfo(new ScreenInformation.ScreenOnlineInfo());
    registerOnlineInfo(new PerformanceLogLevelOnlineInfo());
    registerOnlineInfo(new TestingLogLevelOnlineInfo());
    registerOnlineInfo(new LogLevelGroup());
		// These checks run only once, at construction, so the application instance type at
		// class-load time decides whether the two pages exist.
		if (thisLorratecApplication.isCurrentInstanceTMRorBigger()) {
			registerOnlineInfo(new ClientDbInfoGroup());
		}
		if (thisLorratecApplication.isCurrentInstanceTMPublisher()) {
			registerOnlineInfo(new ScheduledTasksOnlineInfo());
		}
    // register the extentions
    List<Extension> extentions = ExtensionManager.getExtension(IOnlineInfoGroup.class.getName());
    for (Extension extention : extentions) {
      try {
        // An extension that does not implement IOnlineInfoGroup fails the cast; it is logged and
        // skipped, and the loop goes on with the remaining extensions.
        registerOnlineInfoGroup((IOnlineInfoGroup) extention);
      }
      catch (ClassCastException e) {
        LOGGER.error("Invalid extention: '" + extention + "' for " + extention.getIndex());
      }
    }
  }

  /** @return the manager */
  public static OnlineInfoManager getOnlineInfoManager() {
    // The constructor is private, so this is the only instance and all callers share the same
    // group list.
    return manager;
  }

  /** Adds a group of online infos to the manager */
  public void registerOnlineInfoGroup(IOnlineInfoGroup group) {
    groups.addElement(group);
  }

  /** Removes an specific group of the manager. */
  public void unregisterOnlineInfoGroup(IOnlineInfoGroup group) {
    // Removes the first element equal to the argument; wrappers made by registerOnlineInfo are
    // never handed out, so they cannot be removed through this method.
    groups.remove(group);
  }

  /** Adds an online info to the manager, wrapped in its own group */
  public void registerOnlineInfo(final IOnlineInfo info) {
    registerOnlineInfoGroup(new IOnlineInfoGroup() {
      /**
       * @see lorratec.generic.onlineinfo.IOnlineInfoGroup#getOnlineinfos()
       */
      @Override
			public Vector<IOnlineInfo> getOnlineinfos() {
        // A new vector is built on each call, so a caller that changes it does not change the
        // wrapped item.
        Vector<IOnlineInfo> result = new Vector<>();
        result.add(info);
        return result;
      }
    });
  }


  /** ie what to put in the tree */
  TreeModel getTreeModel() {
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Root");
    DefaultTreeModel model = new DefaultTreeModel(rootNode);
    Vector<IOnlineInfo> infos = getInfos();
    // Sorting first means the children of each node are appended in sorted order, because nodes
    // are only ever added at the end.
    infos = VectorUtilities.sort(infos, new Comparator<IOnlineInfo>() {
      /**
       * Compares two infos by their lower-cased full path.
       */
			@Override
			public int compare(IOnlineInfo o1, IOnlineInfo o2) {
        return getFullPath(o1).compareTo(getFullPath(o2));
      }

      /** Concatenate the paths  */
      private String getFullPath(IOnlineInfo o) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < o.getPath().size(); i++) {
          sb.append(o.getPath().elementAt(i));
        }
        // The path parts are joined with no separator, e.g. path ["Java","Memory"] and name "Heap"
        // give the key "javamemoryheap".
        return sb.append(o.getName()).toString().toLowerCase();
      }
    });

    // For each item, walk down from the root one path element at a time, reusing a matching child
    // or creating one, then hang the item under the last node.
    for (int i = 0; i < infos.size(); i++) {
      IOnlineInfo info = infos.elementAt(i);
      Vector path = info.getPath();
      DefaultMutableTreeNode node = rootNode;
      for (int j = 0; j < path.size(); j++) {
        String pathElt = (String) path.elementAt(j);
        DefaultMutableTreeNode newNode = null;
        // search existing
        for (int childIndex = 0; newNode == null && childIndex < node.getChildCount(); childIndex++) {
          DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(childIndex);
          String nodePathElt = getNodeName(child);
          if (nodePathElt != null) {
            if (pathElt.toLowerCase().equals(nodePathElt.toLowerCase())) {
              newNode = child;
            }
          }
        }
        // A new node keeps the element's own casing, so the label shown is the casing of the first
        // item in sorted order that used it.
        if (newNode == null) {
          newNode = new DefaultMutableTreeNode(pathElt);
          node.add(newNode);
        }
        node = newNode;

      }
      // add the info itself
      DefaultMutableTreeNode lastNode = new DefaultMutableTreeNode(info);
      node.add(lastNode);
    }
    return model;
  }

  /**
   * @return the name shown for the given tree node, or null if it has none
   */
  public static String getNodeName(TreeNode treeNode) {
    // Returns the String user object as is, the name of an IOnlineInfo user object, and null for
    // any other node or user object.
    if (!(treeNode instanceof DefaultMutableTreeNode)) {
      return null;
    }
    String nodePathElt = null;
    DefaultMutableTreeNode mTreeNode = (DefaultMutableTreeNode) treeNode;
    if (mTreeNode.getUserObject() instanceof String) {
      nodePathElt = (String) mTreeNode.getUserObject();
    }
    else if (mTreeNode.getUserObject() instanceof IOnlineInfo) {
      nodePathElt = ((IOnlineInfo) mTreeNode.getUserObject()).getName();
    }
    return nodePathElt;
  }

  /** @return a vector of IOnlineInfo objects */
  private Vector<IOnlineInfo> getInfos() {
    Vector<IOnlineInfo> infos = new Vector<>();
    for (int i = 0; i < groups.size(); i++) {
      // A group whose getOnlineinfos throws a RuntimeException is logged and left out, while the
      // other groups still contribute their items.
      try {
        IOnlineInfoGroup group = groups.elementAt(i);
        Vector<IOnlineInfo> groupInfos = group.getOnlineinfos();
        for (int j = 0; j < groupInfos.size(); j++) {
          infos.addElement(groupInfos.elementAt(j));
        }
      }
      catch (RuntimeException e) {
        LOGGER.error("Problem",e);
      }
    }
    return infos;
  }

  /** Creates the tree cell renderer. */
  TreeCellRenderer getTreeCellRenderer() {
    return new OnlineInfoTreeCellRender();
  }

  /** The render especialized for OnlineInfos */
  static class OnlineInfoTreeCellRender extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = -6664259377677039638L;

    public OnlineInfoTreeCellRender() {}

		/** {@inheritDoc} */
    @Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      // For item nodes the name is passed as the value so the label shows it; every other node
      // falls back to the default rendering.
      if (value instanceof DefaultMutableTreeNode) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        if (node.getUserObject() instanceof IOnlineInfo) {
          IOnlineInfo info = (IOnlineInfo) node.getUserObject();
          return super.getTreeCellRendererComponent(tree, info.getName(), selected, expanded, leaf, row, hasFocus);
        }
      }
      return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }
  }

  /**
   * Notify the manager that the online information changed, That means it asks for recalculating.
   */
  public void notifyOnlineInfoChanged(IOnlineInfo info) {
    // Delegates to the static OnlineInfoGui method; the manager itself keeps no GUI state.
    OnlineInfoGui.notifyOnlineInfoChanged(info);
  }

  /**
   * Notify the manager that a change in the tree is detected.
   */
  public void notifyTreeChanged(List<String> path) {
    OnlineInfoGui.notifyTreeChanged(path);
  }

	/**
	 * Exports the Online Information Tree in an HTML Format to the given file.
	 */
	public void dumpOnlineInfo(File file) throws IOException {
		// The parent is taken from the absolute path, so a bare relative name resolves to the
		// working directory; the result of mkdirs is not checked, so a failed creation
		// surfaces later as an IOException from FileOutputStream.
		File fileDir = file.getAbsoluteFile().getParentFile();
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		BufferedWriter writer = null;
		try {
			// Written as ISO-8859-1, the same charset named in the meta tag written by
			// writeHTMLHeader.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charsets.ISO_8859_1));
			writer.write("<HTML>\n");
			writeHTMLHeader(writer);
			// The anchor number counts items in the sorted list; both loops walk that same list
			// with the counter reset between them, so link INFOn always points at the nth section.
			int counter = 0;
			// Write agenda
			writer.write("<DIV ID='TOC'>");
			// This key uses "/" between parts and ignores case, so it can order items differently
			// from the tree: path ["ab"] name "c" and path ["a"] name "bc" give the same tree key
			// "abc", but here "a/bc" sorts before "ab/c" because '/' comes before 'b'.
			List<IOnlineInfo> infos = VectorUtilities.sort(getInfos(), new Comparator<IOnlineInfo>() {
				@Override
				public int compare(IOnlineInfo info1, IOnlineInfo info2) {
					String text1 = StringUtilities.concatenateStrings(info1.getPath(), "/") + "/" + info1.getName();
					String text2 = StringUtilities.concatenateStrings(info2.getPath(), "/") + "/" + info2.getName();
					return text1.compareToIgnoreCase(text2);
				}
			});
			for (IOnlineInfo info : infos) {
				writer.write("<A href='#INFO" + counter + "'>" + StringUtilities.concatenateStrings(info.getPath(), " / ") + " / " + info.getName() + "</A><br>");
				counter++;
			}
			writer.write("</DIV>");
			counter = 0;
			// Write contents
			for (IOnlineInfo info : infos) {
				writer.write("<DIV CLASS='INFO'>");
				writer.write("<H2><A NAME='INFO" + counter + "'>" + StringUtilities.concatenateStrings(info.getPath(), " / ") + " / " + info.getName() + "</A></H2>");
				TableModel tableModel = info.getTableModel();
				// An item without a table model gets only its heading.
				if (tableModel != null) {
					dumpToHTML(writer, tableModel);
				}
				counter++;
				writer.write("</DIV>");
			}
			writer.write("</BODY></HTML>\n");
		}
		finally {
			// Closing also flushes the buffer; if a write fails, the file is closed holding
			// whatever was written so far.
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Writes the HTML Header to the given Writer.
	 * The writer should use ISO-8859-1 as encoding in order to support special characters.
	 */
	private static void writeHTMLHeader(final Writer writer) throws IOException {
		writer.write("<meta content='text/html;charset=" + Charsets.ISO_8859_1.name() + "' http-equiv='Content-Type'>" +
				"<title>Lorratec Online Information</title>" +
				"<style type='text/css'>\n" +
				"#TOC {padding: 0.5em;background-color: #999999;margin-left: 5em;width: 80%;margin-top: 2em;}\n" +
				"body {background-color: #2e2e2e;font-size: 0.8em;color: #f3f3f3;font-family: Arial,Helvetica,sans-serif;}\n" +
				".info {background-color: #999999;}\n" +
				"a, a:hover {color: #d3eff3;}\n" +
				".info table {width: 100%;}\n" +
				"td {border-style: solid;border-color: #999999;background-color: #666666;}\n" +
				"th {font-size: 1.1em;font-weight: bold;text-align: left;}\n" +
				".info h2 {color: white;font-weight: bold;font-size: 1.3em;text-align: left;padding-top: 0.5em;padding-left: 2em;}\n" +
				"</style>");
	}

	/** Extracts a String representation of an Array of Objects. */
	private static String getValueFromArray(Object[] values) {
		// Non-null elements are HTML-encoded and joined with " , ", the last one followed by " ]
		// ", e.g. ["x","y"] becomes "[x , y ] ".
		StringBuilder value = new StringBuilder("[");
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				value.append(HTMLEncode.encode(values[i].toString()));
				if (i + 1 < values.length) {
					value.append(" , ");
				}
				else {
					value.append(" ] ");
				}
			}
		}
		return value.toString();
	}

	/**
	 * Extracts a String representation of a Map.
	 *
	 * @return String
	 */
	private static String getValueFromMap(final Map map) {
		StringBuilder mapToString = new StringBuilder();
		// Entries come in key-set iteration order and are joined with " <BR> ", e.g. keys a=1 and
		// b=["x"] give "a = 1 <BR> b = [x ] ".
		Iterator iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			Object mapKey = iterator.next();
			String key = String.valueOf(mapKey);
			Object mapValue = map.get(mapKey);
			mapToString.append(key + " = ");
			// Values are looked up with the original key object; a null value is written as "null".
			if (mapValue instanceof Object[]) {
				mapToString.append(getValueFromArray((Object[]) mapValue));
			}
			else {
				mapToString.append(HTMLEncode.encode(String.valueOf(mapValue)));
			}
			if (iterator.hasNext()) {
				mapToString.append(" <BR> ");
			}
		}
		return mapToString.toString();
	}

	/**
	 * Dumps a TableModel to a HTML stream. A Map in the Table is represented in Key = value format, an array of Objects as a bracketed list.
	 */
	@SuppressWarnings("unchecked")
	private static void dumpToHTML(final BufferedWriter writer, final TableModel tableModel) throws IOException {
		// Header
		writer.write("<TABLE><TR>\n");
		// The column count is read once and used for both the header row and every data row.
		int columnCount = tableModel.getColumnCount();
		for (int col = 0; col < columnCount; col++) {
			writer.write("<TH>");
			writer.write(tableModel.getColumnName(col));
			writer.write("</TH>\n");
		}
		writer.write("</TR>\n");
		// Contents
		int rowCount = tableModel.getRowCount();
		for (int row = 0; row < rowCount; row++) {
			writer.write("  <TR>\n");
			for (int col = 0; col < columnCount; col++) {
				Object val = tableModel.getValueAt(row, col);
				// Map and array cells are turned into strings first, so a cell may hold nested key
				// = value lines or a bracketed list.
				if (val instanceof Map) {
					val = getValueFromMap((Map) val);
				}
				else if (val instanceof Object[]) {
					val = getValueFromArray((Object[]) val);
				}
				writer.write("      <TD>");
				writer.write(val == null ? "<null>" : val.toString());
				writer.write("</TD>\n");
			}
			writer.write("  </TR>\n");
		}
		writer.write("</TR></TABLE>\n");
	}
}
