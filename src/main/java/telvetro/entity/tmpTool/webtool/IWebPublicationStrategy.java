/*
 * Ways to publish web publication data: locate the directory where generated files belong, publish
 * by name or as a list of files, and finish.
 */
package telvetro.entity.tmpTool.webtool;

import java.io.File;
import java.util.List;

import lorratec.util.LorratecProperties;

import telvetro.entity.tmpTool.cdtool.BurnException;

public interface IWebPublicationStrategy
{
	public abstract File getDirectoryWhereFilesMustBeGenerated(IWebPublicationData publicationData, String name) throws LorratecProperties.NoSuchPropertyException;

	public abstract void publish(IWebPublicationData publicationData, String name) throws BurnException;

	public abstract void publish(IWebPublicationData publicationData, List<File> files) throws BurnException;

	public abstract void finish();
}
