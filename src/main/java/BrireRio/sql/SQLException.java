package BrireRio.sql;

public class SQLException extends Throwable
{
	String sMessage;
	
	public SQLException(String s)
	{
		sMessage = s;
	}
	public SQLException(String aMessage, String sqlstate, int vendorCode)
	{
		sMessage = aMessage;
	}
	public String getSQLState()
	{
		return sMessage;
	}
	public String getMessage()
	{
		return sMessage;
	}

}
