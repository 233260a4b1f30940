package lorratec.net;

/**
 * Exception throw when the user cancelled the authentication
 * 
 * */
public class LoginCancelException extends InterruptedException
{

}
