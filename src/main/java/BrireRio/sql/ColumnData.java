package BrireRio.sql;

// support class used internally to hold data
class ColumnData {

    /**
     * Set directly by callers; the class has no logic of its own.
     */
    public byte[] b;
    int nType;
}
