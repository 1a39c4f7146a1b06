/*
 * Prepares a procedure call on the server and reads its output parameters. The first getter after
 * each execution sends STAT_GETOUTPARAMS, then walks the bundled values in bReceive. execute
 * clears the flag so that getters fetch fresh values next time.
 */
package BrireRio.sql;

public class CallableStatement extends PreparedStatement {

    boolean bOutputParamsGot = false;
    BoundParams oOutBound;

    /**
     * Each earlier value takes DATA_VALUE_OFFSET plus its length, so with lengths 3 and 5 column 3
     * starts at 9 + 11 = 20. Columns below 1 or past the data throw SQLException.
     */
    private OutputData Column(int nCol) throws SQLException {
        if (nCol < 1) {
            throw new SQLException("Parameter out of range:" + nCol);
        }
        if (bOutputParamsGot == false) {
            bOutputParamsGot = true;
            Send(STAT_GETOUTPARAMS, null);
        }

        // skip the bundled values of the preceding parameters
        int nOffs = 0;
        for (int i = 0; i < (nCol - 1) && nOffs < bReceive.length; i++) {
            nOffs += DATA_VALUE_OFFSET + BytesToInt(bReceive, nOffs);
        }
        OutputData col = new OutputData();
        if (nOffs >= bReceive.length) {
            throw new SQLException("Parameter " + nCol + " out of range");
        }
        col.b = Unbundle(bReceive, nOffs);
        col.nType = bReceive[nOffs + 4];

        return col;
    }

    public void registerOutParameter(int nIndex, int nType) throws SQLException {
        oBound.addParam(nIndex, nType, false, null, true);
    }

    public String getString(int nIndex) throws SQLException {
        OutputData col = Column(nIndex);
        if (bWasNull) {
            return null;
        }
        // Decodes with the platform default charset.
        return new String(col.b);
    }

    public boolean execute() throws SQLException {
        bOutputParamsGot = false; // reset flag
        return super.execute();
    }

    /**
     * Sends cursor type and concurrency as decimal text, then the SQL in the connection's
     * encoding.
     */
    protected CallableStatement(Connection cConnection,
                                String strSql, int nCursorType,
                                int nCursorConcurrency) throws
            SQLException {
        byte bytes[][];

        this.cConnection = cConnection;
        nObjectId = this.cConnection.NextId();
        nStatementId = nObjectId;
        nObjectType = TYPE_STATEMENT;

        bytes = new byte[3][];
        bytes[0] = String.valueOf(nCursorType).getBytes();
        bytes[1] = String.valueOf(nCursorConcurrency).getBytes();
        if (this.cConnection.isUnicode()) {
            bytes[2] = unicodeBytes(strSql);
        } else {
            bytes[2] = strSql.getBytes();
        }
        bOutputParamsGot = false;
        oBound = new BoundParams();
        nFetchSize = cConnection.nFetchSize;
        Send(STAT_PREPARE, bytes);
    }
}
