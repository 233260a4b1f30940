/*
 * Extends a document's id, location and local flag with a display name, server, user, command,
 * exam id, patient id and a minimize flag, and persists them as KEY=value text lines. loadFromFile
 * reads a file line by line and hands each line to handleToken, which sets the field named by its
 * key. saveToFile writes the fields back in the same line format.
 */
package lorratec.om;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;

public class DocumentDescriptor extends DocumentLocator {

	// ========== CHAMPS ==========
	String name;
	String server;
	String user;
	String command;
	String examId;
	String patientId;

	boolean minimizeStart;

	// ========== CONSTRUCTEURS ==========
	public DocumentDescriptor() {
		// Starts with no id, no location and the local flag false; loadFromFile begins from this
		// and fills fields from the file.
		super(null, null, false);
	}

	public DocumentDescriptor(String messageId, String loc, String messageDesc, boolean messageIsLocal,
			String server, String user, boolean minimizeStart) {
		super(messageId, loc, messageIsLocal);
		setName(messageDesc);
		setServer(server);
		setUser(user);
		setMinimizeStart(minimizeStart);
	}

	// ========== GETTERS/SETTERS ==========
	public String getName() {
		return name;
	}

	public void setName(String messageName) {
		name = messageName;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setExamId(String examId) {
		this.examId = examId;
	}

	public String getExamId() {
		return examId;
	}

	public String getUser() {
		return user;
	}

	public void setMinimizeStart(boolean minimize) {
		minimizeStart = minimize;
	}

	public boolean getMinimizeStart() {
		return minimizeStart;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	// ========== MÉTHODES PRINCIPALES ==========
	@Override
	public String toString() {
		return super.toString() + " name : " + name + " server : " + server + " user : " + user
				+ " minimize? " + (minimizeStart ? "true" : "false");
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getPatientId() {
		return patientId;
	}

	public static DocumentDescriptor loadFromFile(String inputFileName) {

		DataInputStream input = null;
		String line;

		DocumentDescriptor messageDescriptor = new DocumentDescriptor();

		try {
			input = new DataInputStream(
					new BufferedInputStream(new SentinelFileInputStream(inputFileName), 128));
			line = null;
		} catch (FileNotFoundException e) {
			System_Out_Display.addSaveError("DocumentDescriptor.loadFromFile: Source File Not Present "
					+ e.toString());
			return null;
		}
		try {
			// Reads until the buffered stream reports nothing available; each line is parsed on
			// its own, so unknown or malformed lines do not stop the load.
			while (input.available() != 0) {
				line = input.readLine();
				handleToken(messageDescriptor, line);
			}
			try {
				input.close();
			} catch (Exception e) {
			}
		} catch (Exception e) {
			try {
				input.close();
			} catch (Exception i) {
			}

			System_Out_Display.addSaveError(
					"DocumentDescriptor.loadFromFile: error in reading serverInfo " + e.toString());
		}
		return messageDescriptor;
	}

	public boolean saveToFile(String traceFile) {

		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(traceFile)));
			// Booleans are written as yes or no, which is what handleToken reads back; a null
			// field is written as the text "null".
			dos.writeBytes("COMMAND=" + getCommand() + "\n");
			dos.writeBytes("IDENTIFIER=" + this.getIdentification() + "\n");
			dos.writeBytes("PATH=" + this.getLocation() + "\n");
			dos.writeBytes("NAME=" + this.getName() + "\n");
			dos.writeBytes("LOCAL=" + (this.isLocal() ? "yes" : "no") + "\n");
			dos.writeBytes("SERVER=" + this.getServer() + "\n");
			dos.writeBytes("USER=" + this.getUser() + "\n");
			dos.writeBytes("MINIMIZE=" + (this.getMinimizeStart() ? "yes" : "no") + "\n");
			dos.writeBytes("EXAMID=" + this.examId);

			dos.close();
		} catch (Exception ex) {
			try {
				dos.close();
			} catch (Exception i) {
			}
			System_Out_Display.addSaveError("DocumentDescriptor.saveToFile: traceFile : " + ex.toString());
		}
		return true;
	}

	// ========== MÉTHODES STATIQUES ==========
	public static boolean handleToken(DocumentDescriptor descriptor, String token) {
		StringTokenizer st;
		String workString;

		// Splitting on "=" means only the text up to a following "=" becomes the value, so
		// "PATH=a=b" sets location "a". A line such as "NAME=" has a single token, so it returns
		// false and changes nothing.
		st = new StringTokenizer(token, "=");
		if (st.countTokens() < 2)
			return false;

		// Keys match regardless of case, so "server=x" and "SERVER=x" both set the server.
		workString = new String(st.nextToken().trim().toUpperCase());

		if (workString.compareTo("IDENTIFIER") == 0) {
			descriptor.setIdentification(st.nextToken().trim());
		} else if (workString.compareTo("PATH") == 0) {
			// PATH and NAME keep their surrounding spaces; every other value is trimmed.
			descriptor.setLocation(st.nextToken());
		} else if (workString.compareTo("NAME") == 0) {
			descriptor.setName(st.nextToken());
		} else if (workString.compareTo("LOCAL") == 0) {
			workString = st.nextToken();
			workString = workString.trim().toLowerCase();
			// Only "yes" in any case sets true; "no", "true" or any other text sets false.
			if (workString.compareTo("yes") == 0)
				descriptor.setLocal(true);
			else
				descriptor.setLocal(false);
		} else if (workString.compareTo("SERVER") == 0) {
			descriptor.setServer(st.nextToken().trim());
		} else if (workString.compareTo("USER") == 0) {
			descriptor.setUser(st.nextToken().trim());
		} else if (workString.compareTo("MINIMIZE") == 0) {
			workString = st.nextToken();
			workString = workString.trim().toLowerCase();
			if (workString.compareTo("yes") == 0)
				descriptor.setMinimizeStart(true);
			else
				descriptor.setMinimizeStart(false);
		} else if (workString.compareTo("COMMAND") == 0) {
			descriptor.setCommand(st.nextToken().trim());
		} else if (workString.compareTo("EXAMID") == 0) {
			descriptor.setExamId(st.nextToken().trim());
		} else if (workString.compareTo("PATIENTID") == 0) {
			descriptor.setPatientId(st.nextToken().trim());
		}
		// Unknown keys are ignored but still count as handled, so true only means the line had a
		// key and a value.
		return true;
	}
}
