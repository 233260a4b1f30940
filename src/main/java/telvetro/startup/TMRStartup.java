/*
 * Extension that drives a BorneGUI from text commands. execute receives a couple holding the GUI
 * and a String[] of arguments, keeps the GUI in the static bg field, and passes the arguments to
 * handleCommand. handleCommand reads the first argument in any case and picks a handler that loads
 * a local file, applies a document descriptor or searches for a document. Every handler reads bg,
 * so execute must have stored a GUI before any handler runs.
 */
package telvetro.startup;

import java.util.Map;

import lorratec.entity.tmr.BorneGUI;
import lorratec.extension.Extension;
import lorratec.om.DocumentDescriptor;
import lorratec.util.System_Out_Display;
import lorratec.util.couple;

public class TMRStartup implements Extension
{

	String index = null;
	/**
	 * Shared by all instances and by the static handlers, and replaced on each execute call.
	 */
	static BorneGUI bg = null;
	public TMRStartup() {
		super();
	} // constructor
	public boolean loadExtension(Map<String,String> args) {
		return true;
	} // loadExtension
	public boolean setIndex(String indexe) {
		index = indexe;
		return true;
	} // setIndex
	public boolean init(String[] args) {
		return true;
	} // init
	public boolean finish() {
		return true;
	} // finish
	public Object execute(Object command) {
		try {
			if(! (command instanceof couple)) {
				System_Out_Display.addSaveError("telvetro.startup.TMRstartup.execute: impossible to parse execute");
				return null;
			} // if(! (command instanceof couple)) 
			// The first element of the couple must be a BorneGUI and the second a String[]; any
			// other type throws, and the catch blocks below turn that into null.
			bg = (BorneGUI)((couple)command).getFirst();
			String[] args = (String[])((couple)command).getSecond();
			return handleCommand(args);
		} // try
		catch(Exception e) {
			return null;
		} // catch(Exception e) 
		catch(Error f) {
			return null;
		} // catch(Error f) 
	} // execute
	public String getIndex() {
		return index;
	} // getIndex
	public static String handleCommand(String[] args) {
		if(args.length == 0)
			return "command is null";
		// Example: {"find","x"} becomes FIND and calls bg.findADocument("x"); an unknown word
		// returns "unable to parse command" without calling bg.
		String command = args[0].toUpperCase();
		if(command.compareTo("FILE") == 0)
			handleFile(args);
		else if(command.compareTo("DESCRIPTOR") == 0)
			handleDescriptor(args);
		else if(command.compareTo("FIND") == 0)
			handleFind(args);
		else
			return "unable to parse command";
		// Reached for all three known commands, even when the handler did nothing because args
		// held only the command word.
		return "correctly parsed";
	} // handleCommand
	
	public static void handleFile(String[] args) {
		if(args.length >= 2) {
			bg.loadADocumentLocal(args[1]);
		} // if(args.length >= 2) 
	} // handleFile
	
	public static void handleDescriptor(String[] args) {
		if(args.length >= 2) {
			DocumentDescriptor dd = DocumentDescriptor.loadFromFile(args[1]);
			// For a local descriptor, args[1] is first loaded as a plain file; in both cases the
			// descriptor is then passed to the GUI.
			if(dd.isLocal()) {
				handleFile(args);
			} // if(dd.isLocal()) 
			bg.handleDescriptor(dd);
		} // if(args.length >= 2) 
	} // handleDescriptor
	
	public static void handleFind(String[] args) {
		if(args.length >= 2) {
			bg.findADocument(args[1]);
		} // if(args.length >= 2) 
	} // handleFind
	



} // class TMRStartup
