/*
 * Contract for data that can be published to the web: an identifying media name, a numeric id, a
 * progress model, an anonymization flag and a session key.
 */
package telvetro.entity.tmpTool.webtool;

import lorratec.entity.tmpTool.SessionProgressModel;
import lorratec.util.FileTemplateException;
import lorratec.util.LorratecProperties;

public interface IWebPublicationData
{
	public abstract String getMediaId();

	public abstract long getId();

	public abstract SessionProgressModel getProgressModel();

	public abstract boolean mustBeAnonymized();

	public abstract String getSessionKey() throws LorratecProperties.NoSuchPropertyException, FileTemplateException;
}
