package lorratec.net.ldap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.Test;

/**
 * A connector in authentication mode 'none' reaches the directory anonymously, but a user's login check must still
 * bind that user's own credentials.
 */
class LDAPConnectorUniqueTest {

	/** A directory that takes an anonymous bind, or a simple bind of doctor1 with his password. */
	public static class Directory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
			boolean anonymous = "none".equals(env.get(Context.SECURITY_AUTHENTICATION));
			boolean doctor1 = "simple".equals(env.get(Context.SECURITY_AUTHENTICATION))
					&& "uid=doctor1,dc=hospital,dc=fr".equals(env.get(Context.SECURITY_PRINCIPAL))
					&& "secret".equals(env.get(Context.SECURITY_CREDENTIALS));
			if (!anonymous && !doctor1) {
				throw new AuthenticationException("invalid credentials");
			}
			return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LdapContext.class }, (p, m, a) -> null);
		}
	}

	@Test
	void wrongPasswordFailsInNoneMode() throws Exception {
		LDAPConnectorUnique connector = new LDAPConnectorUnique("primary", "ldap://directory/", null, null, "follow", "none");
		Field factory = LDAPConnectorUnique.class.getDeclaredField("initialContextFactory");
		factory.setAccessible(true);
		factory.set(connector, Directory.class.getName());

		assertTrue(connector.checkConnection());
		assertTrue(connector.checkAuthentication("uid=doctor1,dc=hospital,dc=fr", "secret"));
		assertFalse(connector.checkAuthentication("uid=doctor1,dc=hospital,dc=fr", "wrong"));
	}
}
