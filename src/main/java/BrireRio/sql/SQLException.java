package BrireRio.sql;

/**
 * Exception for this driver, holding a message and an optional SQL state; it extends Throwable,
 * and the vendor code is not stored.
 */
public class SQLException extends Throwable
{
	String sMessage;
	String sSQLState;
	
	public SQLException(String s)
	{
		sMessage = s;
	}
	public SQLException(String aMessage, String sqlstate, int vendorCode)
	{
		sMessage = aMessage;
		sSQLState = sqlstate;
	}
	public String getSQLState()
	{
		return sSQLState;
	}
	public String getMessage()
	{
		return sMessage;
	}

}
