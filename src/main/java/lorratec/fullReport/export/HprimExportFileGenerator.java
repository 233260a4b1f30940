/*
 * Builds the HPRIM file set for one bundle, each file named after the bundle id: a Word .doc
 * holding the report text, an .hpr made from the template, and an empty .fullReport.ok file added
 * last.
 */
package lorratec.fullReport.export;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lorratec.db.ElBundle;
import lorratec.util.CorrespondanciesCommon;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.PropertiesObjects;

import word.api.interfaces.IDocument;
import word.w2004.Document2004;
import word.w2004.elements.BreakLine;
import word.w2004.elements.Paragraph;

public class HprimExportFileGenerator implements IExportFileGenerator {
	
	@Override
	public List<FileNameAndContent> createFiles(PropertiesObjects objs, File templateFile, ElBundle bundle, String extension) {
		List<FileNameAndContent> result = new ArrayList<FileNameAndContent>();
		
		// Creating word document
		String txtFileName = bundle.getId() + ".fullReport" + ".doc";
		String txtContent = null;
		try {
			// The text is read from the "report" entry as a ReportText; any failure is recorded
			// and leaves the text null.
			txtContent = (String) ( (ReportText) objs.get("report") ).getPropertyValue( CorrespondanciesCommon.getCompleteIDFromProperty("text", 0), 0);
		} catch (Throwable e1) {
			System_Out_Display.addSaveError(e1, "Impossible to extract Report from PropertiesObjects");
		}
		
		result.add(new FileNameAndContent(txtFileName, createWordDocument(txtContent)));
		//Actual hpr creation
		objs.put("txtFileName", txtFileName);
		FileTemplate fileTemplate = new FileTemplate(objs);
		String hprText;
		try {
			hprText = fileTemplate.generateFromFile(templateFile);
			String fileName = bundle.getId() + ".fullReport" + ".hpr";
			result.add(new FileNameAndContent(fileName, hprText));
		} catch (FileTemplateException e) {
			System_Out_Display.addSaveError(e, "HprimExportFileGenerator.createFiles: Impossible to generate the exported version of the report text"); 
			// A template failure drops the whole set, including the Word file already built.
			return null;
		}
		result.add(new FileNameAndContent(bundle.getId() + ".fullReport.ok", ""));
		return result;
	}
	
	public String createWordDocument(String txtContent) {
		try {
			IDocument myDoc = new Document2004();
			myDoc.encoding(Document2004.Encoding.ISO8859_1);
			
			// Example: "A\n\nB" gives paragraph A, one line break, paragraph B; a null text fails
			// here and returns null after the error is recorded.
			String[] lines = txtContent.split("\n");
			for(String line : lines) {
				if(line.isEmpty()) {
					myDoc.addEle(BreakLine.times(1).create());
				} else {
					myDoc.addEle(Paragraph.with(line).create());
				}
			}
			
			return myDoc.getContent();
		} catch (Throwable e) {
			System_Out_Display.addSaveError(e, "Impossible to create a word document for the HPrim Full report export");
			return null;
		}
	}
}
