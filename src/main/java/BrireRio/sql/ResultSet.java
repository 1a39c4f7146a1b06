/*
 * Implements a client-side cursor over a server-side result, pulling rows in rowsets of up to
 * nFetchSize rows into vResult and tracking the position with nRowsetPos and nRowsetRow. Every
 * cursor method (next, previous, absolute, relative, first, last, beforeFirst, afterLast) goes
 * through Move. Move reuses the cached rowset when it covers the target row, and otherwise calls
 * GetRowset to ask the server for a new one. Getters locate a length-prefixed column value inside
 * the current row's bytes and convert it. Update and insert values collect in BoundParams buffers
 * and are sent by updateRow or insertRow.
 */
package BrireRio.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;

public class ResultSet extends Base
{
	/**
	 * Supplies the column count, column names and forward-only flag that cursor moves and column
	 * lookups depend on.
	 */
	private Statement sStatement;
	private byte nResultSetNumber;
	private InputStream iStream;
	/**
	 * Cached rowset; each element is one row's raw bytes as returned by Unbundle.
	 */
	private Vector vResult;
	/**
	 * Index into vResult of the current row, or BEFORE_FIRST or AFTER_LAST when the cursor is
	 * outside the rows.
	 */
	private int nRowsetRow;
	/**
	 * Absolute row number of vResult's first element: positive counts from the start (1 is the
	 * first row), negative counts from the end (-1 is the last row, and higher indexes move toward
	 * the start), and 0 means nothing has been fetched.
	 */
	private int nRowsetPos;
	private int nFetchSize;
	
	private BoundParams oUpdate;
	private BoundParams oInsert;
	/**
	 * Buffer that the update* setters write to: oUpdate normally, oInsert after moveToInsertRow.
	 */
	private BoundParams oActive;
	private char   nFetchOrient = 'N';
	
	private final int NOT_SET = 0;
	private final int BEFORE_FIRST = -1;
	private final int AFTER_LAST = -2;
	private boolean bInsertMode;
	int nFetchDirection = 0;
	
public ResultSet(Connection connection, Statement statement)
{
	init(connection, statement);
	}
protected void init(Connection cConnection, Statement sStatement)
{
	this.sStatement = sStatement;
	nObjectType = TYPE_RESULTSET;
	this.cConnection = cConnection;
	nObjectId = this.cConnection.NextId();
	nStatementId = sStatement.nObjectId;
	// A statement fetch size of zero or less falls back to DEF_FETCHSIZE, so GetRowset always asks
	// for at least one row.
	if(sStatement.nFetchSize > 0)
		nFetchSize = sStatement.nFetchSize;
	else
		nFetchSize = DEF_FETCHSIZE;
	
	oUpdate = new BoundParams();
	oInsert = new BoundParams();
	
	// Starts before the first row with an empty cache and nRowsetPos 0; update* calls go to
	// oUpdate until moveToInsertRow.
	ResetRowset();
	
	SetChangeMode(true);
	
}
private void NotSupported() throws SQLException
{
	throw new SQLException("Not Supported");
}
private void ResetRowset()
{
	vResult = new Vector(0);
	nRowsetPos = 0;
	nRowsetRow = BEFORE_FIRST;
}
private void SetChangeMode(boolean bUpdate)
{
	if(bUpdate)
	{
		oActive = oUpdate;
		bInsertMode = false;
	}
	else
	{
		oActive = oInsert;
		bInsertMode = true;
	}
}
private int GetRowset(char nOrientation, int nStart) throws SQLException
{
	// The old rowset is discarded before the request, so a failed or empty fetch leaves an empty
	// cache and the cursor before first.
	vResult = new Vector(nFetchSize);
	nRowsetRow = BEFORE_FIRST;
	int nLen = 0;
	String[] sArgs = new String[2];
	// Sends orientation and start as "A:11" for absolute row 11, plus the row count wanted, such
	// as "50".
	sArgs[0] = new StringBuffer().append(nOrientation).append(":").append(nStart).toString();
	sArgs[1] = new Integer(nFetchSize).toString();
	cConnection.ToServer(this, RS_FETCH, sArgs);
	// Each record in bReceive is a 4-byte length, a marker byte at offset 4, then the row data;
	// the next record starts nLen + DATA_VALUE_OFFSET bytes later.
	for(int i = 0, l = bReceive.length; i < l; i += nLen + DATA_VALUE_OFFSET)
	{
		nLen = BytesToInt(bReceive, i);
		if(bReceive[i + 4] != (byte) 0xff)
			throw new SQLException("Row Sync Error");
		vResult.addElement(Unbundle(bReceive, i));	
	}
	
	return vResult.size();
}
private int RowsetSize()
{
	return vResult.size();
}
private boolean Move(char nFetchType, int nPos) throws SQLException
{
	// Moving invalidates any stream opened on the previous row's column.
	ClearStream();
	
	int nSize = RowsetSize();
	boolean before = isBeforeFirst();
	boolean after = isAfterLast();
	
	if(nFetchType == 'N')
	{
		// With nRowsetPos negative the rowset runs backward, so a forward step lowers nRowsetRow.
		if(after)				// Already at the end
			return false;
		if(before)				// Before first
			nRowsetRow = 0;
		else						// Advance if inside rowset
			if(nRowsetPos >= 0)
				nRowsetRow++;
			else
				nRowsetRow--;
					
		// Example: nRowsetPos 1, size 10, row 9 steps to 10, past the cache, so the next rowset
		// starts at absolute row 1 + 10 = 11.
		if(nRowsetRow >= nSize || nRowsetRow < 0)		// local rowset finished, get next
		{
			// On a forward-only cursor, a rowset shorter than the fetch size was the last one, so
			// no request is sent.
			if( (sStatement.isForwardOnly()) && ((!before) && (nSize < nFetchSize))) // don't need to waste getting rowset
			{
				nRowsetRow = AFTER_LAST;
				return false;
			}
			int nNewPos = 0;
			if(before)
				nNewPos = 1;
			else
				if(nRowsetPos >= 0)
					nNewPos = nRowsetPos + nSize;
				else
					nNewPos = nRowsetPos + 1;
				
			if(sStatement.isForwardOnly())
			{
				// A forward-only server continues from where it stopped, so the start is sent as 0
				// and the position is only tracked here.
				GetRowset(nFetchType, 0);	// no need to know result pos
				nRowsetPos = nNewPos;
				nRowsetRow = 0;
				return RowsetSize() > 0;
			}
			// absolute either finds the row in the cache or fetches a rowset starting at it.
			if(!absolute(nNewPos))
				return false;
			if(isAfterLast())
				return false;
		}
	}
	if(nFetchType == 'P')
	{
		if(before)
			return false;
		// After the end, previous lands on index 0; afterLast has already loaded the rowset that
		// begins at row -1, the last row.
		if(after)
			nRowsetRow = 0;
		else
			if(nRowsetPos >= 0)
				nRowsetRow--;
			else
				nRowsetRow++;
		if(nRowsetRow >= nSize || nRowsetRow < 0)	// At end/start of local rowset, get next
		{
			if(after)
				nRowsetPos = -1;
			else
				if(nRowsetPos >= 0)
					return absolute(nRowsetPos - 1);
				else
					nRowsetPos = nRowsetPos - nSize;
			
			GetRowset(nFetchType, 0);	// no need to know result pos
			nRowsetRow = 0;
		}
		if(nRowsetRow >= RowsetSize())
		{
			nRowsetRow = BEFORE_FIRST;
			return false;
		}
	}
	if(nFetchType == 'A')
	{
		// Row 0 is neither counted from the start nor from the end, so it is treated as before
		// first.
		if(nPos == 0)					// Absolute row not defined
		{
			nRowsetRow = BEFORE_FIRST;
			return false;
		}
		if(nRowsetPos != 0)					// Rowset present, check whether it covers the row
		{
			// Example: nRowsetPos 11, size 10, nPos 15 lies in 11..20, so the cached index is 4.
			if(nPos > 0 && nRowsetPos > 0 && nPos >= nRowsetPos && nPos < nRowsetPos + nSize)		// Rowset covers row
			{
				nRowsetRow = nPos - nRowsetPos;
				return true;
			}
			else
				if(nPos < 0  && nRowsetPos < 0 && nPos <= nRowsetPos && nPos > nRowsetPos - nSize)		// Rowset covers row
				{
					nRowsetRow = nRowsetPos - nPos;
					return true;
				}
		}
		// The fetched rowset starts at the requested row, so that row is always index 0.
		GetRowset(nFetchType, nPos);			// Absolute only option is to pull the rowset
		nRowsetPos = nPos;
		nRowsetRow = 0;
		
		// An empty fetch past the last row leaves the cursor after last, and one before the first
		// row leaves it before first.
		if(nPos > 0  && RowsetSize() == 0)		// No rowset to cover requested position
		{
			nRowsetRow = AFTER_LAST;
			return false;
		}
		if(nPos < 0  && RowsetSize() == 0)		// No rowset to cover requested position
		{
			nRowsetRow = BEFORE_FIRST;
			return false;
		}
	}
	if(nFetchType == 'R')						// Relative movement from current rowset position
	{
		if(nRowsetPos == 0)						// No way to do a relative call yet
			return false;
		if(nRowsetPos > 0)					// Some values can be accessed locally, maybe
			nRowsetRow = nRowsetRow + nPos;
		if(nRowsetPos < 0)
			nRowsetRow = nRowsetRow - nPos;
		int nRct = RowsetSize();
		if(nRowsetRow >= 0 && nRowsetRow < nRct)
			return true;						// Local rowset contains our data anyway
		int nAbsolutePos = 0;					// Relative call has left the local rowset
		if(nRowsetPos > 0)
			nAbsolutePos = nRowsetPos + nRowsetRow;
		else
			nAbsolutePos = nRowsetPos - nRowsetRow;
		// Reaching row 0 or crossing it means the move left the result.
		if(nRowsetPos > 0 ? nAbsolutePos <= 0 : nAbsolutePos >= 0)	// Gone outside result set
		{
			if(nRowsetPos > 0)			// Was counting forward
				nRowsetRow = BEFORE_FIRST;
			else
				nRowsetRow = AFTER_LAST;		// was counting down (negatively)
			return false;
		}
		if(absolute(nAbsolutePos) == false)						// Get row or rows
		{
			nRowsetRow = AFTER_LAST;
			return false;
		}
		nRowsetRow = 0;
		nRowsetPos = nAbsolutePos;
		if(nRowsetRow >= RowsetSize())		// No data found / end of file / gone past end
			return false;
	}
	return true;
}
public boolean next() throws SQLException
{
	// If Move fails, a scrollable cursor is parked after last so a following previous() reaches
	// the last row; forward-only stays as Move left it.
	if(Move('N', 0))
		return true;
	else
		if(sStatement.isForwardOnly())
			return false;
		else
			afterLast();

	return false;		// eof
}
public boolean previous() throws SQLException
{
	// A failed previous parks the cursor before first, with the first rowset loaded for next().
	if(Move('P', 0))
		return true;
	else
		beforeFirst();
	return false;
}
private void ClearStream()
{
	if(iStream != null)
		try
		{
			iStream.close();
		}
		catch(IOException ioe)
		{
		}
	iStream = null;
}
protected void Send(byte nCommand, String[] sArgs) throws SQLException
{
	cConnection.ToServer(this, nCommand, sArgs);
}
private ColumnData Column(int i) throws SQLException
{
	// Validates the 1-based index before reading, then walks the current row's length-prefixed
	// values.
	if(i < 1 || i > sStatement.GetNumColumns())
		throw new SQLException("Column out of range:" + i);

	ClearStream();
	int nOffset = 0;
	if(isBeforeFirst() || isAfterLast())
		throw new SQLException("No Current Row");
	if(vResult == null || vResult.isEmpty())
		throw new SQLException("No Result Set");
	byte[] buf = (byte[]) vResult.elementAt(nRowsetRow);
	// Example: for column 3 with value lengths 5 and 2 before it, the offset is 2 *
	// DATA_VALUE_OFFSET + 7.
	for(int l = 0; l < i - 1; l++)
		nOffset += DATA_VALUE_OFFSET + BytesToInt(buf, nOffset);

	ColumnData cl = new ColumnData();
	cl.b = Unbundle(buf, nOffset);
	// The column's type code is stored at offset 4 of its value header.
	cl.nType = buf[nOffset + 4];
	return cl;
}
public String getString(int i) throws SQLException
{
	byte[] buf = Column(i).b;
	// bWasNull is inherited state from Base and is tested only after Column(i) has run.
	if(bWasNull)
		return null;
	if(isUnicode(Column(i).nType))
	{
		int len = buf.length / 2;
		StringBuffer s = new StringBuffer(len);
		// Unicode values are two bytes per character, low byte first: 0x41, 0x00 gives 'A'; an odd
		// trailing byte is dropped.
		for(int c = 0; c < len; ++c)
		{
			int nChar = 0;
			int n = c << 1;
			nChar = buf[n] & 0xff;
			nChar += (buf[n + 1] & 0xff) << 8;
			s.append((char) nChar);
		}
		return new String(s);
	}
	else
	{
		// The connection's character set is used only for non-Unicode connections; otherwise the
		// platform default decodes the bytes.
		if(cConnection.characterSet != null && !cConnection.isUnicode())
			try
			{
				return new String(buf, cConnection.characterSet);
			}
			catch(UnsupportedEncodingException e)
			{
				throw new SQLException(e.toString() + " " + cConnection.characterSet);
			}
		else
			return new String(buf);
	}
}
public void close() throws SQLException
{
	// After telling the server, the cache is emptied so no stale rows remain readable.
	cConnection.ToServer(this, RS_CLOSE, null, null ,null);
	if(vResult != null)
		vResult.setSize(0);
}
public int findColumn(String sColumnName) throws SQLException
{
	// Names match case-insensitively and the first match wins; the returned index is 1-based.
	for(int nCol = 0, nMax = sStatement.GetNumColumns(); nCol < nMax; nCol++)
	{
		if(sStatement.sColName[nCol].equalsIgnoreCase(sColumnName))
			return nCol + 1;
	}
	throw new SQLException("Column not found:" + sColumnName);
}
public boolean getBoolean(int i) throws SQLException
{
	byte[] buf = Column(i).b;
	if(bWasNull)
		return false;
	// Only a leading '0' character means false; any other first byte, such as '1', gives true.
	if(buf[0] == '0')
		return false;
	else
		return true;
}
public boolean getBoolean(String sColName) throws SQLException
{
	return getBoolean(findColumn(sColName));
}
public byte getByte(int i) throws SQLException
{
	// The integer value is narrowed, so 300 becomes 44.
	return (byte) StringToInt(i);
}
public byte getByte(String sColName) throws SQLException
{
	return getByte(findColumn(sColName));
}
public byte[] getBytes(String sColName) throws SQLException
{
	return getBytes(findColumn(sColName));
}
public byte[] getBytes(int i) throws SQLException
{
	return Column(i).b;
}
private int toInt(byte[] g, int o)
{
	return g[o] * 256 + g[o + 1];
}
public Date getDate(int i) throws SQLException
{
	byte[] buf = Column(i).b;
	if(bWasNull)
		return null;
	// Expects text starting "YYYY-MM-DD"; shorter values give null rather than an exception.
	if(buf.length < 10)
		return null;
	String s = new String(buf);
	// java.sql.Date's three-argument constructor takes years since 1900 and a zero-based month.
	int nYear = new Integer(s.substring(0, 4)).intValue() - 1900;
	int nMonth = new Integer(s.substring(5, 7));
	nMonth--;
	int nDay = new Integer(s.substring(8, 10));
	return new Date(nYear, nMonth, nDay);
}

public Date getDate(String sColumnName) throws SQLException
{
	return getDate(findColumn(sColumnName));
}
/**
 * Assembles eight bytes low byte first into the IEEE 754 bit pattern.
 */
private double bitsToDouble(byte[] buf)
{
	long nBits = 0;
	int nShift = 0;
	for(int i = 0; i < 8; i++)
	{
		nBits += (long) (0xff & buf[i]) << nShift;
		nShift += 8;
	}
	return Double.longBitsToDouble(nBits);
}
/**
 * Same as bitsToDouble for a four-byte float.
 */
private float bitsToFloat(byte[] buf)
{
	int nBits = 0;
	int nShift = 0;
	for(int i = 0; i < 4; i++)
	{
		nBits += (0xff & buf[i]) << nShift;
		nShift += 8;
	}
	return Float.intBitsToFloat(nBits);
}
public double getDouble(int i) throws SQLException
{
	String s = new String(Column(i).b);
	if(bWasNull)
		return 0;
	if(s == null)
		return 0;
	// Surrounding spaces are trimmed before parsing.
	return new Double(s.trim()).doubleValue();
}

public double getDouble(String sColumnName) throws SQLException
{
	return getDouble(findColumn(sColumnName));
}
public float getFloat(int i) throws SQLException
{
	String s = new String(Column(i).b);
	if(bWasNull)
		return 0f;
	if(s == null)
		return 0f;
	return new Float(s.trim()).floatValue();
}
public float getFloat(String sColumnName) throws SQLException
{
	return getFloat(findColumn(sColumnName));
}
protected int StringToInt(int i) throws SQLException
{
	String s = new String(Column(i).b);
	if(bWasNull)
		return 0;
	if(s == null)
		return 0;
	s = s.trim();

	// Any fraction is cut off rather than rounded: "42.9" gives 42, and ".5" gives 0 through the n
	// == 0 case.
	int n = s.indexOf(".");
	Integer z = null;
	if(n < 0)
		z = new Integer(s);
	else
	{
		if(n == 0)
			return 0;
		s = s.substring(0, n);
		z = new Integer(s);
	}
	return z.intValue();
}
protected long StringToLong(int i) throws SQLException
{
	String s = new String(Column(i).b);
	if(bWasNull)
		return 0;
	if(s == null)
		return 0;
	s = s.trim();

	// Truncates fractions the same way as StringToInt, but within long range.
	int n = s.indexOf(".");
	Long z = null;
	if(n < 0)
		z = new Long(s);
	else
	{
		if(n == 0)
			return 0;
		s = s.substring(0, n);
		z = new Long(s);
	}
	return z.longValue();
}
public int getInt(int i) throws SQLException
{
	return StringToInt(i);
}
public int getInt(String sColumnName) throws SQLException
{
	return getInt(findColumn(sColumnName));
}
public long getLong(int i) throws SQLException
{
	return StringToLong(i);
}
public long getLong(String sColumnName) throws SQLException
{
	return getLong(findColumn(sColumnName));
}
public short getShort(int i) throws SQLException
{
	return (short) StringToInt(i);
}
public short getShort(String sColumnName) throws SQLException
{
	return getShort(findColumn(sColumnName));
}
public String getString(String sColumnName) throws SQLException
{
	return getString(findColumn(sColumnName));
}
public Time getTime(int i) throws SQLException
{
	return BytesToTime(Column(i).b);
}
public Time getTime(String sColumnName) throws SQLException
{
	return getTime(findColumn(sColumnName));
}
public Timestamp getTimestamp(int i) throws SQLException
{
	return BytesToTimestamp(Column(i).b);
}
public Timestamp getTimestamp(String sColumnName) throws SQLException
{
	return getTimestamp(findColumn(sColumnName));
}
public boolean wasNull() throws SQLException
{
	return bWasNull;
}

	// Update and Scroll stuff
	
public boolean absolute(int nRow) throws SQLException
{
	return Move('A', nRow);
}
public void afterLast() throws SQLException
{
	// Loads the rowset that begins at the last row and then marks after last, so previous() can
	// land on that row without another fetch.
	absolute(-1);
	nRowsetRow = AFTER_LAST;
}
public void beforeFirst() throws SQLException
{
	// Loads the first rowset and then marks before first, so next() starts at cached index 0
	// without another fetch.
	absolute(1);
	nRowsetRow = BEFORE_FIRST;
}
public void cancelRowUpdates() throws SQLException
{
	oUpdate.ClearParameters();
}		
public void deleteRow() throws SQLException
{
	String[] sArgs = new String[1];
	// The row sent is the absolute number from getRow, so 0 is sent when the cursor is outside the
	// rows.
	sArgs[0] = new Integer(getRow()).toString();
		Send(RS_DELETE_ROW, sArgs);
}
public boolean first() throws SQLException
{
	return absolute(1);
}

public int getFetchSize() throws SQLException
{
	return nFetchSize;
}
public int getRow()  throws SQLException
{
	// Turns the cached index back into an absolute row number: nRowsetPos -1 with index 2 gives
	// -3.
	if(nRowsetPos == 0 || isAfterLast() || isBeforeFirst())
		return 0;
	if(nRowsetPos > 0)
		return nRowsetPos + nRowsetRow;
	else
		return nRowsetPos - nRowsetRow;
}

public void insertRow() throws SQLException
{
	int i = 0;
	byte[][] oData = null;
	if(oInsert == null)
		oData = new byte[1][];
	else
		oData = new byte[oInsert.getPackLength() + 1][];
	// Unlike updateRow, this sends nRowsetRow, the index in the cached rowset, and oInsert is not
	// cleared after the send.
	oData[i++] = new Integer(nRowsetRow).toString().getBytes();	// Param 0 == row index to replace/insert into
	// Packed values fill the array from index 1 onward, after the row marker.
	oInsert.packParams(oData, i, true);
	cConnection.ToServer(this, RS_INSERT_ROW, oData, null, null);
}
public boolean isAfterLast() throws SQLException
{
	return nRowsetRow == AFTER_LAST;
}
public boolean isBeforeFirst() throws SQLException
{
	return nRowsetRow == BEFORE_FIRST;
}
public boolean isFirst() throws SQLException
{
	return (nRowsetPos == 1 && nRowsetRow == 0);
}
public boolean isLast() throws SQLException
{
	if(nRowsetPos > 0 && nRowsetRow >= 0 && nRowsetRow == RowsetSize() - 1)	// Last row of a rowset counted from the start
	{
		// The look-ahead below moves with absolute(), so forward-only cursors decide from the
		// rowset size alone.
		if(RowsetSize() < nFetchSize || sStatement.isForwardOnly())	// A short rowset ends the result set
			return RowsetSize() < nFetchSize;
		int nRow = getRow();					// Else look for a row after it, then come back
		boolean bLast = !absolute(nRow + 1);
		absolute(nRow);
		return bLast;
	}
	// On a backward rowset only index 0 of the rowset at -1 is the last row.
	return (nRowsetPos == -1 && nRowsetRow == 0);
}
public boolean last() throws SQLException
{
	return absolute(-1);
}
public void moveToCurrentRow() throws SQLException
{
	SetChangeMode(true);
}
public void moveToInsertRow() throws SQLException
{
	SetChangeMode(false);
}
public void refreshRow() throws SQLException
{
	int r = getRow();
	// Emptying the cache makes absolute find no covering rows, so it fetches the row again from
	// the server.
	vResult = new Vector(0);
	absolute(r);
}		
public boolean relative(int i) throws SQLException
{
	return Move('R', i);
}		
public void setFetchSize(int i) throws SQLException
{
	// Values of zero or less restore DEF_FETCHSIZE; the new size applies from the next fetch.
	if(i > 0)
		nFetchSize = i;
	else
		nFetchSize = DEF_FETCHSIZE;
}
public void updateBoolean(int nColumn, boolean b) throws SQLException
{
	oActive.setBoolean(nColumn, b);
}
public void updateBoolean(String s, boolean b) throws SQLException
{
	oActive.setBoolean(findColumn(s), b);
}
public void updateByte(int nColumn, byte b) throws SQLException
{
	oActive.setByte(nColumn, b);
}
public void updateByte(String s, byte b) throws SQLException
{
	oActive.setByte(findColumn(s), b);
}
public void updateBytes(int nColumn, byte[] b) throws SQLException
{
	oActive.setBytes(nColumn, b);
}
public void updateBytes(String s, byte[] b) throws SQLException
{
	oActive.setBytes(findColumn(s), b);
}
public void updateDate(int nColumn, java.sql.Date d) throws SQLException
{
	oActive.setDate(nColumn, d);
}
public void updateDate(String s, java.sql.Date d) throws SQLException
{
	oActive.setDate(findColumn(s), d);
}
public void updateDouble(int nColumn, double x) throws SQLException
{
	oActive.setDouble(nColumn, x);
}
public void updateDouble(String s, double x) throws SQLException
{
	oActive.setDouble(findColumn(s), x);
}
public void updateFloat(int nColumn, float x) throws SQLException
{
	oActive.setFloat(nColumn, x);
}
public void updateFloat(String s, float x) throws SQLException
{
	oActive.setFloat(findColumn(s), x);
}
public void updateInt(int nColumn, int x) throws SQLException
{
	oActive.setInt(nColumn, x);
}
public void updateInt(String s, int x) throws SQLException
{
	oActive.setInt(findColumn(s), x);
}
public void updateLong(int nColumn, long x) throws SQLException
{
	oActive.setLong(nColumn, x);
}
public void updateLong(String s, long x) throws SQLException
{
	oActive.setLong(findColumn(s), x);
}
public void updateNull(int nColumn) throws SQLException
{
	oActive.setNull(nColumn, Types.NULL);
}
public void updateNull(String s) throws SQLException
{
	oActive.setNull(findColumn(s), Types.NULL);
}
public void updateRow() throws SQLException
{
	int i = 0;
	byte[][] oData = null;
	if(oUpdate == null)
		oData = new byte[1][];
	else
		oData = new byte[oUpdate.getPackLength() + 1][];
	// Param 0 is the absolute row from getRow.
	oData[i++] = new Integer(getRow()).toString().getBytes();	// Param 0 == row index to replace/insert into
	oUpdate.packParams(oData, i, true);
	cConnection.ToServer(this, RS_UPDATE_ROW, oData, null, null);
	// Pending values are dropped once sent, so the next row starts with an empty update buffer.
	oUpdate.ClearParameters();
}
public void updateShort(int nColumn, short x) throws SQLException
{
	oActive.setShort(nColumn, x);
}
public void updateShort(String s, short x) throws SQLException
{
	oActive.setShort(findColumn(s), x);
}
public void updateString(int nColumn, String x) throws SQLException
{
	// The connection's character set is passed so the string is encoded the same way getString
	// decodes it.
	oActive.setString(nColumn, x, cConnection.characterSet);
}
public void updateString(String s, String x) throws SQLException
{
	oActive.setString(findColumn(s), x, cConnection.characterSet);
}
public void updateTime(int nColumn, java.sql.Time x) throws SQLException
{
	oActive.setTime(nColumn, x);
}
public void updateTime(String s, java.sql.Time x) throws SQLException
{
	oActive.setTime(findColumn(s), x);
}
public void updateTimestamp(int nColumn, java.sql.Timestamp x) throws SQLException
{
	oActive.setTimestamp(nColumn, x);
}
public void updateTimestamp(String s, java.sql.Timestamp x) throws SQLException
{
	oActive.setTimestamp(findColumn(s), x);
}


}
