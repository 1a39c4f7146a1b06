/*
 * Checks the driver's prepared and callable statements against the shared server. The tests cover
 * each typed setter and getter on one row, null parameters, clearing parameters and batches, the
 * counts returned by a batch, and output parameters of a call. Each test uses its own database
 * name.
 */
package BrireRio.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import org.junit.jupiter.api.Test;

class PreparedStatementTest extends StandInTest
{
   @Test
   void EverySetterReachesTheDatabase() throws Throwable
   {
      Connection c = Connect("PREPARED", null);
      c.createStatement().executeUpdate("CREATE TABLE T (I INT, S SMALLINT, B TINYINT, L BIGINT, F REAL, D DOUBLE,"
              + " Z BOOLEAN, V VARCHAR(20), Y VARBINARY(4), DT DATE, TM TIME, TS TIMESTAMP(2))");
      // Twelve markers, one for each column of T, in order.
      PreparedStatement ps = c.prepareStatement("INSERT INTO T VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      ps.setInt(1, 1);
      ps.setShort(2, (short) 2);
      ps.setByte(3, (byte) 3);
      ps.setLong(4, 5000000000L);
      ps.setFloat(5, 2.5f);
      ps.setDouble(6, 1.25);
      ps.setBoolean(7, true);
      ps.setString(8, "text");
      ps.setBytes(9, new byte[] {1, 2});
      ps.setDate(10, Date.valueOf("2024-02-29"));
      ps.setTime(11, Time.valueOf("13:14:15"));
      ps.setTimestamp(12, Timestamp.valueOf("2024-02-29 13:14:15.25"));
      assertEquals(1, ps.executeUpdate());
      // A second row with every column NULL; the Types.NULL code is passed for all twelve whatever
      // the column type.
      for (int n = 1; n <= 12; n++)
         ps.setNull(n, Types.NULL);
      // An INSERT gives no result set, so execute returns false.
      assertFalse(ps.execute());
      // Parameter 2 switches the filter: a non-null value keeps only rows with I = 1, and NULL
      // makes the condition true for every row.
      PreparedStatement psRead = c.prepareStatement("SELECT * FROM T WHERE I = ? OR ? IS NULL ORDER BY I");
      psRead.setInt(1, 1);
      psRead.setString(2, "x");
      ResultSet rs = psRead.executeQuery();
      assertTrue(rs.next());
      assertEquals(2, rs.getShort("S"));
      assertEquals(3, rs.getByte("B"));
      assertEquals(5000000000L, rs.getLong("L"));
      assertEquals(2.5f, rs.getFloat("F"));
      assertEquals(1.25, rs.getDouble("D"));
      assertTrue(rs.getBoolean("Z"));
      assertEquals("text", rs.getString("V"));
      assertArrayEquals(new byte[] {1, 2}, rs.getBytes("Y"));
      assertEquals(Date.valueOf("2024-02-29"), rs.getDate("DT"));
      assertEquals(Time.valueOf("13:14:15"), rs.getTime("TM"));
      assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.25"), rs.getTimestamp("TS"));
      assertFalse(rs.next());
      // With parameter 2 NULL, the all-NULL row matches as well, and execute reports a result set.
      psRead.setNull(2, Types.VARCHAR);
      assertTrue(psRead.execute());
      // Two rows in all: the typed row with I = 1 and the all-NULL row.
      assertEquals("2", Value(c, "SELECT COUNT(*) FROM T WHERE I IS NULL OR I = 1"));
      psRead.clearParameters();
      psRead.setString(2, "x");
      // After clearParameters only parameter 2 is set again, so execution must fail on the missing
      // first parameter, with this exact message.
      SQLException e = assertThrows(SQLException.class, psRead::executeQuery);
      assertEquals("Parameter 0 was not set", e.getMessage());
   }

   @Test
   void BatchGivesOneCountPerSet() throws Throwable
   {
      Connection c = Connect("PREPAREDBATCH", null);
      c.createStatement().executeUpdate("CREATE TABLE T (ID INT, NAME VARCHAR(10))");
      // Parameter 2 sets how many rows the INSERT copies from SYSTEM_RANGE, so each set has its
      // own row count.
      PreparedStatement ps = c.prepareStatement("INSERT INTO T SELECT X, ? FROM SYSTEM_RANGE(1, ?)");
      for (int n = 1; n <= 3; n++) {
         ps.setString(1, "n" + n);
         ps.setInt(2, n);
         ps.addBatch();
      }
      // Sets 1, 2 and 3 insert 1, 2 and 3 rows, one count per set.
      assertArrayEquals(new int[] {1, 2, 3}, ps.executeBatch());
      assertEquals("3", Value(c, "SELECT COUNT(*) FROM T WHERE NAME = 'n3'"));
      ps.setString(1, "n4");
      ps.setInt(2, 4);
      ps.addBatch();
      ps.clearBatch();
      // clearBatch dropped the only pending set, so executeBatch fails with this message.
      SQLException e = assertThrows(SQLException.class, ps::executeBatch);
      assertEquals("No batch parameters", e.getMessage());
      ps.setInt(2, 4);
      ps.addBatch();
      // Only parameter 2 is set for this set; the test expects the string set before clearBatch
      // not to carry over, so parameter 1 is reported missing.
      e = assertThrows(SQLException.class, ps::executeBatch);
      assertEquals("Parameter 0 was not set", e.getMessage());
   }

   @Test
   void CallReturnsOutputParameters() throws Throwable
   {
      // Parameter 1 receives the function's result and parameter 2 is its input.
      CallableStatement cs = Connect("CALLABLE", null).prepareCall("{? = call ABS(?)}");
      cs.registerOutParameter(1, Types.INTEGER);
      cs.setInt(2, -5);
      cs.execute();
      assertEquals("5", cs.getString(1));
      // Parameter 2 is input only, so no value is read back for it.
      assertNull(cs.getString(2));
      cs.setNull(2, Types.INTEGER);
      cs.execute();
      assertNull(cs.getString(1));
      // There are only two markers, so index 3 is refused.
      assertThrows(SQLException.class, () -> cs.getString(3));
   }
}
