/*
 * Checks plain statements against the shared server: update counts, the boolean from execute,
 * batches, every column type read across fetches, NULL handling in the getters, and two character
 * sets. Each test uses its own database name.
 */
package BrireRio.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class StatementTest extends StandInTest
{
   @Test
   void ExecutesUpdatesAndQueries() throws Throwable
   {
      Statement st = Connect("STATEMENTS", null).createStatement();
      assertEquals(0, st.executeUpdate("CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(10))"));
      assertEquals(3, st.executeUpdate("INSERT INTO T VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
      assertEquals(2, st.executeUpdate("UPDATE T SET NAME = 'z' WHERE ID > 1"));
      // The test expects executeQuery on a DELETE to return null rather than throw; the row with
      // ID 1 is still deleted.
      assertNull(st.executeQuery("DELETE FROM T WHERE ID = 1"));
      assertTrue(st.execute("SELECT NAME FROM T"));
      // A DELETE that matches no row still gives no result set, so execute returns false.
      assertFalse(st.execute("DELETE FROM T WHERE ID = 9"));
      ResultSet rs = st.executeQuery("SELECT NAME FROM T ORDER BY ID");
      assertTrue(rs.next());
      // ID 1 was deleted, so the first row is ID 2, renamed z by the UPDATE.
      assertEquals("z", rs.getString(1));
      st.close();
   }

   @Test
   void BatchGivesOneCountPerStatement() throws Throwable
   {
      Statement st = Connect("BATCH", null).createStatement();
      st.addBatch("CREATE TABLE T (ID INT)");
      st.addBatch("INSERT INTO T VALUES (1), (2)");
      st.addBatch("DELETE FROM T WHERE ID = 1");
      // One count per statement: 0 for CREATE, 2 rows inserted, 1 row deleted.
      assertArrayEquals(new int[] {0, 2, 1}, st.executeBatch());
      st.addBatch("DELETE FROM T");
      st.clearBatch();
      SQLException e = assertThrows(SQLException.class, st::executeBatch);
      // clearBatch dropped the pending DELETE, so nothing is left to run.
      assertEquals("Empty batch", e.getMessage());
      // The cleared DELETE never ran: the row with ID 2 is still there to delete.
      assertEquals(1, st.executeUpdate("DELETE FROM T"));
   }

   @Test
   void ReadsEveryTypeAcrossFetches() throws Throwable
   {
      Properties pProps = new Properties();
      // Two rows a server fetch for five rows, so reads cross fetch boundaries.
      pProps.setProperty("serverRsRows", "2");
      Connection c = Connect("TYPES", pProps);
      c.createStatement().executeUpdate("CREATE TABLE T (I INT, S SMALLINT, B TINYINT, L BIGINT, D DOUBLE, R REAL,"
              + " M DECIMAL(10, 2), F BOOLEAN, V VARCHAR(20), Y VARBINARY(4), DT DATE, TM TIME, TS TIMESTAMP(2))");
      c.createStatement().executeUpdate("INSERT INTO T SELECT X, 2, 7, 5000000000, 1.5, 2.5, 12.34, TRUE, 'text',"
              + " X'0102', DATE '2024-02-29', TIME '13:14:15', TIMESTAMP '2024-02-29 13:14:15.25' FROM SYSTEM_RANGE(1, 4)");
      c.createStatement().executeUpdate("INSERT INTO T (I) VALUES (5)");
      Statement st = c.createStatement();
      // The loop reads once with the default fetch size and once with three rows a fetch.
      st.setFetchSize(3);
      // Each pass reads the same five rows, so both fetch settings must give the same values.
      for (Statement stRead : new Statement[] {c.createStatement(), st}) {
         ResultSet rs = stRead.executeQuery("SELECT * FROM T ORDER BY I");
         for (int nRow = 1; nRow <= 4; nRow++) {
            assertTrue(rs.next());
            assertEquals(nRow, rs.getRow());
            assertEquals(nRow, rs.getInt(1));
            assertEquals(nRow, rs.getInt("I"));
         }
         // These reads are on row 4, the last fully filled row.
         assertEquals(2, rs.getShort(2));
         assertEquals(2, rs.getShort("S"));
         assertEquals(7, rs.getByte(3));
         assertEquals(7, rs.getByte("B"));
         assertEquals(5000000000L, rs.getLong(4));
         assertEquals(5000000000L, rs.getLong("L"));
         assertEquals(1.5, rs.getDouble(5));
         assertEquals(1.5, rs.getDouble("D"));
         assertEquals(2.5f, rs.getFloat(6));
         assertEquals(2.5f, rs.getFloat("R"));
         // DECIMAL(10, 2) read as a double gives 12.34, and as an int the fraction is dropped,
         // giving 12.
         assertEquals(12.34, rs.getDouble("M"));
         assertEquals(12, rs.getInt("M"));
         assertTrue(rs.getBoolean(8));
         assertTrue(rs.getBoolean("F"));
         assertEquals("text", rs.getString(9));
         assertEquals("text", rs.getString("V"));
         assertArrayEquals(new byte[] {1, 2}, rs.getBytes(10));
         assertArrayEquals(new byte[] {1, 2}, rs.getBytes("Y"));
         assertEquals(Date.valueOf("2024-02-29"), rs.getDate(11));
         assertEquals(Date.valueOf("2024-02-29"), rs.getDate("DT"));
         assertEquals(Time.valueOf("13:14:15"), rs.getTime(12));
         assertEquals(Time.valueOf("13:14:15"), rs.getTime("TM"));
         assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.25"), rs.getTimestamp(13));
         assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.25"), rs.getTimestamp("TS"));
         // The last getter read a non-null value, so wasNull is false.
         assertFalse(rs.wasNull());
         assertTrue(rs.next());
         // Row 5: a NULL SMALLINT reads as 0, and only wasNull shows that it was NULL.
         assertEquals(0, rs.getShort(2));
         assertTrue(rs.wasNull());
         assertNull(rs.getString("V"));
         assertNull(rs.getDate("DT"));
         assertNull(rs.getTime("TM"));
         assertNull(rs.getTimestamp("TS"));
         // A NULL BOOLEAN reads as false.
         assertFalse(rs.getBoolean("F"));
         assertFalse(rs.next());
         // The name that is not found is placed after the colon in the message.
         SQLException e = assertThrows(SQLException.class, () -> rs.findColumn("NOSUCH"));
         assertEquals("Column not found:NOSUCH", e.getMessage());
         rs.close();
      }
   }

   @Test
   void UnicodeAndNamedCharacterSets() throws Throwable
   {
      Properties pUnicode = new Properties();
      pUnicode.setProperty("characterSet", "Unicode");
      // characterSet Unicode, so text with characters outside Latin-1 must survive in the SQL, the
      // comparison and the result.
      Connection c = Connect("CHARSETS", pUnicode);
      c.createStatement().executeUpdate("CREATE TABLE T (ID INT, NAME VARCHAR(20))");
      // The literal holds characters outside Latin-1, which a single-byte encoding could not
      // carry.
      c.createStatement().executeUpdate("INSERT INTO T VALUES (1, 'Grüße €Ω')");
      assertEquals("Grüße €Ω", Value(c, "SELECT NAME FROM T WHERE NAME = 'Grüße €Ω'"));
      Properties pLatin = new Properties();
      pLatin.setProperty("characterSet", "ISO-8859-1");
      Connection cLatin = Connect("CHARSETS", pLatin);
      // A second session on the same database using ISO-8859-1, which covers "café".
      PreparedStatement ps = cLatin.prepareStatement("INSERT INTO T VALUES (2, ?)");
      ps.setString(1, "café");
      ps.executeUpdate();
      assertEquals("café", Value(cLatin, "SELECT NAME FROM T WHERE ID = 2"));
      // The Unicode session reads the same value, so the text is stored the same way whichever
      // character set wrote it.
      assertEquals("café", Value(c, "SELECT NAME FROM T WHERE ID = 2"));
   }
}
