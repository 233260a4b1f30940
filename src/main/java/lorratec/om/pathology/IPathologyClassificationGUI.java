/*
 * Contract for a classification dialog: show it, then read the chosen keyword.
 */
package lorratec.om.pathology;

public interface IPathologyClassificationGUI {
	public void setVisible();
	public String getKeyword();
}
