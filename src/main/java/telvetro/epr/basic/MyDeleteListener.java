package telvetro.epr.basic;

import lorratec.om.DeleteListener;
import lorratec.om.dm;

public class MyDeleteListener extends MyBasicAbstractListener implements DeleteListener // this is called each time an element is deleted.
{

	/**
	 * A deletion given only by a string writes nothing and always reports success.
	 */
	public boolean handleDeleted(String s) {	
		return true;
	}

	public boolean handleDeleted(dm theDocument)  {
		return handle(theDocument, "DELETE");
	}

}
