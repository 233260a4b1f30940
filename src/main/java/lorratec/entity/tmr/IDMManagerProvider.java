/*
 * Gives callers a DMManager through one getter.
 */
package lorratec.entity.tmr;

public interface IDMManagerProvider {

    DMManager getDMManager();
}
