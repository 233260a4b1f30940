/*
 * Answers a GetHtmlUtilitiesConfigurationMessage with the name "htmlConversion.txt" and that
 * file's text, read from the localCfgPath directory, the same file HtmlUtilities loads. On any
 * failure the error is logged and the answer carries an ErrorMessage instead.
 */
package lorratec.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;

public class GetHtmlUtilitiesConfigurationMessageHandler implements MessageHandler<GetHtmlUtilitiesConfigurationMessage> 
{
	private final ServerUserInstancesManager serverUserInstancesManager;
	public GetHtmlUtilitiesConfigurationMessageHandler(ServerUserInstancesManager serverUserInstancesManager) {
		this.serverUserInstancesManager=serverUserInstancesManager;
	}

	public Message perform(GetHtmlUtilitiesConfigurationMessage msg, MomoRMIImpl momoRMIImpl) 
	{
		Message answer;
		answer=new Message();

		BufferedReader bufferedReader=null;
		try
		{ 	

			String line;
			String fileContent = new String();
			
			String fileName = "htmlConversion.txt";
			bufferedReader = 
					new BufferedReader( 
							new FileReader(new File(
									thisLorratecApplication.getProperties("localCfgPath"), 
									fileName))); 
			line=null;
			// readLine drops line terminators and each line is rejoined with "\n", so CRLF files
			// arrive as LF and non-empty content always ends with a newline.
			while ((line=bufferedReader.readLine())!=null)
			{
				// strip a leading byte order mark
				if(!line.isEmpty() && line.codePointAt(0) == 0xFEFF){
					line = line.substring(1, line.length());
				}
				fileContent += line+"\n";
			}
			
			bufferedReader.close();
			
			// On success the answer holds two values in this order: the file name, then the
			// content.
			answer.put(fileName);
			answer.put(fileContent);
			return answer;
		}
		catch(Throwable e)
		{
			System_Out_Display.addSaveError(e);
		}
		finally
		{
			if (bufferedReader!=null)
			{
				try
				{ 	
					bufferedReader.close();
				}
				catch (Throwable th){}
			}
		}
		answer.put(new ErrorMessage("Config file not available"));
		return answer;
	}
}
