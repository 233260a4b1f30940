/*
 * Exports stored full report bundles according to per-site rules read from fullReportExport.cfg.
 * The first getInstance call builds the instance, loads the rules into oneSiteExports and
 * registers it as store listener, so later stores reach onDocStored, which hands a matching
 * document to the default routingDm; export instead loads a document by id and runs the matching
 * rule directly. In both paths the first rule in configuration order whose scope covers the
 * bundle's site wins.
 */
package lorratec.fullReport.export;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.db.DocMM;
import lorratec.db.ElBundle;
import lorratec.db.IStoreDocListener;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.fullReport.report.FullReportBuilder;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.routingDm.routingDm;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public class FullReportExporter implements IStoreDocListener {

	public static FullReportExporter instance = null;
	/**
	 * Filled only by readConfiguration, in file order; empty means no export is configured.
	 */
	private List<OneSiteFRExport> oneSiteExports = new ArrayList<OneSiteFRExport>(); 
	
	
	public static FullReportExporter getInstance() {
		if (instance == null) {
			instance = new FullReportExporter();
			instance.readConfiguration();
			LorratecSQL.addStoreDocListener(instance);
		}
		return instance;
	}
	
	public boolean isConfiguredForExport() {
		return !oneSiteExports.isEmpty(); 
	}
	
	/**
	 * Reads each property as site name = format;template path;destination. A property that fails a
	 * check is reported and not added, and the result is true only if at least one rule was kept;
	 * a missing file leaves the list empty and returns false.
	 */
	private boolean readConfiguration() {
		try {
			File f = new File(thisLorratecApplication.getProperties("localCfgPath"), "fullReportExport.cfg");
			if (!f.exists()) {
				return false;
			}
			ConfigurationFileCommon config = new ConfigurationFileCommon(f);
			config.load(new ConfigurationFileCommon.IConfigurationFileListener() {

				@Override
				public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property property) throws ConfigurationFileCommon.ParsingException {
					String siteName = property.getName();
					StringTokenizer st = new StringTokenizer(property.getValue(), ";");
					// Example: "SITE1=HL7;/cfg/tpl.txt;DIRECTORY;/out" has four tokens: format
					// HL7, the template path, then the destination part.
					if (st.countTokens() < 3) {
						System_Out_Display.addSaveError("FullReportExporterConfiguration.readConfiguration: line [" + property + "] is not correct. 3 TAB separated values must be present after the '=' sign.");
						return false;
					}
					String formatS = st.nextToken();
					ExportFormat format = ExportFormat.getExportFormat(formatS);
					if (format == null) {
						System_Out_Display.addSaveError("FullReportExporterConfiguration.readConfiguration: line [" + property + "]. Format is incorrect");
						return false;
					}
					String templateS = st.nextToken();
					File templateFile = null;
					try {
						templateFile = new File(templateS);
						if (!templateFile.exists()) {
							System_Out_Display.addSaveError("FullReportExporterConfiguration.readConfiguration: line [" + property + "] is not correct. Template file [" + templateS + "] doesn't exist");
							return false;
						}
					} catch (Throwable tf) {
						System_Out_Display.addSaveError("FullReportExporterConfiguration.readConfiguration: line [" + property + "] is not correct. Impossible to read template file: " + tf);
						return false;
					}
					// The remaining tokens form the destination text, which the factory and then
					// the destination itself parse again on ";".
					String destinationS = StringUtilities.getNextTokensFromStringTokenizer(st, ";");
					FullReportExporterDestination destination = FullReportExporterDestinationFactory.createFullReportexporterDestination(destinationS);
					if (destination == null) { // No exporter found with the right beginning
						System_Out_Display.addSaveError("FullReportExporterConfiguration.readConfiguration: line [" + property + "] is not correct. Destination [" + destinationS + "] doesn't correspond to any known export destination");
						return false;
					} else {
						try {
							destination.readConfiguration(destinationS);
						} catch (Throwable e) {
							System_Out_Display.addSaveError("FullReportExporterConfiguration.readConfiguration: line [" + property + "] is not correct. Destination is not correct: " + e);
							return false;
						}
					}
					try {
						oneSiteExports.add(new OneSiteFRExport(siteName, format, templateFile, destination));
					} catch (Throwable t) {
						System_Out_Display.addSaveError("FullReportExporterConfiguration.readConfiguration: line [" + property + "] is not correct: " + t);
						return false;
					}
					
					return true;
				}
			}, null, false);
			return !oneSiteExports.isEmpty();
		} catch (Throwable t) {
			System_Out_Display.addSaveError(t);
			return false;			
		}
	}
	
	@Override
	public void onDocStored(DocMM doc, Vector<Integer> createdElIs, LorratecSQL lorratecSQL) throws NoDBconnectionException, LorratecDBException {
		// Only documents whose first element is an ElBundle are considered; any other document is
		// ignored without a message.
		if (doc == null || doc.getFirstElement() == null || !(doc.getFirstElement() instanceof ElBundle)) {
			return ;
		}
		ElBundle bundle = (ElBundle) doc.getFirstElement();
		// The file name is lower-cased before the test, so a match needs FULL_REPORT_EXTENSION
		// written in lower case.
		if (bundle.getOriginalFileName() == null || !bundle.getOriginalFileName().toLowerCase().endsWith(FullReportBuilder.FULL_REPORT_EXTENSION)) {
			return ; // not the extension we are looking for
		}
		// Looking for a config 
		for (OneSiteFRExport config : oneSiteExports) {
			if (config.isInScope(bundle.getSite())) { // here we found the right export config
				// The whole document goes to the routing layer, not to the matched rule's own
				// export method.
				routingDm.getDefaultRoutingDm().exportFullReport(doc);
				break ; // only one config
			}
		}
	}
	
	/**
	 * Loads the headers with the admin identity, applies the same bundle and extension checks as
	 * onDocStored, and returns the first in-scope rule's export result; any failed step returns
	 * false, with an error recorded except when no rule covers the site.
	 */
	public boolean export(String docId, LorratecSQL lorratecSQL) {
		DocMM doc = null;
		try {
			doc = lorratecSQL.getDocHeaders(docId, UserIdentification.getAdminUserIdentification(), true, false);
		} catch (Throwable t) {
			System_Out_Display.addSaveError(t, "Impossible to get document [" + docId + "]");
			return false;
		}
		if (doc == null || doc.getFirstElement() == null || !(doc.getFirstElement() instanceof ElBundle)) {
			System_Out_Display.addSaveError("FullReportexporterConfiguration.export: Impossible to get document [" + docId + "]");
			return false;			
		}
		ElBundle bundle = (ElBundle) doc.getFirstElement();
		if (bundle.getOriginalFileName() == null || !bundle.getOriginalFileName().toLowerCase().endsWith(FullReportBuilder.FULL_REPORT_EXTENSION)) {
			System_Out_Display.addSaveError("FullReportexporterConfiguration.export: Document [" + docId + "] isn't a Full Report bundle");
			return false;
		}
		// Looking for a config 
		for (OneSiteFRExport oneSiteExport : oneSiteExports) {
			if (oneSiteExport.isInScope(bundle.getSite())) { // here we found the right export config
				return oneSiteExport.export(bundle);
			}
		}
		return false; // No config found to export this site
	}
	
}
