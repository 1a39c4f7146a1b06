/*
 * Base gives every driver object its shared identity and the byte-level helpers used to talk to
 * the server. The identity is the object id, statement id, object type and owning connection.
 * Operation codes are grouped by object type. Outgoing text is encoded as two-byte, low-byte-first
 * characters, and integers as four big-endian bytes. Unbundle extracts one value from a server
 * reply and records its null flag in bWasNull, which BytesToTime, BytesToTimestamp and callers
 * read afterwards, so Unbundle must run first on the same value.
 */
package BrireRio.sql;

import java.sql.Time;
import java.sql.Timestamp;

/* package */class Base {

    /**
     * Statements set nObjectId and nStatementId from the connection's NextId, and set nObjectType
     * from the TYPE_ codes.
     */
    protected int nObjectId;
    protected int nStatementId;
    protected int nObjectType;
    protected Connection cConnection;
//
// types of SQL functions that can be sent
//
    protected final byte TYPE_CONNECTION = (byte) 1;
    protected final byte TYPE_STATEMENT = (byte) 2;
    protected final byte TYPE_RESULTSET = (byte) 3;
    protected final byte TYPE_RESULTSET_METADATA = (byte) 4;
    protected final byte TYPE_DATABASE_METADATA = (byte) 5;

    protected final byte DBMETA_DATA = (byte) 1;
    protected final byte DBMETA_BEST_ROW_IDENTIFIER = (byte) 2;

    protected final byte TRACE = (byte) 99;
//
// connection functions
//
    protected final byte CONN_CONNECT = (byte) 1;
    protected final byte CONN_AUTOCOMMIT = (byte) 2;
    protected final byte CONN_COMMIT = (byte) 3;
    protected final byte CONN_ROLLBACK = (byte) 4;
    protected final byte CONN_ISOLATION = (byte) 5;
    protected final byte CONN_READONLY = (byte) 6;
    protected final byte CONN_CATALOG = (byte) 7;
    protected final byte CONN_NATIVE = (byte) 8;
    protected final byte CONN_CLOSE = (byte) 9;
    protected final byte CONN_PING = (byte) 99;
//
// statement functions
//
    protected final byte STAT_EXECDIRECT = (byte) 1;
    protected final byte STAT_CLOSE = (byte) 2;
    protected final byte STAT_PREPARE = (byte) 3;
    protected final byte STAT_EXECUTE = (byte) 4;
    protected final byte STAT_GETOUTPARAMS = (byte) 5;
    protected final byte STAT_BATCH = (byte) 7;
    protected final byte STAT_BATCH_PREPARED = (byte) 8;
    protected final byte STAT_MORE_RESULTS = (byte) 9;
    protected final byte STAT_GET_ROWCOUNT = (byte) 10;
    protected final byte STAT_CANCEL = (byte) 97;
//
// Resultset Functions
//
    protected final byte RS_FETCH = (byte) 1;
    protected final byte RS_CLOSE = (byte) 2;
    protected final byte RS_GET_CURSOR_NAME = (byte) 3;
    protected final byte RS_INSERT_ROW = (byte) 4;
    protected final byte RS_UPDATE_ROW = (byte) 5;
    protected final byte RS_DELETE_ROW = (byte) 6;
// default fetch size
    protected final int DEF_FETCHSIZE = 100;
    /**
     * BoundParams tags Unicode string parameters with this type code, and isUnicode(int) treats it
     * as Unicode.
     */
    public final static int UNICODE_CHAR = -8;
    /**
     * Set by Unbundle for the last value it extracted; true means the value was flagged null and
     * the returned bytes are empty.
     */
    protected boolean bWasNull;

  // bundled byte array received from the server
    protected byte[] bReceive;

    /**
     * A bundled value starts with a 4-byte big-endian length, then a type byte at +4 and a null
     * flag at +5, so the data begins at +6.
     */
    protected final byte DATA_VALUE_OFFSET = 6; // index to raw byte array data

    /**
     * The header bytes hold index, type code, direction code and null flag, in that order (see
     * BoundParams.packParams).
     */
    protected final int LENGTH_SIZE = 4; //size of header for each parameter

    /**
     * Each char becomes two bytes, low byte first, so 'A' (0x0041) becomes 0x41, 0x00 and the
     * result is always twice the string length.
     */
    byte[] unicodeBytes(String sText) {
        int nl = sText.length();
        byte b[] = new byte[2 * nl];
        for (int i = 0; i < nl; i++) {
            short sChar = (short) sText.charAt(i);
            int j = i * 2;
            b[j] = (byte) (sChar & 0x00FF);
            b[j + 1] = (byte) ((sChar & 0xFF00) >> 8);
        }

        return b;
    }

    /**
     * True only for the exact, case-sensitive name "Unicode"; null, empty or any other name gives
     * false.
     */
    public boolean isUnicode(String sType) throws SQLException {
        if (sType == null) {
            return false;
        }
        if (sType.length() == 0) {
            return false;
        }
        return sType.equals("Unicode");
    }

    /**
     * True for the codes listed in either switch, false for every other code.
     */
    protected boolean isUnicode(int nSQLType) {
        boolean flg = false;
        switch (nSQLType) {
            case UNICODE_CHAR:
            case -9: // unicode variable length
            case -10: // unicode long
                flg = true;
                break;
        }
        switch (nSQLType) {
            case -95:
            case -96:
            case -97:
                flg = true;
                break;
        }
        return flg;
    }

    /**
     * Writes big-endian, so 258 becomes 0, 0, 1, 2; the array needs room for nOffset + 4 bytes.
     */
    protected void IntToBytes(int nValue, byte[] b, int nOffset) {
        b[nOffset + 0] = (byte) ((nValue & 0xFF000000) >> 24);
        b[nOffset + 1] = (byte) ((nValue & 0x00FF0000) >> 16);
        b[nOffset + 2] = (byte) ((nValue & 0x0000FF00) >> 8);
        b[nOffset + 3] = (byte) (nValue & 0x000000FF);
    }

    /**
     * Masking each byte with 0xff stops negative bytes from sign-extending over the higher bytes.
     */
    protected int BytesToInt(byte[] a, int nOffset) {
        return (
                (a[nOffset + 0] & 0xff) << 24
                        | (a[nOffset + 1] & 0xff) << 16
                        | (a[nOffset + 2] & 0xff) << 8
                        | (a[nOffset + 3] & 0xff));
    }

    /**
     * Returns a new array holding only the value bytes, so a length-3 value at offset 0 is copied
     * from bytes 6 to 8. A null-flagged value returns an empty array without reading its data.
     */
    protected byte[] Unbundle(byte[] a, int nOffset) throws SQLException {
        int nLen;
        if (a == null) {
            throw new SQLException("Null data received");
        }
        nLen = BytesToInt(a, nOffset);
        bWasNull = (a[nOffset + DATA_VALUE_OFFSET - 1] == 1);
        if (bWasNull) {
            return new byte[0];
        }

        byte b[] = new byte[nLen];
        if (nLen > 0) {
            System.arraycopy(a, nOffset + DATA_VALUE_OFFSET, b, 0, nLen);
        }
        return b;

    }

    /**
     * Maps a signed byte to 0..255, so -1 gives 255.
     */
    protected int toUnsigned(byte nb) {
        if (nb < 0) {
            return 256 + nb;
        } else {
            return nb;
        }
    }

    /**
     * Expects at least 19 characters laid out as yyyy-mm-dd hh:mm:ss and uses only hour, minute
     * and second. Shorter input, or a value flagged null, yields null, and non-digit fields throw
     * NumberFormatException.
     */
    Time BytesToTime(byte[] a) {
        if (bWasNull) {
            return null;
        }
        if (a.length < 19) {
            return null;
        }
        String strdate = new String(a);
        int year = new Integer(strdate.substring(0, 4)).intValue();
        int hour = new Integer(strdate.substring(11, 13)).intValue();
        int minute = new Integer(strdate.substring(14, 16)).intValue();
        int second = new Integer(strdate.substring(17, 19)).intValue();
        return new Time(hour, minute, second);
    }

    /**
     * Only the first two fraction digits are read and scaled to nanoseconds, so ".45" gives
     * 450,000,000. Text shorter than 22 characters, or a value flagged null, yields null.
     */
    Timestamp BytesToTimestamp(byte[] a) throws SQLException {
        try {
            // 1234567890123456789012
            // 1999-12-31 23:59:59.9999999
            if (bWasNull) {
                return null;
            }
            if (a.length < 22) {
                return null;
            }
            String strdate = new String(a);
            // The deprecated Timestamp constructor wants years since 1900.
            int year = new Integer(strdate.substring(0, 4)).intValue() - 1900;
            int month = new Integer(strdate.substring(5, 7)).intValue() - 1; // zero based
            int day = new Integer(strdate.substring(8, 10)).intValue();
            int hour = new Integer(strdate.substring(11, 13)).intValue();
            int minute = new Integer(strdate.substring(14, 16)).intValue();
            int second = new Integer(strdate.substring(17, 19)).intValue();
            int nano = new Integer(strdate.substring(20, 22)).intValue() * 10000000;

            return new Timestamp(year, month, day, hour, minute, second, nano);
        } catch (NumberFormatException ex) {
            System.out.println("Timestamp:" + ex.toString());
            throw new SQLException("Timestamp:" + ex.toString());
        }
    }
}
