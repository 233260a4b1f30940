/*
 * Static shortcut that marks a named library and major version as loaded in the JNILibraryLoader
 * singleton.
 */
package com.xuggle.ferry;

public class JNILibraryLoaderHack
{
	public static void setLoadedLibrary(String aLibraryName, Long aMajorVersion)
	{
		JNILibraryLoader.getInstance().setLoadedLibrary(aLibraryName, aMajorVersion);
	}
}
