package lorratec.entity.tmaac.message;

import java.util.List;

import lorratec.entity.tmaa.FilterInstance;
import lorratec.net.Message;

/**
 * Carries a list of filter instances in slot 0 at security level 7. The no-argument constructor
 * stores nothing, and the getter reads slot 0 without checking the size.
 */
public class ReadyFilterMessage extends Message {
	private static final long serialVersionUID = -7504713728582572200L;

	public ReadyFilterMessage (List<FilterInstance> filterInstances) {
        setSecurityLevel(7);
		put (filterInstances);
	}

	public ReadyFilterMessage () {
        setSecurityLevel(7);
	}

	public List<FilterInstance> getFilterInstances () {
		return (List<FilterInstance>) get (0);
	}
}
