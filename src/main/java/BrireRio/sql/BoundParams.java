/*
 * Collects the parameters for one execution in 256 slots addressed by their 1-based index,
 * converting each Java value to bytes plus a type code. Numbers, booleans and dates become their
 * text form. Strings become two-byte characters or use a named character set, and byte arrays are
 * stored as given. addParam merges repeated settings of one slot, including output registrations,
 * and packParams lays the slots out as header/value pairs in the byte table that statements send.
 */
package BrireRio.sql;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class BoundParams extends Base {

    /**
     * Written into the direction byte of the closing header to end the list.
     */
    private final int END_PARAM_MARKER = 99;
    /**
     * Slot n-1 holds parameter n, and slots may stay null.
     */
    public Param[] param;
    /**
     * Counts distinct slots filled since the last clear; setting one index again does not raise
     * it.
     */
    private int nNumParams;
    private final int MAX_PARAMS = 256;

    public BoundParams() {
        ClearParameters();
    }

    /**
     * A new array is allocated, so any Copy taken earlier keeps its own slots.
     */
    public void ClearParameters() {
        param = new Param[MAX_PARAMS];
        nNumParams = 0;
    }

    public BoundParams Copy() {
        BoundParams newp = new BoundParams();
        newp.param = new Param[param.length];
        for (int n = 0; n < param.length; n++) {
            if (param[n] != null) { // parameters may be set in any slots
                newp.param[n] = param[n].Copy();
            }
        }
        newp.nNumParams = nNumParams;
        return newp;
    }

    /**
     * nIOType is 0 for input, 1 for output and 2 for both. An index of 0 or above 256 throws
     * ArrayIndexOutOfBoundsException, and output registration never changes the value or the null
     * flag.
     */
    public void addParam(int nIndex, int nType, boolean bNull, byte[] bValue,
                         boolean bOutput) {

        boolean bNewParam = false;
        int nPIndex = nIndex - 1; // array based on zero
        if (param[nPIndex] == null) {
            bNewParam = true;
            param[nPIndex] = new Param();
            param[nPIndex].nIndex = nIndex;
            nNumParams++;
        }
        if (!bOutput) {
            param[nPIndex].bValue = bValue;
            param[nPIndex].bIsNull = bNull;
        }
        if (bNewParam) {
            param[nPIndex].nType = (byte) nType;
            if (bOutput) {
                param[nPIndex].nIOType = 1; // OUTPUT
            } else {
                param[nPIndex].nIOType = 0; // INPUT
            }
            return;
        } else {
            if (bOutput) {
                if (param[nPIndex].nIOType == 0) {
                    param[nPIndex].nIOType = 2; // INPUT AND OUTPUT
                } else {
                    param[nPIndex].nType = (byte) nType;
                }
            } else {
                if (param[nPIndex].nIOType == 0) {
                    param[nPIndex].nType = (byte) nType;
                } else {
                    param[nPIndex].nIOType = 2; // INPUT AND OUTPUT
                    param[nPIndex].nType = (byte) nType;
                }
            }
        }
    }

    /**
     * Each parameter needs two entries and the end marker needs two more, so 3 parameters need 8
     * entries.
     */
    public int getPackLength() {
        return (nNumParams + 1) * 2;
    }

    /**
     * Without bPadAll the first nNumParams slots must all be set, so setting only parameters 1 and
     * 3 throws for empty slot 1; the message shows the zero-based slot. With bPadAll all 256 slots
     * are scanned and empty ones are skipped.
     */
    public void packParams(byte[][] b, int nStart, boolean bPadAll) throws SQLException {
        int j = nStart;
        int nNum = nNumParams;
        if (bPadAll) {
            nNum = MAX_PARAMS;
        }
        for (int i = 0; i < nNum; i++) {
            if (param[i] == null) {
                if (!bPadAll) {
                    throw new SQLException("Parameter " + i + " was not set");
                } else {
                    continue;
                }
            }
            byte[] bb = new byte[LENGTH_SIZE];
            bb[0] = (byte) param[i].nIndex;
            bb[1] = param[i].nType;
            bb[2] = param[i].nIOType;
            if (param[i].bIsNull) {
                bb[3] = 1;
            } else {
                bb[3] = 0;
            }
            b[j++] = bb;

            // A null value still occupies an entry, as a single zero byte.
            if (param[i].bValue == null) {
                b[j++] = new byte[1]; // empty
            } else {
                b[j++] = param[i].bValue;
            }
        }

        // The marker has zero index and type, and the same array is stored twice to fill the two
        // entries counted by getPackLength.
        byte[] bb = new byte[LENGTH_SIZE];
        bb[2] = (byte) END_PARAM_MARKER;
        b[j++] = bb;

        b[j++] = bb; // to make even
    }

    /**
     * Produces decimal text through the deprecated getBytes, which keeps the low byte of each
     * char; digits and '-' fit, so 42 becomes '4', '2'.
     */
    public void setInt(int nIndex, int x) {
        String s = Integer.toString(x);
        byte[] ba = new byte[s.length()];
        s.getBytes(0, s.length(), ba, 0);
        addParam(nIndex, Types.INTEGER, false, ba, false);
    }

    public void setString(int nIndex, String x, String characterSet) throws SQLException {
        boolean bIsStringUnicode;
        int nType;

        bIsStringUnicode = isUnicode(characterSet);
        // A null string becomes a null parameter with the type its character set implies.
        if (x == null) {
            if (bIsStringUnicode) {
                addParam(nIndex, UNICODE_CHAR, true, null, false);

            } else {
                addParam(nIndex, Types.CHAR, true, null, false);
            }
            return;
        }
        byte[] b;

        nType = 0;
        b = null;
        // Uses the same low-byte-first encoding as unicodeBytes.
        if (bIsStringUnicode) {
            int nl = x.length();
            b = new byte[2 * nl];
            for (int i = 0; i < nl; i++) {
                short sChar = (short) x.charAt(i);
                int j = i * 2;
                b[j] = (byte) (sChar & 0x00FF);
                b[j + 1] = (byte) ((sChar & 0xFF00) >> 8);
            }
        } else {
            // With no character set the platform default encoding is used; an unknown name becomes
            // an SQLException.
            if (characterSet == null || characterSet.length() == 0) {
                b = x.getBytes();
            } else {
                try {
                    b = x.getBytes(characterSet);
                } catch (UnsupportedEncodingException e) {
                    throw new SQLException(e.toString());
                }
            }
        }

        if (bIsStringUnicode) {
            addParam(nIndex, UNICODE_CHAR, false, b, false);
        } else {
            addParam(nIndex, Types.CHAR, false, b, false);
        }
    }

    public void setBoolean(int nIndex, boolean x) throws SQLException {
        byte[] b = new byte[1];
        // Sent as the character '1' or '0'.
        if (x) {
            b[0] = '1';
        } else {
            b[0] = '0';
        }
        addParam(nIndex, Types.BIT, false, b, false);
    }

    public void setByte(int nIndex, byte x) throws SQLException {
        String s = Integer.toString(x);
        byte[] b = new byte[s.length()];
        s.getBytes(0, s.length(), b, 0);
        addParam(nIndex, Types.TINYINT, false, b, false);
    }

    public void setBytes(int nIndex, byte[] x) throws SQLException {
        if (x == null) {
            addParam(nIndex, Types.VARBINARY, true, null, false);
        } else {
            addParam(nIndex, Types.VARBINARY, false, x, false);
        }
    }

    /**
     * Dates, times and timestamps are sent as their toString text, for example yyyy-mm-dd for a
     * Date.
     */
    public void setDate(int nIndex, Date dtDate) throws SQLException {
        if (dtDate == null) {
            addParam(nIndex, Types.DATE, true, null, false);
        } else {
            String s = dtDate.toString();
            byte[] b = new byte[s.length()];
            s.getBytes(0, s.length(), b, 0);
            addParam(nIndex, Types.DATE, false, b, false);
        }
    }

    public void setDouble(int nIndex, double x) throws SQLException {
        String s = Double.toString(x);
        byte[] b = new byte[s.length()];
        s.getBytes(0, s.length(), b, 0);
        addParam(nIndex, Types.DOUBLE, false, b, false);
    }

    public void setFloat(int nIndex, float x) throws SQLException {
        String s = Float.toString(x);
        byte[] b = new byte[s.length()];
        s.getBytes(0, s.length(), b, 0);
        addParam(nIndex, Types.FLOAT, false, b, false);
    }

    public void setLong(int nIndex, long x) throws SQLException {
        String s = Long.toString(x);
        byte[] b = new byte[s.length()];
        s.getBytes(0, s.length(), b, 0);
        addParam(nIndex, Types.BIGINT, false, b, false);
    }

    public void setNull(int nIndex, int nType) throws SQLException {
        // The null flag carries the meaning; the single zero byte only fills the value entry.
        byte[] b = new byte[1];
        addParam(nIndex, nType, true, b, false);
    }

    public void setShort(int nIndex, short x) throws SQLException {
        String s = Integer.toString(x);
        byte[] b = new byte[s.length()];
        s.getBytes(0, s.length(), b, 0);
        addParam(nIndex, Types.SMALLINT, false, b, false);
    }

    public void setTime(int nIndex, Time tTime) throws SQLException {
        if (tTime == null) {
            addParam(nIndex, Types.TIME, true, null, false);
        } else {
            String s = tTime.toString();
            byte[] b = new byte[s.length()];
            s.getBytes(0, s.length(), b, 0);
            addParam(nIndex, Types.TIME, false, b, false);
        }
    }

    public void setTimestamp(int nIndex, Timestamp tsTimestamp) throws SQLException {
        if (tsTimestamp == null) {
            addParam(nIndex, Types.TIMESTAMP, true, null, false);
        } else {
            String s = tsTimestamp.toString();
            byte[] b = new byte[s.length()];
            s.getBytes(0, s.length(), b, 0);
            addParam(nIndex, Types.TIMESTAMP, false, b, false);
        }
    }
}
