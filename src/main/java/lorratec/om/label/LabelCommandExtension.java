/*
 * Runs external commands configured in a properties file whenever labels matching a configured
 * filter are added to or removed from documents. Loading reads the extension arguments, loads the
 * command properties and, if they define at least one command, registers the instance as a
 * listener on the server label manager's event producer. Each label event is then turned into
 * lowercase label keys and compared with the filter. On a match, the document headers and their
 * distinct patients are gathered into one object set, which is handed to the add and/or remove
 * command.
 */
package lorratec.om.label;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.UserIdentification;
import lorratec.extention.BasicExtension;
import lorratec.extention.CommandUtilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;

public class LabelCommandExtension extends BasicExtension implements
		IEventListener {
	private String cfgFileName = "labelCommand.lorratec.cfg";
	private List<String> labels = new ArrayList<String>();

	private static enum Operations {
		ADD, REMOVE, ALL
	};

	private Operations operations = Operations.ALL;
	private LorratecProperties properties = new LorratecProperties();

	@Override
	protected boolean performLoadingOperations(Map<String, String> args) {
		System_Out_Display.addSaveMsg("Loading LabelCommandExtension :");
		// Each argument key must be one of labels, file or operation (case-insensitive), and any
		// other key makes loading fail.
		for (String key : args.keySet()) {
			System_Out_Display.addSaveMsg("   '" + key + "'='" + args.get(key)
					+ "'");
			if ("labels".equalsIgnoreCase(key)) {
				// The value is lowercased before splitting so it compares directly with the
				// lowercase keys built in eventReceived.
				this.labels = LorratecProperties.parseListProperty(args
						.get(key).toLowerCase(), ",");
				System_Out_Display.addSaveMsg("LabelCommandExtension: concerned labels are :" + StringUtilities.concatenateStrings(labels, ","));
				continue;
			}
			if ("file".equalsIgnoreCase(key)) {
				this.cfgFileName = args.get(key);
				continue;
			}
			if ("operation".equalsIgnoreCase(key)) {
				String op = args.get(key);
				try {
					this.operations = Operations.valueOf(op.toUpperCase());
				} catch (IllegalArgumentException e) {
					// Treating an unknown value as null lets the single check below report it and
					// reject the load.
					this.operations = null;
				}
				if (this.operations == null) {
					System_Out_Display.addSaveError("LabelCommandExtension: wrong value for 'operations':"+op);
					return false;
				}
				continue;
			}
			System_Out_Display.addSaveError("LabelCommandExtension: wrong parameter:"+key);
			return false;
		}
		System_Out_Display.addSaveMsg("LabelCommandExtension: concerned operations :" + this.operations);
		System_Out_Display.addSaveMsg("LabelCommandExtension: load properties from "+cfgFileName);
		loadProperties();
		// Loading fails when the file yields no add or remove command at all, including when it
		// could not be read, since loadProperties only logs its errors.
		if (properties.getProperty("addThirdPartySoftware").isEmpty()
				&& properties.getProperty("addThirdPartyUrl").isEmpty()
				&& properties.getProperty("addSaveCommandTo").isEmpty()
				&& properties.getProperty("removeThirdPartySoftware").isEmpty()
				&& properties.getProperty("removeThirdPartyUrl").isEmpty()
				&& properties.getProperty("removeSaveCommandTo").isEmpty()) {
			System_Out_Display.addSaveError(
					"LabelCommandExtension: no command found in " + cfgFileName);
			return false;
		}
		// Registration happens only after the configuration passed validation, so a rejected load
		// never receives events.
		ServerLabelManager.getInstance().getEventProducer().addEventListener(this);
		return true;
	}

	@Override
	public void eventReceived(Event event) {
		if (event instanceof LabelAddedOrRemovedEvent) {
			try {
				LabelAddedOrRemovedEvent labelEvent = (LabelAddedOrRemovedEvent) event;
				// Builds the keys the filter is written in: a private label "Urgent" of login
				// "user1" becomes "user1:urgent", and a public "Urgent" becomes ":urgent".
				Operation<Label, String> labelToStringOperation = new Operation<Label, String>() {
					@Override
					public String perform(Label object) {
						if (object.isPrivate()){
							return (object.getUser().getLogin() + ":" + object.getName()).toLowerCase();
						} else {
							return  ":" + object.getName().toLowerCase();
						}
					}

				};
				List<String> labelsToAddNames = VectorUtilities.collect(labelEvent
						.getLabelsToAdd(), labelToStringOperation);
				List<String> labelsToRemoveNames = VectorUtilities.collect(labelEvent
						.getLabelsToRemove(), labelToStringOperation);
				// Collections.disjoint is true against an empty filter, so with the default empty
				// list no event matches; a null filter matches every event.
				if (labels == null || !Collections.disjoint(labels, labelsToAddNames) || !Collections.disjoint(labels, labelsToRemoveNames)) {
					PropertiesObjects objs = new PropertiesObjects();
					// One object set is shared by both commands, holding the event itself under an
					// empty key plus "docs" and "patients".
					objs.put("", labelEvent);
					List<String> documentIds = labelEvent.getDocumentIds().getDocIds();
					// Headers are read with the admin identification, so document visibility does
					// not depend on who changed the labels.
					Vector<DocMM> docHeaders = labelEvent.getLorratecSQL()
							.getDocHeaders(
									documentIds,UserIdentification.getAdminUserIdentification(),
									false, false);
					objs.put("docs", new VectorPropertiesAdapter<DocMM>(docHeaders));
					List<Patient> patients = new ArrayList<Patient>();
					for (DocMM docMM : docHeaders) {
						@SuppressWarnings("unchecked")
						Vector<Patient> docPatients = docMM.getPatients();
						for (Patient patient : docPatients) {
							// Patients shared by several documents are kept only once.
							VectorUtilities.addElementUnique(patients, patient);
						}
					}
					objs.put("patients", new VectorPropertiesAdapter<Patient>(
							patients));
					// The add and remove checks are independent, so one event can trigger both
					// commands.
					if (!labelsToAddNames.isEmpty() && (labels == null || !Collections.disjoint(labels,labelsToAddNames) )) {
						System_Out_Display.addSaveMsg("LabelCommandExtension: Calling command for labels to add.");
						notify(
								objs,
								"addThirdPartySoftware",
								"addThirdPartyUrl",
								"addSaveCommandTo",
								"addOkExitCode");
					}
					if (!labelEvent.getLabelsToRemove().isEmpty() && (labels == null || !Collections.disjoint(labels,labelsToRemoveNames))) {
						System_Out_Display.addSaveMsg("LabelCommandExtension: Calling command for labels to add.");
						notify(
								objs,
								"removeThirdPartySoftware",
								"removeThirdPartyUrl",
								"removeSaveCommandTo",
								"removeOkExitCode");
					}
				} else {
					System_Out_Display.addSaveMsg("LabelCommandExtension: no labels found in "+StringUtilities.concatenateStrings(labelsToAddNames, ",")
							+ " or " + StringUtilities.concatenateStrings(labelEvent.getLabelsToRemove(), ","));
				}
			} catch (LorratecDBException | NoDBconnectionException e) {
				System_Out_Display.addSaveError(e);
			}
		}
	}

	/**
	 * IOException is logged and swallowed, so a failing add command does not stop the remove
	 * command for the same event.
	 */
	private void notify(PropertiesObjects objs, String softwareProp,
			String urlProp, String saveToProp, String exitCodeProp) {
		try {
			CommandUtilities.launchApplication(objs, properties, softwareProp,
					urlProp, saveToProp, exitCodeProp, false);
		} catch (IOException e) {
			System_Out_Display
					.addSaveError("labelCommandExtension.notify: " + e);
		}
	}

	private void loadProperties() {
		try {
			// The file name is resolved against the absolute path of the current working
			// directory.
			thisLorratecApplication.includeThisFile(cfgFileName,
					new File(".").getAbsolutePath(), true, properties);
		} catch (Exception e) {
			System_Out_Display
					.addSaveError("SeriesCommandExtension.loadProperties: impossible to load property file for "
							+ cfgFileName + " : " + e.toString());
		}
	}

}
