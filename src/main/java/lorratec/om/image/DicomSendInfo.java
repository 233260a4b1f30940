/*
 * Holds one DICOM destination preset: address, port, own, destination and move AE titles, plus the
 * name and site from Info. read and write move the name and five fields as six text lines in a
 * fixed order, and the site is not part of that text. openDialog edits the preset in a properties
 * dialog.
 */
package lorratec.om.image;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;

public class DicomSendInfo extends Info {
	/**
	 * Package-private, so DicomSendChooser reads ip, port and the AE titles directly.
	 */
	String ip;
	
	String port;
	
	String myAeTitle;
	
	String hisAeTitle;

	private String moveAeTitle;
	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}
	
	/**
	 * @return the port
	 */
	public String getPort() {
		return port;
	}
	/**
	 * @return the myAeTitle
	 */
	public String getMyAeTitle() {
		return myAeTitle;
	}
	/**
	 * @return the hisAeTitle
	 */
	public String getHisAeTitle() {
		return hisAeTitle;
	}
	/**
	 * @return the moveAeTitle
	 */
	public String getMoveAeTitle() {
		return moveAeTitle;
	}


	public DicomSendInfo() {
		super();

		this.ip = "";
		this.port = "";
		this.myAeTitle = "";
		this.hisAeTitle = "";
		this.moveAeTitle = "";
	}

	public DicomSendInfo(String ip, String port, String me, String dest,String move,String nameP) {
		super(nameP);

		this.ip=ip;
		this.port=port;
		this.myAeTitle=me;
		this.hisAeTitle=dest;
		this.moveAeTitle=move;
	}

	public DicomSendInfo(String ip, String port, String me, String dest,String move,String nameP,String siteName) {
		this(ip,port,me,dest,move,nameP);

		this.setSiteName(siteName);
	}

	/**
	 * Copies the name and five fields but not the site name.
	 */
	public void copy(DicomSendInfo in) {

		name = in.name;
		myAeTitle = in.myAeTitle;
		ip = in.ip;
		port = in.port;
		hisAeTitle=in.hisAeTitle;
		moveAeTitle=in.moveAeTitle;
	}

	/**
	 * The line order must match write; an early end of stream leaves later fields null, since
	 * readLine returns null there.
	 */
	@Override
	protected void read(BufferedReader inFile) throws Exception {
		name=inFile.readLine();
		ip=inFile.readLine();
		port=inFile.readLine();
		myAeTitle=inFile.readLine();
		hisAeTitle=inFile.readLine();
		moveAeTitle=inFile.readLine();
	}

	@Override
	public String toString() {
		return 	"DicomSendInfo "+
				this.ip+" "+
				this.port+" "+
				this.myAeTitle+" "+
				this.hisAeTitle+" "+
				this.moveAeTitle;
	}

	/**
	 * One value per line; a value containing a newline would shift every following field when read
	 * back.
	 */
	protected void write(BufferedWriter raf) throws Exception {

		raf.write(name+"\n");
		raf.write(ip+"\n");
		raf.write(port+"\n");
		raf.write(myAeTitle+"\n");
		raf.write(hisAeTitle+"\n");
		raf.write(moveAeTitle+"\n");
	}
	public void openDialog(Frame owner) {

		new DicomSendPropertiesDialog(owner,this).setVisible(true);
	}
}
