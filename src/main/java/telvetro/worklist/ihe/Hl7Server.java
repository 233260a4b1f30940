package telvetro.worklist.ihe;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.app.SimpleServer;
import ca.uhn.hl7v2.llp.HL7Reader;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.LowerLayerProtocol;
import ca.uhn.hl7v2.llp.MinLLPReader;
import ca.uhn.hl7v2.llp.MinLowerLayerProtocol;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.hl7.hapi.LorratecPipeParserFactory;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

/**
 * HL7 Server working on specific port
 */
public class Hl7Server extends SimpleServer {
	/**
	 * very basic HL7 Low Layer Protocol reader
	 */

	public static class LorratecMinLLPReader extends MinLLPReader {

		/** Reader on the incoming stream */
		private BufferedReader myReader;

		/**
		 * MLLP framing: a frame is start-block 0x0B, payload, end-block 0x1C, then carriage return
		 * 13.
		 */
		private final static char END_MESSAGE = (char) 0x1C;
		private final static char START_MESSAGE = (char) 0x0B;
		private final static char LAST_CHARACTER = 13;

		public LorratecMinLLPReader() {

		}

		public LorratecMinLLPReader(InputStream in) throws java.io.IOException {
			setInputStream(in);
		}

		/**
		 * The encoding comes from the 'hl7Encoding' property. If it is empty or unset, the
		 * platform default is used. If the name is unsupported, the available charsets are logged
		 * and ASCII is used.
		 */
		public synchronized void setInputStream(InputStream in) throws IOException {
			String hl7Encoding = thisLorratecApplication.getProperties("hl7Encoding", null);
			try {
				if (hl7Encoding == null || hl7Encoding.isEmpty()) {
					System_Out_Display
							.addSaveMsg("HL7: Using default encoding. In case of problem with accented characters, consider using another encoding, by modifying the 'hl7Encoding' property");
					myReader = new BufferedReader(new InputStreamReader(in));
				} else {
					System_Out_Display
							.addSaveMsg("HL7: Using encoding '"
									+ hl7Encoding
									+ "'. In case of problem with accented characters, consider using another encoding, by modifying the 'hl7Encoding' property");
					myReader = new BufferedReader(new InputStreamReader(in, hl7Encoding));
				}
			} catch (UnsupportedEncodingException e) {
				System_Out_Display.addSaveError("HL7: Unsupported encoding for HL7: " + e.getMessage());
				Vector<Object> charsetsAliases = VectorUtilities.collect(Charset.availableCharsets().values(),
						new Operation<Charset, Object>() {
					public Object perform(Charset object) {
						return object.name();
					}
				});
				System_Out_Display.addSaveError("HL7: Available Encodings are "
						+ StringUtilities.concatenateStrings(charsetsAliases, " or "));
				System_Out_Display.addSaveMsg("HL7: Using ASCII encoding");
				myReader = new BufferedReader(new InputStreamReader(in, "ASCII"));
			}
		}

		/**
		 * Reads the message from the InputStream and returns it. A message starts with a start of message character and is
		 * terminated by an end of message character followed by a return character, otherwise, an LLPException is thrown. The
		 * framing characters are not included in the returned message. This method blocks until a whole message has been
		 * transmitted.
		 * 
		 * @return A string representing the message.
		 * @throws java.io.IOException
		 *             if a read error occurs
		 */
		public synchronized String getMessage() throws LLPException, IOException {
			int c;
			StringBuffer s_buffer = new StringBuffer();
			boolean end_of_message = false;

			// read MLLP header
			c = myReader.read();
			// End of stream before a frame starts is reported as IOException, which distinguishes
			// a closed connection from a framing error.
			if (c == -1) {
				throw new IOException("read() from InputStream returns -1");
			}
			LowerLayerProtocol.logCharacterReceived(c);
			if (c != START_MESSAGE) {
				throw new LLPException(
						"Message violates the minimal lower layer protocol: no start of message indicator received.");
			}

			while (!end_of_message) {
				c = myReader.read();
				// End of stream inside a frame is a protocol violation.
				if (c == -1) {
					throw new LLPException(
							"Message violates the minimal lower protocol: message terminated without a terminating character.");
				}
				LowerLayerProtocol.logCharacterReceived(c);
				if (c == END_MESSAGE) {
					// read the return character following the end of message
					c = myReader.read();
					if (c >= 0)
						LowerLayerProtocol.logCharacterReceived(c);
					if (c != LAST_CHARACTER) {
						throw new LLPException(
								"Message violates the minimal lower layer protocol: message terminator not followed by a return character.");
					} else {
						end_of_message = true;
						// Leaves the loop without appending the terminator, so framing characters
						// never appear in the result.
						continue;
					}
				}
				s_buffer.append((char) c);
			}
			return s_buffer.toString();
		}

		public synchronized void close() throws java.io.IOException {
			myReader.close();
		}

	}

	/**
	 * very basic HL7 Low Layer Protocol using LorratecMinLLPReader
	 */
	public static class LorratecMinLLProtocol extends MinLowerLayerProtocol {
		public HL7Reader getReader(InputStream in) throws LLPException {
			try {
				return new LorratecMinLLPReader(in);
			} catch (IOException e) {
				throw new LLPException("Can't create MinLLPReader with the given input stream: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * this interface allows the associated Hl7 Procedure manager to process received HL7 messages
	 */
	public static interface IHl7MsgListener {
		void onHl7Msg(Message msg) throws ApplicationException;
	}

	private boolean isRunning = false;
	Hl7Application application;
	public static String hl7Encoding;

	/**
	 * creates a new integrated Server on given port
	 * 
	 * @param port
	 */
	public Hl7Server(int port) {
		super(port, new LorratecMinLLProtocol(), LorratecPipeParserFactory.getNoValidationPipeParser());
		// create a new connection acceptor daemon on the port
		// do not initiate the connection yet
		this.application = new Hl7Application();
		// Wildcards route every message type and trigger event to this single application.
		registerApplication("*", "*", application);
		System_Out_Display.addSaveMsg("HL7Server: created for port :" + port);
		// Registers itself with the factory for this port on construction.
		Hl7ServerFactory.getInstance().addHl7server(port, this);
	}

	public void addListener(IHl7MsgListener listener) {
		application.listeners.addElement(listener);
	}

	private static class Hl7Application extends DefaultApplication {
		/**
		 * object using the HL7 messages
		 */
		Vector listeners = new Vector();

		public Hl7Application() {
		}

		/**
		 * marks the acknowledgement as accepted
		 */
		public void fillDetails(Message ack) throws ApplicationException {
			try {
				Segment msa = (Segment) (ack.get("MSA"));
				// MSA-1 = AA marks the message as accepted. If that fails, the error is only
				// logged and the ack is still returned.
				Terser.set(msa, 1, 0, 1, 1, "AA");
			} catch (HL7Exception e) {
				System_Out_Display.addSaveError(e, "Hl7Server: Error while building ACK message " + e);
			}
		}

		/**
		 * Builds the default acknowledgement and forwards the incoming message to every listener.
		 * 
		 * @param in
		 *            the incoming message
		 * @throws ApplicationException
		 *             if a listener fails to process the message
		 */
		public Message processMessage(Message in) throws ApplicationException {
			// The acknowledgement is built before listeners run. If a listener throws, this ack is
			// not returned and the remaining listeners are skipped.
			Message msg = super.processMessage(in);
			for (int i = 0; i < listeners.size(); i++) {
				IHl7MsgListener listener = (IHl7MsgListener) listeners.elementAt(i);
				listener.onHl7Msg(in);
			}
			return msg;
		}
	}

	public static void main(String[] args) {
		if (args.length < 1 || args.length > 2) {
			System.out.println("Usage: ca.uhn.hl7v2.app.SimpleServer port_num [application_spec_file_name]");
			System.exit(1);
		}
		int port = 0;
		try {
			port = Integer.parseInt(args[0]);
		} catch (NumberFormatException e) {
			System.err.println("The given port (" + args[0] + ") is not an integer.");
			System.exit(1);
		}

		try {
			Hl7Server server = new Hl7Server(port);
			server.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void start() {
		// Repeated start calls are ignored while the accept loop is running.
		if (isRunning)
			return;
		isRunning = true;
		System_Out_Display.addSaveMsg("HL7Server: started");
		super.start();
	}

	public void run() {
		try {
			super.run();
		} finally {
			// Once the accept loop ends, the flag is cleared and the factory no longer lists this
			// server.
			isRunning = false;
			Hl7ServerFactory.getInstance().removeHl7server(this);
		}
	}

	public static String getHL7Encoding() {
		if (hl7Encoding == null) {
			String hl7Encoding = thisLorratecApplication.getProperties("hl7Encoding", null);
			if (hl7Encoding == null || hl7Encoding.isEmpty()) {
				System_Out_Display
						.addSaveMsg("HL7: Using default encoding. In case of problem with accented characters, consider using another encoding, by modifying the 'hl7Encoding' property");
				// An empty string caches "no encoding configured", so the property is read only
				// once; callers then get null.
				Hl7Server.hl7Encoding = "";
			} else {
				System_Out_Display
						.addSaveMsg("HL7: Using encoding '"
								+ hl7Encoding
								+ "'. In case of problem with accented characters, consider using another encoding, by modifying the 'hl7Encoding' property");
				Hl7Server.hl7Encoding = hl7Encoding;
			}
		}
		if (Hl7Server.hl7Encoding.isEmpty()) {
			return null;
		} else {
			// This refers to the static cached value, because the local variable above exists only
			// inside the if block.
			return hl7Encoding;
		}
	}
}
