/*
 * Builds an ExportOverlayDictionary from an XML file. Each overlay element supplies a check
 * criteria, an imageRef size and rectangle children with position, size and color. A missing file
 * yields null, while parse, IO and number errors become RuntimeExceptions. Overlays are added in
 * document order, so at lookup the first matching check in the file wins.
 */
package lorratec.om.image.export;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

public final class ExportOverlayDictionaryXmlFactory
{
	public static ExportOverlayDictionary loadDictionary(String xmlPath)
	{
		XmlUtilities xml = null;
		try
		{
			xml = new XmlUtilities(new File(xmlPath), false);
		}
		catch (FileNotFoundException e)
		{
			System_Out_Display.addSaveError("XmlExportOverlayDictionary.loadDictionary: XML file '" + xmlPath + "' not found!");
			// Unlike the other load failures, a missing file is not fatal, so callers must handle
			// a null dictionary.
			return null;
		}
		catch (XmlUtilities.XMLParsingException e)
		{
			System_Out_Display.addSaveError(e, "XmlExportOverlayDictionary.loadDictionary: parsing exception!");
			throw new RuntimeException("Parsing exception while reading export overlay definitions!");
		}
		catch (IOException e)
		{
			System_Out_Display.addSaveError(e, "XmlExportOverlayDictionary.loadDictionary: IO exception!");
			throw new RuntimeException("IO exception while reading export overlay definitions!");
		}

		try
		{
			ExportOverlayDictionary dictionary = new ExportOverlayDictionary();

			Element root = xml.getDocumentElement();
			// getElementsByTagName searches all descendants, so nested overlay elements are picked
			// up too.
			NodeList overlayList = root.getElementsByTagName("overlay");
			for (int i = 0; i < overlayList.getLength(); i++)
			{
				Element overlay = (Element)overlayList.item(i);

				String check = overlay.getAttribute("check");


				// The width and height must be integer strings. For example, width="512"
				// height="512" gives a 512x512 Dimension; anything else throws
				// NumberFormatException, which aborts the whole load.
				Element element = xml.getElement(overlay, "imageRef", false);
				String width = element.getAttribute("width");
				String height = element.getAttribute("height");
				Dimension imageRef = new Dimension(Integer.parseInt(width), Integer.parseInt(height));

				ExportOverlay exportOverlay = new ExportOverlay(imageRef);
				NodeList children = overlay.getChildNodes();
				for (int j = 0; j < children.getLength(); j++)
				{
					Node node = children.item(j);
					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						Element elt = (Element)node;
						// Child names are lower-cased, so Rectangle and rectangle both match; any
						// other child element is ignored.
						String nodeName = node.getNodeName().toLowerCase();

						if ("rectangle".equals(nodeName))
						{
							String x = elt.getAttribute("x");
							String y = elt.getAttribute("y");
							String width1 = elt.getAttribute("width");
							String height1 = elt.getAttribute("height");
							String color = elt.getAttribute("color");

							Rectangle r = new Rectangle(Integer.parseInt(x), Integer.parseInt(y), Integer.parseInt(width1), Integer.parseInt(height1));
							// Color.decode accepts decimal, hex with 0x or #, or octal forms. For
							// example, #FF0000 yields red; an unparsable value throws
							// NumberFormatException.
							Color clr = Color.decode(color);
							ExportRectangleOverlayElement rectOverlay = new ExportRectangleOverlayElement(exportOverlay, r, clr);
							exportOverlay.addOverlayElement(rectOverlay);
						}
					}
				}
				dictionary.add(check, exportOverlay);
			}

			return dictionary;
		}
		catch (NumberFormatException e)
		{
			throw new RuntimeException(e.toString());
		}
		catch (XmlUtilities.XMLParsingException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
