package BrireRio.sql;

// support class used internally to hold data
class OutputData {

  /**
   * Filled by CallableStatement: b from Unbundle, nType from the bundle's type byte.
   */
  public byte[] b;
  int nType;
}
