/*
 * Declares getters and setters for an icon's bytes and its URL string.
 */
package lorratec.db;

public interface IIconProvider {
  
    public byte[] getIcon();
    
    public void setIcon(byte[] icon);
    
    public String getIconUrl();
    
    public void setIconUrl(String iconUrl);
}
