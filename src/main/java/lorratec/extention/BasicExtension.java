/*
 * Gives Extension a default implementation: index access and loadExtension are final,
 * loadExtension and finish delegate to protected hooks that return true, init stores its
 * arguments, and execute returns null.
 */
package lorratec.extention;

import java.util.Map;

import lorratec.extension.Extension;

public class BasicExtension implements Extension
{
	public final boolean setIndex(String pIndex){ index = pIndex ; return true ; }

	public final String getIndex(){ return index ; }

	public final boolean loadExtension(Map<String,String> args)
	{ return performLoadingOperations( args ) ; }

	public	boolean finish()
	{ return performFinishingOperations() ; }

	public boolean init(String[] args){ this.args = args; return true ; }

	public Object execute(Object command){ return null ; }
	
	protected boolean performLoadingOperations(Map<String,String> args)
	{ return true ; } ;
		
	protected boolean performFinishingOperations()
	{ return true ; } ;
	
	private String[] args ;
	private String index = null ;
}
