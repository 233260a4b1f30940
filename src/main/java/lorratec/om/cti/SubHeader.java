/*
 * Empty base type with only a no-argument constructor; ImageSubHeader extends it.
 */
package lorratec.om.cti;

public class SubHeader
{
	public SubHeader() {}
}
