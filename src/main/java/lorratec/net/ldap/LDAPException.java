/*
 * Checked exception with a fixed LDAP-problem message, optionally wrapping an underlying cause.
 */
package lorratec.net.ldap;

@SuppressWarnings("serial")
public class LDAPException extends Exception {

    public LDAPException() {
        super("LDAP problem encountered");
    }
    
    public LDAPException(Throwable t) {
        super("LDAP problem encountered", t);
    }
}
