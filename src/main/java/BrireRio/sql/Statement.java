/*
 * Sends SQL text over a server connection and reads back update counts, column metadata and result
 * sets. Each execute path fills an array of byte fields through PackStatementParams, whose first
 * ten slots hold statement settings and the SQL text. It then calls Send, which resets the cached
 * column count before the connection exchange. GetUpdateCount and GetColumnData then walk the
 * received buffer from position zero, and a negative update count means a result set follows.
 * Batches collect SQL strings in a vector, send them together and read one row count per entry.
 */
package BrireRio.sql;

import java.util.Vector;

public class Statement extends Base {

  protected int nUpdateCount;
  private int nMaxFieldSize;
  private int nMaxRows;
  private int nQueryTimeout;
  private boolean bEscapeProcessing = true;
  private String sCursorName = "";
  protected ResultSet rsCurrentResultSet;
  private int nCols;
  public String[] sColName;
  public int[] nColScale;

  // Extra parameters packed after the SQL text
  private String[] sMetaParams;
  protected BoundParams oBound;

  public int nCursorType=0;
  public int nCursorConcur;
  public int nFetchSize=0;
  public int nFetchDirection=0;

  // for executing batches of SQL statements
  protected Vector vBatch;
  
  protected final int STATEMENT_PARAMS = 10;


  protected Statement() {
    super();
  }

  public Statement(Connection cConnection, int nType, int nConcur) {

    this.cConnection = cConnection;
    this.nObjectId = this.cConnection.NextId();
    this.nStatementId = nObjectId;
    nObjectType = TYPE_STATEMENT;
    nCursorType = nType;
    nCursorConcur = nConcur;
    oBound = null;
    nFetchSize = cConnection.nFetchSize;
    vBatch = new Vector();
  }

  // Get the number of columns
  protected int GetNumColumns() throws SQLException {

    // nCols is -1 after each Send, so column metadata is parsed from the latest reply only when
    // first requested.
    if(nCols == -1) GetColumnData(0);
    return nCols;
  }

  /**
   * Cursor type 0 (the field default) and 1003 both count as forward-only; any other value is
   * treated as scrollable.
   */
  public boolean isForwardOnly() throws SQLException {

    if(nCursorType == 0) 
      return true;
    if(nCursorType == 1003)
      return true;
    return false;
  }
  
  /**
   * Slots 0-9 get settings and the SQL text, then one slot per meta string from slot 10, then the
   * bound parameters; callers must size ToPack to STATEMENT_PARAMS plus those counts, as DoExecute
   * does.
   */
  protected void PackStatementParams(byte[][] ToPack, String sSQL, boolean DoUnicode,
                                      String[] sMeta, BoundParams oParams) throws SQLException {
	int nIndex, j;
	char[] cb = new char[8];
    
	ToPack[0] = String.valueOf(nMaxFieldSize).getBytes();
	ToPack[1] = String.valueOf(nMaxRows).getBytes();
	ToPack[2] = String.valueOf(nQueryTimeout).getBytes();
	ToPack[3] = String.valueOf(bEscapeProcessing).getBytes();
	ToPack[4] = sCursorName.getBytes();
	ToPack[5] = String.valueOf(nFetchSize).getBytes();
    ToPack[6] = String.valueOf(nCursorType).getBytes();
    ToPack[7] = String.valueOf(nCursorConcur).getBytes();
    
    if(cConnection.isUnicode()==true) cb[0]='1';
    ToPack[8] = new String(cb).getBytes();
    
    if(DoUnicode) 
      ToPack[9] = unicodeBytes(sSQL);
   	else
   	  ToPack[9] = sSQL.getBytes();
   	
   	nIndex = STATEMENT_PARAMS;
   	
   	if(sMeta != null) {
   	  for(j=0; j<sMeta.length; j++) {
   		// A null meta entry is replaced, in the caller's own array, by the text "null" so getBytes
   		// can be called on it.
   		if (sMeta[j] == null) sMeta[j] = "null";
   		ToPack[nIndex] = sMeta[j].getBytes();
   		nIndex++;
   	  }
   	}
   	if(oParams != null)
  	  oParams.packParams(ToPack, nIndex, false);
 }

  protected void Send(byte Mode, byte[][] ToSend) throws SQLException {

    // Marks column data stale so GetNumColumns re-reads it from the new reply.
    nCols = -1;
    cConnection.ToServer(this, Mode, ToSend, null, null);
  }

  // Unbundle received params from the server to get the update count
  protected int GetUpdateCount(int Pos) throws SQLException {

    byte[] TmpBytes;
    String Tmp;

    nUpdateCount = 0;
    // With no reply buffer the count stays 0, which callers treat as no result set.
    if(bReceive == null) return nUpdateCount;

    TmpBytes = Unbundle(bReceive,Pos);
    Tmp = new String(TmpBytes);
    // A non-numeric count field throws NumberFormatException here, whereas a bad column scale
    // below is ignored.
    nUpdateCount = new Integer(Tmp).intValue();
    return nUpdateCount;
  }

  // Unbundle received params from the server to get the column data
  protected void GetColumnData(int Pos) throws SQLException {

    int j;
    byte[] TmpBytes;
    String Tmp;

    if(bReceive == null) return;

    // Skip the first bundled element
    int nLen = BytesToInt(bReceive, Pos);
    // Each bundled element is a length prefix followed by its value, so adding the length plus
    // DATA_VALUE_OFFSET reaches the next element; at position 0 the skipped element is the update
    // count that GetUpdateCount reads.
    Unbundle(bReceive, Pos);
    Pos += nLen+DATA_VALUE_OFFSET;

    TmpBytes = Unbundle(bReceive,Pos);
    Tmp = new String(TmpBytes);
    nCols = new Integer(Tmp).intValue();
    sColName = new String[nCols];
    nColScale = new int[nCols];

    // Names and scales alternate after the column count; with 2 columns the elements read are
    // count, name0, scale0, name1, scale1.
    for(j=0; j<nCols; j++) {
      Pos += (BytesToInt(bReceive, Pos)+DATA_VALUE_OFFSET);
      TmpBytes = Unbundle(bReceive, Pos);
      sColName[j] = new String(TmpBytes);
      Pos += (BytesToInt(bReceive, Pos)+DATA_VALUE_OFFSET);
      TmpBytes = Unbundle(bReceive, Pos);
      // An unparsable scale leaves that entry at 0.
      try {
      	Integer tmp = new Integer(new String(TmpBytes));
      	nColScale[j] = tmp.intValue();
      } catch (java.lang.NumberFormatException nfe) {}
    }
  }

  public ResultSet executeQuery(String SQLQuery) throws SQLException {

    // A non-negative count means the server returned no rows, so null is returned instead of a
    // ResultSet.
    if(DoExecute(SQLQuery)>=0) 
       return null;
    return rsCurrentResultSet;
  }

  private int DoExecute(String SQLQuery) throws SQLException {

    int nUpdate;
    boolean DoUnicode;

    // The SQL text is Unicode-encoded only when no meta params are pending and the connection is
    // Unicode.
    DoUnicode=(sMetaParams == null);
    if(DoUnicode) DoUnicode = cConnection.isUnicode();

    int nSize = STATEMENT_PARAMS;
    if(sMetaParams != null) nSize += sMetaParams.length;
    if(oBound != null) nSize += oBound.getPackLength();

    byte[][] ToSend = new byte[nSize][];
    PackStatementParams(ToSend, SQLQuery, DoUnicode, sMetaParams, oBound);
    byte nSendMode = STAT_EXECDIRECT;
    if(oBound != null) nSendMode = STAT_EXECUTE;
    // Meta params apply to one execution only: they are cleared after packing and force
    // STAT_EXECUTE mode.
    if(sMetaParams != null) {
      sMetaParams = null;
      nSendMode = STAT_EXECUTE;
    }
    Send(nSendMode, ToSend);
    nUpdate = GetUpdateCount(0);

    // A negative count signals a result set, so column metadata is parsed before the ResultSet is
    // built around this statement.
    if(nUpdate < 0) {
      GetColumnData(0);
      rsCurrentResultSet = new ResultSet(cConnection, this);
    }
    return nUpdate;
  }

  public void close() throws SQLException {

    cConnection.ToServer(this, STAT_CLOSE, null);
  }

  public boolean execute(String SQLQuery) throws SQLException {

    if(DoExecute(SQLQuery) >= 0)
       return false;
    return true;
  }

  public int executeUpdate(String SQLQuery) throws SQLException {

    int nUpdate;

    nUpdate = DoExecute(SQLQuery);
    if(nUpdate < 0) return 0;		// A ResultSet is being returned
    return nUpdate;
  }

  public void setFetchSize(int n) throws SQLException {
  	// Zero or negative sizes fall back to DEF_FETCHSIZE.
  	if(n>0) nFetchSize=n;
  	else    nFetchSize=DEF_FETCHSIZE;
  }
  public int getFetchSize() throws SQLException {
  	return nFetchSize;
  }

  public void addBatch(String sql) throws SQLException {
    vBatch.addElement(sql);
  }
  
  public void clearBatch() throws SQLException {
    vBatch = new Vector();
  }
  public int[] executeBatch() throws SQLException {
    if (vBatch == null || vBatch.size() == 0) {
      throw new SQLException("Empty batch");
    }
    int i, len;
    len = vBatch.size();
    byte[][] ToSend = new byte[STATEMENT_PARAMS+len][];
    // The header slots carry an empty SQL text, and each batched statement gets its own slot from
    // STATEMENT_PARAMS onward.
    PackStatementParams(ToSend, "", cConnection.isUnicode(), null, null);
    for (i=0; i<len; i++) {
      String sSQL =(String)vBatch.elementAt(i);
      if(cConnection.isUnicode())
      	ToSend[i+STATEMENT_PARAMS] = unicodeBytes(sSQL);
     	else
     	  ToSend[i+STATEMENT_PARAMS] = sSQL.getBytes();
    }
    Send(STAT_BATCH, ToSend);
    clearBatch();
    return GetRowCounts(len);
  }

  protected int[] GetRowCounts(int len) {
    int[] rowCounts = new int[len];
    int  i, n;
    byte[] TmpBytes;
    String Tmp;
    n = 0;
    if (bReceive == null) return rowCounts;
    for(i=0; i<len; i++) {
      try {
        // Each reply element holds one row count; if Unbundle throws, the loop stops and the
        // remaining entries stay 0.
        TmpBytes = Unbundle(bReceive,n);
        n += BytesToInt(bReceive, n)+DATA_VALUE_OFFSET;
        if (TmpBytes != null) {
          Tmp = new String(TmpBytes);
          nUpdateCount = new Integer(Tmp).intValue();
          rowCounts[i] = nUpdateCount;
        }
      } catch(SQLException e) { break; }
    }
    return rowCounts;
  }


}
