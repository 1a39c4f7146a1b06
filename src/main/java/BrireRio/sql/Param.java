/*
 * Holds one bound parameter: its 1-based index, type code, direction code, null flag and value
 * bytes. Copy duplicates the value array, so copies share no bytes.
 */
package BrireRio.sql;

public class Param {
  public int nIndex;
  public byte nType;
  public byte nIOType; //INPUT,OUTPUT,INPUT_OUTPUT
  public boolean bIsNull;
  public byte[] bValue;

  public Param Copy() {
    Param p = new Param();
    p.nIndex = nIndex;
    p.nType = nType;
    p.nIOType = nIOType;
    p.bIsNull = bIsNull;
    if (bValue == null) {
      return p;
    }
    // clone the byte array
    int nc = bValue.length;
    p.bValue = new byte[nc];
    for (int n = 0; n < nc; n++) {
      p.bValue[n] = bValue[n];
    }
    return p;
  }
}
