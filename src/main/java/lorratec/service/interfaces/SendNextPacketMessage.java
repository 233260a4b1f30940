/*
 * Carries one packet of an element's data transfer, either one piece of a multi-packet sequence or
 * a single self-contained packet. Both constructors use buildMessage, which fixes the slot layout:
 * element id, single flag, last flag, total size, then packet bytes. An optional transfer key can
 * be appended at slot 5.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;

public class SendNextPacketMessage extends Message
{
	static final long serialVersionUID = 123456L;

	public SendNextPacketMessage(String ident, String elId, int packetNum, int nb, int totalSize, byte[] packet)
	{
		super(ident);

		// Packet numbers are zero-based: with nb = 3, packet 2 is flagged as last.
		buildMessage(elId, false, (packetNum == nb - 1), totalSize, packet);

		// The first packet gets security level 4 and every later packet gets level 7.
		if(packetNum == 0)
			this.setSecurityLevel(4);
		else
			this.setSecurityLevel(7);
	} //  SendNextPacketMessage(String,String,int,int,int,byte[])

	public SendNextPacketMessage(String ident, String elId, byte[] packet)
	{
		super(ident);

		// A single packet is flagged as both only and last, and its total size is set to -1.
		buildMessage(elId, true, true, -1, packet);

		this.setSecurityLevel(4);
	} //  SendNextPacketMessage(String,String,byte[])

	private void buildMessage(String elId, boolean single, boolean last, int totalSize, byte[] packet)
	{
		put(elId);
		put(single);
		put(last);
		put(totalSize);
		put(packet);
	} //  buildMessage(String,boolean,boolean,int,byte[])

	public String	getElId				() {return (String)get(0);}

	public boolean	isOnlyOnePacket		() {return (Boolean)get(1);}

	public boolean	isLastPacket		() {return (Boolean)get(2);}

	public int		getTotalLength		() {return (Integer)get(3);}

	public byte[]	getPacket			() {return (byte[])get(4);}
	
	/**
	 * Appends the key at slot 5, where getTransferKey looks for it. Call it once, after
	 * construction.
	 */
	public void setTransferKey(String key){
		put(key);
	}
	
	public String getTransferKey() {
		if (size() >= 6) {
			return (String) get(5);
		}
		return null;
	}

} //  SendNextPacketMessage
