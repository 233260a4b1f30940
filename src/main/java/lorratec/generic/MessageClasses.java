package lorratec.generic;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import lorratec.entity.tms.remoteService.RemoteServiceMessage;

/**
 * used as a annotation
 * can be used to declare which kind of
 * messages are handled by a given class
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageClasses {
	/**
	 * Retained at runtime so the declared classes can be read by reflection.
	 */
	Class<? extends RemoteServiceMessage>[] messageClasses();
	/**
	 * Name prefix for handler methods when none is given.
	 */
	String prefix() default "handle";
}
