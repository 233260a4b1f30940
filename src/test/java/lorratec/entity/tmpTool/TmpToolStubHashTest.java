/*
 * Calls every method of TMPToolInterface on the stub, through a proxy RemoteRef that records the
 * Method and the hash passed to each invoke. Each recorded hash is compared with one computed
 * here. To compute it, the JVM descriptor of the name and signature is built and written with
 * writeUTF. That data is hashed with SHA-1, and the first 8 bytes are folded little-endian into a
 * long.
 */
package lorratec.entity.tmpTool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.server.RemoteRef;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * tmp drives tmpTool through this stub, and the tool's RMI runtime finds each method by the
 * hash the stub sends, the first 8 bytes (little-endian) of the SHA-1 of the method's name and
 * descriptor.
 */
class TmpToolStubHashTest {

	@Test
	void everyCallSendsTheHashOfItsMethod() throws Exception {
		Map<Method, Long> sent = new HashMap<>();
		// Only the four-argument invoke(Remote, Method, Object[], long) is recorded. It returns
		// false, 0 or null to match the return type, so unboxing in the stub does not meet a null.
		RemoteRef ref = (RemoteRef) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RemoteRef.class },
				(proxy, method, args) -> {
					if ("invoke".equals(method.getName()) && args.length == 4) {
						sent.put((Method) args[1], (Long) args[3]);
						Class<?> type = ((Method) args[1]).getReturnType();
						return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null;
					}
					return null;
				});
		tmpToolSessionStarter_Stub stub = new tmpToolSessionStarter_Stub(ref);
		for (Method method : TMPToolInterface.class.getMethods()) {
			// int and long parameters get zero and others get null; reflection needs a non-null
			// value for primitives, and the hash does not depend on arguments.
			Object[] args = new Object[method.getParameterCount()];
			for (int i = 0; i < args.length; i++) {
				Class<?> type = method.getParameterTypes()[i];
				args[i] = type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
			}
			stub.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(stub, args);
			// sent.get finds the entry only if the stub passed a Method equal to the interface's;
			// Method.equals compares declaring class, name, parameters and return type.
			assertEquals(Long.valueOf(hash(method)), sent.get(method), method.getName());
		}
	}

	private static long hash(Method method) throws Exception {
		StringBuilder descriptor = new StringBuilder(method.getName()).append('(');
		for (Class<?> type : method.getParameterTypes()) {
			descriptor.append(descriptor(type));
		}
		descriptor.append(')').append(descriptor(method.getReturnType()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// writeUTF puts a two-byte length before the string, and those bytes are hashed too.
		new DataOutputStream(bytes).writeUTF(descriptor.toString());
		byte[] sha = MessageDigest.getInstance("SHA").digest(bytes.toByteArray());
		long hash = 0;
		for (int i = 0; i < 8; i++) {
			// Byte i fills bits 8i to 8i+7, so sha[0] is lowest; & 0xFF stops negative bytes from
			// sign-extending. For example, sha[0]=0x01 and sha[1]=0x02 with the rest zero give
			// 0x0201.
			hash += ((long) (sha[i] & 0xFF)) << (i * 8);
		}
		return hash;
	}

	private static String descriptor(Class<?> type) {
		if (type == void.class) {
			return "V";
		}
		if (type.isPrimitive()) {
			// A zero-length primitive array has a class name like "[I", whose second character is
			// the one-letter descriptor.
			return String.valueOf(java.lang.reflect.Array.newInstance(type, 0).getClass().getName().charAt(1));
		}
		// An array's name is already in descriptor form, such as "[Ljava.lang.String;", and needs
		// only dots turned into slashes; other classes become "L" + name + ";".
		return type.isArray() ? type.getName().replace('.', '/') : "L" + type.getName().replace('.', '/') + ";";
	}
}
