/*
 * Lists the documents chosen by the inherited document selection and logs how many there are. For
 * each document it logs a description generated from the document_description_template text, with
 * the document exposed to the template as "document". A null selection counts as zero documents,
 * and perform always returns true unless the template generation throws.
 */
package lorratec.entity.tms.dailyactions;

import java.util.Vector;

import org.w3c.dom.Element;

import lorratec.db.DocMM;
import lorratec.om.dm;
import lorratec.util.FileTemplate;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;
import lorratec.util.properties.PropertiesObjects;

public class SelectDocumentsDailyAction extends DailyActionOnDocument
{
	private String docDescriptionTemplate;
	
	public SelectDocumentsDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException
	{
		super(xml);
		Element actionNode=(Element)findActionNode(xml);
		 
		docDescriptionTemplate=xml.getElementCData(actionNode,"document_description_template",true);
	}

	@Override
	protected boolean perform() throws Exception
	{
		Vector docs=retrieveDocumentHeaders();
		System_Out_Display.addSaveMsg("Number of documents selected: "+(docs!=null?docs.size():0));
		for (int i=0;docs!=null && i<docs.size();i++)
		{
			DocMM doc=(DocMM)docs.elementAt(i);
			PropertiesObjects objects=new PropertiesObjects("document",new dm(doc));
			FileTemplate ft=new FileTemplate(objects);
			System_Out_Display.addSaveMsg("Document: "+ft.generateFromString(docDescriptionTemplate));
		}
		return true;
	}

}
