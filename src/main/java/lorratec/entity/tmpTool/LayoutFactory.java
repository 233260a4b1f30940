package lorratec.entity.tmpTool;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.onlineinfo.items.LayoutsInfoGroup;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Condition;
import lorratec.util.LayoutParsingException;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.XmlUtilities;
import lorratec.util.couple;

import telvetro.entity.tmpTool.cdtool.CdLayout;
import telvetro.entity.tmpTool.cdtool.CdLayoutFactory;

/**
 * Class that can build Layout objects from a properly formatted XML file.
 */
public class LayoutFactory {

	protected LayoutLight layout;
	private String name;
	protected XmlUtilities xmlUtility;
	private String pathname;
	/**
	 * Cache shared by all factories, keyed by "<layout class name>-<layout name>". Each value is a
	 * Vector holding [file date as Long, layout].
	 */
	private static Map loadedLayouts = new Hashtable();
	/**
	 * Created lazily and unsynchronized, so concurrent first calls may create more than one
	 * factory.
	 */
	private static LayoutFactory factorySingleton = null;

	/**
	 * The layout to be selected by default when this will be used in a list or combo box, 
	 * or null if a gentle policy should be adopted
	 */
	private static String defaultLayoutName;
	
	
	/**
	 * true only if the online information about layouts has been registered
	 */
	private static boolean isOnlineInfoRegistered = false;

	/**
	 * Constructor for LayoutFactory
	 * 
	 */
	protected LayoutFactory() {
		// Registers the layouts online-info group once per JVM, however many factories or
		// subclasses are built.
		if(!isOnlineInfoRegistered) {
			OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(new LayoutsInfoGroup());
			isOnlineInfoRegistered = true;
		}
	}
	
	public static LayoutFactory getLayoutFactory() {
		if (factorySingleton == null)
			factorySingleton = new LayoutFactory();
		return factorySingleton;
	}

	/**
	 * @return the absolute path of the last layout file that was looked up
	 */
	protected String getPathname() {
		return pathname;
	}
	
	/**
	 * @return the default layout name, used in layout lists, or null if none has been set.
	 */
	public static String getDefaultLayoutName() {
		return defaultLayoutName;
	}

	/**
     * @param defaultLayoutName the layout name to be used by default in layout lists, or null if none should be used.
     */
    public static void setDefaultLayoutName(String defaultLayoutName) {
        LayoutFactory.defaultLayoutName = defaultLayoutName;
    }

    /**
	 * Returns an instance of the layout that corresponds to layoutName.
	 * 
	 * @param layoutName
	 *            the name of the desired layout
	 * @return an instance of Layout
	 * @throws LayoutParsingException
	 *             if this couldn't find a layout with this name, or if this
	 *             layout has errors
	 */
	public synchronized LayoutLight getLayout(String layoutName) throws LayoutParsingException {
		// Every call sets the shared fields layout, name and pathname; synchronization keeps
		// concurrent calls from mixing them.
		System_Out_Display.addSaveMsg("LayoutFactory.getLayout("+layoutName+")");
		layout = null;
		name = layoutName;
		File layoutFile = getLayoutFile();
		if (layoutFile != null)
			pathname = layoutFile.getAbsolutePath();
		// A throwaway instance built only to find the concrete layout class, so subclass factories
		// get their own cache entries.
		Class expectedClass = makeLayoutInstance("", "", layoutFile).getClass();
			
		String keyname = expectedClass.getName() + '-' + layoutName;
		Vector loaded = (Vector) loadedLayouts.get(keyname);
		// The cache is reused only when "ReloadLayouts" is exactly "false"; any other value or an
		// unset property reloads from disk every time.
		boolean reuseLayouts = "false".equals(thisLorratecApplication.getProperties("ReloadLayouts"));
		if (loaded != null && reuseLayouts) {
			LayoutLight loadedLayout = (LayoutLight) loaded.elementAt(1);
			boolean checkFileDates = false;
			if (checkFileDates) {
				long date = ((Long) loaded.elementAt(0)).longValue();
				long fileDate = layoutFile.lastModified();
				if (fileDate <= date)
					layout = loadedLayout;
			} else {
				layout = loadedLayout;
			}
		}
		if (layout == null) {
			layout = loadLayout(layoutName);
			loaded = new Vector();
			// The file's modification date is stored alongside the layout.
			long fileDate = layoutFile.lastModified();
			loaded.addElement(new Long(fileDate));
			loaded.addElement(layout);
			loadedLayouts.put(keyname, loaded);
		}
		return layout;
	}

	/**
	 * Loads a layout from disk
	 * 
	 * @param layoutName
	 *            the name of the desired layout
	 * @return an instance of Layout
	 * @throws LayoutParsingException
	 *             if this couldn't find a layout with this name, or if this
	 *             layout has errors
	 */
	synchronized LayoutLight loadLayout(String layoutName) throws LayoutParsingException {
		layout = null;
		name = layoutName;
		File file = getLayoutFile();
		try {
			xmlUtility = new XmlUtilities(file);
		} catch (XmlUtilities.XMLParsingException e) {
			throw new LayoutParsingException(e, file.getAbsolutePath(), e.getMessage());
		} catch (java.io.IOException e2) {
			throw new LayoutParsingException(e2, file.getAbsolutePath(), e2.getMessage());  
		}
		layout = createFromDOMDocument();
		xmlUtility = null;
		return layout;
	}

	/**
	 * Searches the ";"-separated "layoutsPath" directories in order and returns the first
	 * "<name>.xml" found. If none is found it logs an error and returns a File named just the
	 * layout name, relative to the working directory.
	 */
	File getLayoutFile() {
		List<String> layoutPaths = thisLorratecApplication.getListProperty("layoutsPath", ";");
		for (String layoutPath : layoutPaths) {
			File layoutFile = new File(layoutPath, name + ".xml");
			if (layoutFile.exists())
				return layoutFile;
		}
		if (layoutPaths.isEmpty())
			System_Out_Display.addSaveError("Property 'layoutsPaths' is empty");
		else
			System_Out_Display.addSaveError(
					"Cannot find layout '" + name + "' in " + "'" + thisLorratecApplication.getProperties("layoutsPath") + "'");
		return new File(name);
	}

	/**
	 * Builds one Criterion per "Criterion" child, in document order.
	 */
	protected Criteria createCriteria(Element aParentElement) throws XmlUtilities.XMLParsingException {
		Criteria criteria = new Criteria();
		Vector pairs = xmlUtility.GetChildNodesByTagName(aParentElement, "Criterion");
		for (int i = 0; i < pairs.size(); i++) {
			Element elAttributePair = (Element) pairs.elementAt(i);
			String attrName = xmlUtility.getElementCData(elAttributePair, "AttributeName", false);
			String attrValue = xmlUtility.getElementCData(elAttributePair, "AttributeValue", false);
			String test = elAttributePair.getAttribute("test");
			Criterion c;
			// The three-argument constructor is used whenever getAttribute returns a non-null
			// "test" value.
			if (test != null)
				c = new Criterion(attrName, attrValue, test);
			else
				c = new Criterion(attrName, attrValue);
			criteria.addCriterion(c);
		}
		return criteria;
	}

	/**
	 * Gets the <<em>format</em>Format> tag from the specified Element which
	 * should be the <<em>format</em>Content> tag
	 * 
	 * @param elFormatContent
	 *            the <<em>format</em>Content> tag
	 * @return an instance of a subclass of ExportFormat, configured according
	 *         to what is specified in elFormatContent
	 * @throws LayoutParsingException
	 *             if a problem prevented a correct parsing of elFormatContent
	 */
	protected ExportFormat getExportFormat(Element elFormatContent) throws LayoutParsingException {
		return getExportFormat(elFormatContent, true);
	}

	/**
	 * Gets the <<em>format</em>Format> tag from the specified Element which
	 * should be the <<em>format</em>Content> tag
	 * 
	 * @param elFormatContent
	 *            the <<em>format</em>Content> tag
	 * @param isMandatory
	 *            true if and only if elFormatContent must contain an
	 *            ExportFormat
	 * @return an instance of a subclass of ExportFormat, configured according
	 *         to what is specified in elFormatContent. Returns null if there
	 *         is no export format in elFormatContent and this is allowed.
	 * @throws LayoutParsingException
	 *             if a problem prevented a correct parsing of elFormatContent
	 */
	protected ExportFormat getExportFormat(Element elFormatContent, boolean isMandatory) throws LayoutParsingException {
		NodeList nl = elFormatContent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) n;
				// The first child element whose tag ends in "format" (any case) is used; later
				// ones are ignored.
				if (el.getTagName().toLowerCase().endsWith("format")) {
					String type = el.getTagName();
					NamedNodeMap nnm = el.getAttributes();
					Vector paramsNamesAndValues = new Vector();
					for (int j = 0; j < nnm.getLength(); j++) {
						Node n2 = nnm.item(j);
						if (n2.getNodeType() == Node.ATTRIBUTE_NODE) {
							String nodeName = n2.getNodeName();
							String nodeValue = n2.getNodeValue();
							paramsNamesAndValues.addElement(new couple<String, String>(nodeName, nodeValue));
						}
					}
					// The patient id is anonymized unless the layout name is non-blank and
					// contains "o3", ignoring case.
					boolean mustAnonymizePatientId = 
					    !StringUtils.isNotBlank(layout.getName())
							|| !StringUtils.containsIgnoreCase(layout.getName(), "o3");
					return ExportFormatFactory.exportFormatFactory(type, paramsNamesAndValues, mustAnonymizePatientId);
				}
			}
		}
		if (isMandatory) {
			throw new LayoutParsingException("No export format found in " + elFormatContent.getNodeName());
		} else {
			return null;
		}
	}

	/**
	 * Creates a LayoutLight from the loaded DOM Document.
	 * 
	 * @return an instance of Layout
	 * @throws LayoutParsingException
	 *             if a problem prevented a correct parsing of the XML
	 */
	protected synchronized LayoutLight createFromDOMDocument() throws LayoutParsingException {
		try {
			Element docElement = xmlUtility.getDocumentElement();
			String layoutName = docElement.getAttribute("Name");
			String mediaType = docElement.getAttribute("MediaType");
			if (layoutName == null)
				throw new LayoutParsingException(getPathname(), "no layout name specified");
			if (mediaType == null)
				throw new LayoutParsingException(getPathname(), "no media type specified");
			// A Name attribute that differs from the file name, ignoring case, is logged and
			// replaced, so layouts are always keyed by file name.
			if (!layoutName.equalsIgnoreCase(name)) {
				System_Out_Display.addSaveError(
					"Layout.loadFromFile : "
						+ getPathname()
						+ " Layout names do not match :"
						+ name
						+ " and "
						+ layoutName
						+ " The file name will be used instead");
				layoutName = name;
			}
			layout = makeLayoutInstance(layoutName, mediaType, new File(pathname));
			String nickname = docElement.getAttribute("Nickname");
			// An empty or missing nickname falls back to the file-based name.
			if(nickname != null && !"".equals(nickname))
				layout.setNickname(nickname);
			else
				layout.setNickname(name);
			String layoutDescription = xmlUtility.getElementCData(docElement, "Description", true);
			layout.setDescription(layoutDescription);
			// Only the exact value "yes" makes a layout automatic-only.
			layout.setAutomaticOnly("yes".equals(docElement.getAttribute("AutomaticOnly")));
            String maxBlobSize = docElement.getAttribute("MaxBlobSize");
            // A non-integer size is logged and ignored rather than failing the whole layout.
            if(maxBlobSize != null && !"".equals(maxBlobSize)) {
                try {
                    layout.setMaxBlobSize(Integer.parseInt(maxBlobSize));
                } catch(NumberFormatException nfe) {
                    System_Out_Display.addSaveError("In layout " + layoutName +
                            ", the maximum blob size is not an integer. This parameter is ignored.");
                }
            }
            String maxMediumSize = docElement.getAttribute("MediumMaxSize");
            if(maxMediumSize != null && !"".equals(maxMediumSize)) {
                try {
                    layout.setMediumMaxSize(Integer.parseInt(maxMediumSize));
                } catch(NumberFormatException nfe) {
                    System_Out_Display.addSaveError("In layout " + layoutName +
                            ", the maximum medium size is not an integer. This parameter is ignored.");
                }
            }
            Criteria criteria = createCriteria(docElement);
			layout.setCriteria(criteria);
		} catch (XmlUtilities.XMLParsingException e) {
			throw new LayoutParsingException(e, pathname, e.getMessage());
		}
		return layout;
	}

	/**
	 * Generates all the possible Layouts described in the available layout descriptors
	 *
	 */
	public static Vector<LayoutLight> generateLayoutLightList() {

		// Each layout name is added at most once; later files with the same name in other paths
		// are logged and skipped.
		Vector<LayoutLight> listLayout = new Vector<LayoutLight>();
		List<String> layoutPaths = thisLorratecApplication.getListProperty("layoutsPath", ";");
		if(layoutPaths.isEmpty()){
			System_Out_Display.addSaveError("Property 'layoutsPaths' is empty");
		}
		for (String layoutPath : layoutPaths) {
			File f = (new File(layoutPath, ".")).getAbsoluteFile();

			String[] listFile = f.list();

			System_Out_Display.addSaveMsg(
				"LayoutFactory.generateLayoutLightList: content of path [" + layoutPath + "] = [" + (listFile == null ? "" : VectorUtilities.toVector(listFile)) + "]");
			if (listFile == null) {

			} else if (listFile.length == 0) {
				System_Out_Display.addSaveError("LayoutFactory.generateLayoutLightList: invalid or empty layouts path");
				continue;
			} else {
				for (String aListFile : listFile) {
					if (aListFile.endsWith(".xml")) {
						try {
							// The name passed on is the file name minus ".xml", for example
							// "ct.xml" gives "ct".
							final LayoutLight theLayout =
								getLayoutFactory().getLayout(aListFile.substring(0, aListFile.length() - 4));
							
							// Layouts with a positive medium size are also loaded through the CD
							// factory to attach a size estimation; this cast requires that factory
							// to return a CdLayout.
							if (theLayout.getMediumMaxSize()>0) {
								CdLayout cdLayout = (CdLayout) CdLayoutFactory.getLayoutFactory().getLayout(aListFile.substring(0, aListFile.length() - 4));
								LayoutSizeEstimation lse = cdLayout.makeMediaSizeEstimationObject();
								theLayout.setLayoutSizeEstimationObject(lse);
							}
							
							LayoutLight layoutWithSameName = (LayoutLight) IterableUtils.find(listLayout, new Predicate<LayoutLight>() {
								@Override
								public boolean evaluate(LayoutLight object) {
									return object.getName().equals(theLayout.getName());
								}
							});
							if (layoutWithSameName != null) {
								System_Out_Display.addSaveError(
									"Two layouts have the same name :" + theLayout.getLayoutFile().getPath() + " and " + layoutWithSameName.getLayoutFile().getPath());
							} else {
								listLayout.addElement(theLayout);
							}
						} catch (Exception ee) {
							System_Out_Display.addSaveError(
								"LayoutFactory.generateLayoutLightList: impossible to load layout [" + aListFile + "]: " + ee.toString());
						}
					}
				}
			}
		}
		return listLayout;
	}	
	
	private static Vector generateLayoutLightList(String mediaType) {
		Vector listLayout = generateLayoutLightList();
		Vector result = new Vector();
		// A null media type returns every layout; otherwise matching is case-insensitive.
		if (mediaType != null) {
			for (int i = 0; i < listLayout.size(); i++) {
				LayoutLight layout = (LayoutLight) listLayout.elementAt(i);
				if (layout.getMediaTypeName().toLowerCase().equals(mediaType.toLowerCase())) {
					result.addElement(layout);
				}
			}
		} else {
			result = listLayout;
		}
		return result;
	}

	public static ListModel getLayoutsListModel() {
		return getLayoutsListModel(null);
	}
	
	private static ListModel getLayoutsListModel(String mediaType) {
		DefaultListModel model = new DefaultListModel();
		Vector layouts = generateLayoutLightList(mediaType);
		for (int i = 0; i < layouts.size(); i++) {
			LayoutLight layout = (LayoutLight) layouts.elementAt(i);
			model.addElement(layout);
		}
		return model;
	}
	
	public static ComboBoxModel getLayoutsComboBoxModel() {
		return getLayoutsComboBoxModel(null);
	}
	
	public static ComboBoxModel getLayoutsComboBoxModel(String mediaType) {
		Vector layouts = generateLayoutLightList(mediaType);
		// Automatic-only layouts are removed, so users cannot choose them.
		VectorUtilities.removeIf(layouts, new Condition() {
            @Override
            public boolean test(Object object) {
                return ((LayoutLight)object).isAutomaticOnly();
            }});
		DefaultComboBoxModel model = new DefaultComboBoxModel(layouts);
		// Preselects the default layout, matched by name ignoring case; if none matches, the combo
		// keeps its own default selection.
		if (defaultLayoutName != null) {
			for (int i = 0; i < layouts.size(); i++) {
				LayoutLight layout = (LayoutLight) layouts.elementAt(i);
				if (layout.getName().toLowerCase().equals(defaultLayoutName.toLowerCase())) {
					model.setSelectedItem(layout);
					break;
				}
			}
		}
		return model;
	}
	
	public static ListCellRenderer getListCellRenderer() {
		return new LayoutCellRenderer();
	}
	
	private static class LayoutCellRenderer extends DefaultListCellRenderer {
		
		@Override
		public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {
			LayoutLight layout = (LayoutLight) value;
			// Shows the nickname; a null value renders as an empty cell.
			String s = (layout != null)? layout.getNickname() : "";
			return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}
	
	/**
	 * Override point for subclass factories to produce their own layout type; getLayout uses its
	 * class as part of the cache key.
	 */
	protected LayoutLight makeLayoutInstance(String layoutName, String mediaType, File layoutFile) {
		return new LayoutLight(layoutName, mediaType, layoutFile);
	}
}
