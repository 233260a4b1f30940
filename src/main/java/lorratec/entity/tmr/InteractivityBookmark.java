/*
 * Mutable holder for a named bookmark of a user, IP address, port and description, all kept as
 * strings; the constructor sets every field and each can be changed later through its setter.
 */
package lorratec.entity.tmr;

public class InteractivityBookmark {
	String name;
	String user;
	String ip;
	String port;
	String description;
	public InteractivityBookmark(String n, String u, String i, String p, String d){
		this.name = n;
		this.user = u;
		this.ip = i;
		this.port = p;
		this.description = d;
	}
	public void setName(String n) {this.name = n;}
	public void setUser(String u) {this.user = u;}
	public void setIp(String i) {this.ip = i;}
	public void setPort(String p) {this.port = p;}
	
	public String getDescription() {return description;}
	public void setDescription(String description) {this.description = description;}
	public String getPort() {return port;}
	public String getIp() {return ip;}
	public String getName() {return name;}
	public String getUser() {return user;}
}
