/*
 * A completing text field over a map of issuers that suggests either the map's keys or the
 * issuers' namespaces, depending on a mode flag. It starts on keys. switchSearch flips the mode
 * and swaps the suggestion list. getIssuer places the typed text in the Issuer constructor's third
 * argument in key mode and in its second argument in namespace mode.
 */
package lorratec.om.label.gui;

import java.util.Map;

import lorratec.awt.completer.CompleterTextField;
import lorratec.db.identifier.Issuer;

public class IssuerCompleterTextField extends CompleterTextField
{

	private final String[] oid;
	private final String[] namespaces;
	public boolean usedOid = true;
	public IssuerCompleterTextField(Map<String, Issuer> oidMap)
	{
		super(oidMap.keySet().toArray());
		this.oid = oidMap.keySet().toArray(String[]::new);
		this.namespaces = oidMap.values().parallelStream().map(issuer -> issuer.namespace).toArray(String[]::new);
	}

	public void switchSearch()
	{
		// Each call flips the mode, so two calls return the field to key suggestions.
		usedOid = !usedOid;
		if (usedOid){
			setCompleterMatches(oid);
		} else {
			setCompleterMatches(namespaces);
		}
	}

	public Issuer getIssuer()
	{
		if (usedOid){
			return new Issuer(null,null,getText());
		} else {
			return new Issuer(null,getText(),null);
		}
	}
}
