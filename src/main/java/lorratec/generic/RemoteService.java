package lorratec.generic;

/**
 * simple 'marker' interface to tell some given class
 * is a 'possible' object for remote execution
 * However, as this interface is empty, it has no methods, thus
 * you have to define yourself the methods which
 * are potentially called by the extra messages related to this class
 */
public interface RemoteService {

}
