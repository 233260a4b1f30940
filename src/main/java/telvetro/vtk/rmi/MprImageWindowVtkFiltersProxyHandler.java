/*
 * Intercepts calls on a proxy for a remote image-window filter object and answers pixel-data
 * requests from a process-wide cache of recent results. Every other call is passed unchanged to
 * the base handler. On a cache miss the handler calls the processing server stub while holding the
 * stub's lock. It stores any non-null result under a key built from the input VTK id, the input
 * modification timestamp and a clone of the filter parameters. The cache keeps at most twenty
 * entries and evicts the least recently used one.
 */
package telvetro.vtk.rmi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;

import lorratec.util.System_Out_Display;

import telvetro.vtk.VtkProcessingServerRemoteInterface;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFilterParams;
import telvetro.vtk.interfaces.lorratec.ScalarDataAndInformation;
import telvetro.vtk.vtkObjectIdentification;

public class MprImageWindowVtkFiltersProxyHandler extends vtkProcessingServerProxyHandler {
	
	/**
	 * Upper bound on cached results, checked after each insertion.
	 */
	private static final int MAX_SCALAR_DATA_CACHE_SIZE = 20;

	/**
	 * Cache key that matches only when the input id, the timestamp (both null or equal) and the
	 * filter parameters are all equal. A changed timestamp for the same input therefore misses the
	 * cache.
	 */
	private static class ScalarDataCacheKey {
		private long inputVtkId;
		private MprImageWindowVtkFilterParams params;
		
		// can be null
		private final Long inputModificationTimestamp;

		public ScalarDataCacheKey(long inputVtkId, Long inputModificationTimestamp, MprImageWindowVtkFilterParams params) {
			super();
			this.inputVtkId = inputVtkId;
			this.inputModificationTimestamp = inputModificationTimestamp;
			this.params = params;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			// An exact class comparison, not instanceof, so only another key of this same class
			// can ever match.
			if (!obj.getClass().equals(getClass())) {
				return false;
			}
			ScalarDataCacheKey key = (ScalarDataCacheKey) obj;
			return inputVtkId == key.inputVtkId &&
					((inputModificationTimestamp == null && key.inputModificationTimestamp == null) ||
							(inputModificationTimestamp != null && inputModificationTimestamp.equals(key.inputModificationTimestamp))) &&  
					params.equals(key.params);
		}

		@Override
		public int hashCode() {
			// Derived from a string such as "42-1000-7" for id 42, timestamp 1000 and a params
			// hash of 7. A null timestamp prints as "null", which keeps its hash consistent with
			// equals.
			return (inputVtkId + "-" + inputModificationTimestamp + "-" + params.hashCode()).hashCode();
		}
		
	}
	/**
	 * Static, so one cache is shared by every handler instance. The true flag puts the map in
	 * access order, so the first key during iteration is the least recently read or written one.
	 */
	private static LinkedHashMap<ScalarDataCacheKey, ScalarDataAndInformation> scalarDataCache = new LinkedHashMap<ScalarDataCacheKey, ScalarDataAndInformation>(MAX_SCALAR_DATA_CACHE_SIZE, 0.75f, true);
	
	public MprImageWindowVtkFiltersProxyHandler(vtkObjectIdentification remoteObject, vtkProcessingServerRemoteStub sub) {
		super(remoteObject, sub);
	}
	
	/**
	 * Reverses a GZIP-wrapped Java serialization: it reads one object from the gzip stream over
	 * the byte array.
	 */
	private Object uncompressData(byte[] compressedBuffer) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bais = new ByteArrayInputStream(compressedBuffer);
		GZIPInputStream gzipin = new GZIPInputStream(bais);
		ObjectInputStream in = new ObjectInputStream(gzipin);
		return in.readObject();
	}
	
	/**
	 * Clones the parameters before using them as a key, so later changes by the caller to the same
	 * params object cannot alter a stored key and break its lookup. If cloning fails, the error is
	 * logged and nothing is cached.
	 */
	private void saveScalaDataInCache(ScalarDataAndInformation value, long vtkId, Long modificationTimestamp, MprImageWindowVtkFilterParams filterParams) {
		try {
			ScalarDataCacheKey key = new ScalarDataCacheKey(vtkId, modificationTimestamp, filterParams.clone());
			synchronized(scalarDataCache) {
				scalarDataCache.put(key, value);
				// For example, the 21st insertion leaves 21 entries, so the single oldest-accessed
				// key is removed to bring the size back to 20.
				if (scalarDataCache.size() > MAX_SCALAR_DATA_CACHE_SIZE) {
					// removing least recently used entry
					ScalarDataCacheKey toRemove = scalarDataCache.keySet().iterator().next();
					scalarDataCache.remove(toRemove);
				}
			}
		} catch(CloneNotSupportedException e) {
			System_Out_Display.addSaveError(e);
		}
	}
	
	/**
	 * The read is synchronized too, because a get on an access-ordered LinkedHashMap reorders
	 * entries and so changes the map.
	 */
	private ScalarDataAndInformation getCachedScalarData(Long inputVtkId, Long inputModificationTimestamp, MprImageWindowVtkFilterParams filterParams) {
		ScalarDataCacheKey key = new ScalarDataCacheKey(inputVtkId, inputModificationTimestamp, filterParams);
		synchronized(scalarDataCache) {
			return scalarDataCache.get(key);
		}
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		
		// Only a three-argument call whose third argument is filter params takes the cached path.
		// The first two arguments are then cast to Long as the input id and the modification
		// timestamp.
		if (method.getName().equals("getImagePixelData") && args.length == 3 && args[2] instanceof MprImageWindowVtkFilterParams) {
			return invokeGetImagePixelData(proxy, method, (Long)args[0], (Long)args[1], (MprImageWindowVtkFilterParams)args[2]);
		}
		
		return super.invoke(proxy, method, args);
	}

	private Object invokeGetImagePixelData(Object proxy, Method method, Long inputVtkId, Long inputModificationTimestamp, MprImageWindowVtkFilterParams filterParams) throws Throwable {
		// A hit returns the shared cached object itself, with no remote call and no logging.
		ScalarDataAndInformation cachedValue = getCachedScalarData(inputVtkId, inputModificationTimestamp, filterParams);
		if (cachedValue != null) {
			return cachedValue;
		}
		
		vtkProcessingServerRemoteStub remoteServer = getProcessingServerStub(); 
		if (remoteServer.isLoggingActive()) {
			System.out.println("+" + System.currentTimeMillis() + "," + getRemoteObject() + " Invoke method " + "getImagePixelData");
		}
		
		Object remoteResult = null;
		try {
			// The stub's lock serializes remote calls and the check for a stopped server, so the
			// remote object cannot be cleared between the null test and the invoke.
			synchronized (processingServerStub.getLock()) {
				// on verifie synchronisée le stub
				VtkProcessingServerRemoteInterface remObj = processingServerStub.getRemoteObject();
				if (remObj == null) {
					throw new RemoteException("vtkProcessingServer not running anymore.");
				}
				
				if (processingServerStub.isLoggingActive()) {
					System.out.println(System.currentTimeMillis() + "," + remoteObject + " Invoke method " + method);
				}
				
				// Only the filter params are forwarded, with their class name as the single
				// parameter type. The id and timestamp serve only for the local cache key.
				remoteResult = remObj.invoke(remoteObject, method.getName(), new String[] {MprImageWindowVtkFilterParams.class.getName()}, new Object[] {filterParams});
			}
		} catch (RemoteException e) {
			System_Out_Display.addSaveError("Error while calling the local processing server:" + e.toString());
			processingServerStub.onRemoteException(e);
			throw e;
		}
		
		ScalarDataAndInformation result = (ScalarDataAndInformation)remoteResult;
		if (remoteServer.isLoggingActive()) {
			System.out.println("-" + System.currentTimeMillis() + "," + getRemoteObject() + " done");
		}
		// Null results are not cached, so a later identical request goes back to the server.
		if (result != null) {
			if (remoteServer.isLoggingActive()) {
				System.out.println("-" + System.currentTimeMillis() + "," + getRemoteObject() + " after decompression");
			}
			saveScalaDataInCache(result, inputVtkId, inputModificationTimestamp, filterParams);
			
		} 
		return result;
	}
}
