/*
 * Lists the three kinds of logical operation that group checks.
 */
package lorratec.om.hangingprotocol.jaxb;

public enum OperationType {
    AND, OR, NOT;
}
