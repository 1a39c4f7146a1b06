/*
 * A statement whose SQL is prepared on the server once, then run with parameters bound through
 * BoundParams. Setters only record values in oBound, and the execute methods delegate to Statement
 * with empty SQL. addBatch snapshots and clears the current parameters. executeBatch packs every
 * snapshot after the statement parameters, sends them, clears the batch and returns the per-row
 * counts.
 */
package BrireRio.sql;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;

public class PreparedStatement extends Statement {

    protected Vector oBatchBoundParams;

    /**
     * Leaves connection and ids unset; only the other constructor sends STAT_PREPARE.
     */
    public PreparedStatement() {
        nObjectType = TYPE_STATEMENT;
        oBound = new BoundParams();
    }

    /**
     * Uses one new connection id as both object and statement id. It then sends cursor type and
     * concurrency as decimal text, plus the SQL as two-byte chars when the connection is Unicode.
     */
    protected PreparedStatement(Connection cConnection,
                                String strSql, int nCursorType,
                                int nCursorConcurrency) throws
            SQLException {
        byte bytes[][];
        this.cConnection = cConnection;
        this.nCursorType = nCursorType;
        this.nCursorConcur = nCursorConcurrency;
        nObjectId = this.cConnection.NextId();
        nStatementId = nObjectId;
        bytes = new byte[3][];
        bytes[0] = String.valueOf(this.nCursorType).getBytes();
        bytes[1] = String.valueOf(this.nCursorConcur).getBytes();
        if (this.cConnection.isUnicode()) {
            bytes[2] = unicodeBytes(strSql);
        } else {
            bytes[2] = strSql.getBytes();
        }
        nObjectType = TYPE_STATEMENT;
        oBound = new BoundParams();
        nFetchSize = cConnection.nFetchSize;
        Send(STAT_PREPARE, bytes);
    }

    protected void NotSupported() throws SQLException {
        throw new SQLException("Not Supported");
    }

    public void clearParameters() throws SQLException {
        oBound.ClearParameters();

    }

    public boolean execute() throws SQLException {
        // The statement text was already sent by STAT_PREPARE in the constructor.
        return super.execute("");
    }

    public ResultSet executeQuery() throws SQLException {
        return super.executeQuery("");
    }

    public int executeUpdate() throws SQLException {
        return super.executeUpdate("");
    }

    public void setBoolean(int nIndex, boolean x) throws SQLException {
        oBound.setBoolean(nIndex, x);
    }

    public void setByte(int nIndex, byte x) throws SQLException {
        oBound.setByte(nIndex, x);
    }

    public void setBytes(int nIndex, byte[] x) throws SQLException {
        oBound.setBytes(nIndex, x);
    }

    public void setDate(int nIndex, Date dtDate) throws SQLException {
        oBound.setDate(nIndex, dtDate);
    }

    public void setDouble(int nIndex, double x) throws SQLException {
        oBound.setDouble(nIndex, x);
    }

    public void setFloat(int nIndex, float x) throws SQLException {
        oBound.setFloat(nIndex, x);
    }

    public void setInt(int nIndex, int x) throws SQLException {
        oBound.setInt(nIndex, x);
    }

    public void setLong(int nIndex, long x) throws SQLException {
        oBound.setLong(nIndex, x);
    }

    public void setNull(int nIndex, int nType) throws SQLException {
        oBound.setNull(nIndex, nType);
    }

    public void setShort(int nIndex, short x) throws SQLException {
        oBound.setShort(nIndex, x);
    }

    public void setString(int nIndex, String x) throws SQLException {
        // Uses the connection's character set, so "Unicode" there selects two-byte encoding.
        setString(nIndex, x, cConnection.characterSet);
    }

    public void setString(int nIndex, String x, String characterSet) throws
            SQLException {
        oBound.setString(nIndex, x, characterSet);
    }

    public void setTime(int nIndex, Time tTime) throws SQLException {
        oBound.setTime(nIndex, tTime);
    }

    public void setTimestamp(int nIndex, Timestamp tsTimestamp) throws
            SQLException {
        oBound.setTimestamp(nIndex, tsTimestamp);
    }

    public void addBatch() throws SQLException {
        if (oBatchBoundParams == null) {
            oBatchBoundParams = new Vector();
        }
        // A copy is required because clearParameters then empties oBound for the next row.
        BoundParams bpCopy = oBound.Copy();
        oBatchBoundParams.addElement(bpCopy);
        clearParameters();
    }

    public void clearBatch() throws SQLException {
        // Until addBatch runs again, executeBatch throws.
        oBatchBoundParams = null;
    }

    public int[] executeBatch() throws SQLException {
        if (oBatchBoundParams == null) {
            throw new SQLException("No batch parameters");
        }
        int nRCount;
        BoundParams bpCopy;

        // For example, two rows with 2 parameters each need 6 entries apiece, giving 12 +
        // STATEMENT_PARAMS entries.
        nRCount = oBatchBoundParams.size();
        Vector vTemp = new Vector();
        int nTotalSize = 0;
        for (int n = 0; n < nRCount; n++) {
            bpCopy = (BoundParams) oBatchBoundParams.elementAt(n);
            nTotalSize += bpCopy.getPackLength();
        }
        // the first 10 entries hold the packed statement parameters
        byte[][] b = new byte[nTotalSize + STATEMENT_PARAMS][];

        PackStatementParams(b, "", cConnection.isUnicode(), null, null);
        int nNext = STATEMENT_PARAMS;
        for (int n = 0; n < nRCount; n++) {
            bpCopy = (BoundParams) oBatchBoundParams.elementAt(n);
            int nPackLength = bpCopy.getPackLength();
            // Each row must have contiguous parameters from 1 or packParams throws, and then the
            // batch stays queued because clearBatch runs only after Send.
            bpCopy.packParams(b, nNext, false);
            nNext = nNext + nPackLength;
        }
        Send(STAT_BATCH_PREPARED, b);
        clearBatch();
        // One count is requested per batched row.
        return GetRowCounts(nRCount);
    }
}
