package lorratec.net;

import java.util.Vector;

/**
 * A raw Vector subclass with no members besides its serialization id.
 */
public class DnsMessage extends Vector
{
	private static final long serialVersionUID = -1506570237777912126L;
}
