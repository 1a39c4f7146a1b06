/*
 * Checks scrolling and row changes through a scrollable result set whose ten rows arrive three per
 * fetch, so most moves cross a fetch boundary. One test moves in every direction and checks the
 * row number, ID and first/last flags after each move. The other changes, deletes and inserts rows
 * and then checks the table from a new connection.
 */
package BrireRio.sql;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScrollTest extends StandInTest
{
   // Ten rows, ID 1 to 10, read three a fetch
   ResultSet Rows(String sDatabase, int nConcurrency) throws Throwable
   {
      Connection c = Connect(sDatabase, null);
      c.createStatement().executeUpdate("CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(10))");
      c.createStatement().executeUpdate("INSERT INTO T SELECT X, 'n' || X FROM SYSTEM_RANGE(1, 10)");
      // 1004 is java.sql.ResultSet's TYPE_SCROLL_INSENSITIVE; the concurrency comes from the
      // caller, and 1008 is CONCUR_UPDATABLE.
      Statement st = c.createStatement(1004, nConcurrency);
      st.setFetchSize(3);
      return st.executeQuery("SELECT ID, NAME FROM T ORDER BY ID");
   }

   @Test
   void ScrollsAcrossFetches() throws Throwable
   {
      ResultSet rs = Rows("SCROLL", 0);
      for (int n = 1; n <= 10; n++)
         assertTrue(rs.next() && rs.getInt(1) == n && rs.getRow() == n && rs.isLast() == (n == 10), "next to " + n);
      assertFalse(rs.next());
      // From after the last row, previous walks back to row 1 through fetches taken backwards.
      rs.afterLast();
      for (int n = 10; n >= 1; n--)
         assertTrue(rs.previous() && rs.getInt(1) == n, "previous to " + n);
      assertFalse(rs.previous());
      // Jumps into the middle, then walks back over the fetch boundary to the first row.
      assertTrue(rs.absolute(5) && rs.getInt(1) == 5 && rs.getRow() == 5);
      for (int n = 4; n >= 1; n--)
         assertTrue(rs.previous() && rs.getInt(1) == n && rs.getRow() == n, "previous to " + n);
      assertTrue(rs.isFirst());
      assertFalse(rs.previous());
      // -3 counts from the end: row 8 of 10; the test expects getRow to report the -3 as given.
      assertTrue(rs.absolute(-3) && rs.getInt(1) == 8 && rs.getRow() == -3);
      assertTrue(rs.relative(1) && rs.getInt(1) == 9);
      // -5 from the end is row 6, and next moves on to 7.
      assertTrue(rs.absolute(-5) && rs.next() && rs.getInt(1) == 7);
      assertTrue(rs.last() && rs.isLast());
      assertFalse(rs.next());
      assertTrue(rs.first() && rs.getInt(1) == 1 && rs.isFirst());
      // From row 1, seven forward is row 8.
      assertTrue(rs.relative(7) && rs.getInt(1) == 8 && rs.getRow() == 8);
      assertTrue(rs.relative(-2) && rs.getInt(1) == 6);
      // From row 6, six back would be row 0, before the first row, so the move fails.
      assertFalse(rs.relative(-6));
      assertTrue(rs.last() && rs.getInt(1) == 10 && rs.isLast());
      assertTrue(rs.previous() && rs.getInt(1) == 9);
      rs.beforeFirst();
      assertTrue(rs.next() && rs.getInt(1) == 1);
      // Only ten rows, so row 11 does not exist.
      assertFalse(rs.absolute(11));
      assertTrue(rs.absolute(4));
      // Rereads the current row; the position and value stay at row 4.
      rs.refreshRow();
      assertTrue(rs.getInt(1) == 4 && rs.getRow() == 4);
      // -2 from the end is row 9, whose name is n9.
      assertTrue(rs.absolute(-2));
      rs.refreshRow();
      assertEquals("n9", rs.getString("NAME"));
   }

   @Test
   void ChangesRowsThroughTheResultSet() throws Throwable
   {
      // Updatable (1008), so rows can be changed through the result set.
      ResultSet rs = Rows("UPDATE", 1008);
      assertTrue(rs.absolute(5));
      rs.updateString(2, "five");
      // Changes the key too, which moves row 5 to ID 50 in the table.
      rs.updateInt("ID", 50);
      rs.updateRow();
      assertTrue(rs.last());
      rs.updateNull("NAME");
      rs.updateRow();
      assertTrue(rs.previous()); // Row 9, counted from the end
      rs.updateString("NAME", "nine");
      rs.updateRow();
      rs.updateString("NAME", "dropped");
      rs.cancelRowUpdates();
      // cancelRowUpdates dropped the "dropped" value, so this update leaves row 9 as "nine".
      rs.updateRow();
      assertTrue(rs.previous());
      // Row 8, one before row 9, is deleted.
      rs.deleteRow();
      rs.moveToInsertRow();
      rs.updateInt(1, 11);
      rs.updateString("NAME", "eleven");
      rs.insertRow();
      rs.moveToCurrentRow();
      assertTrue(rs.absolute(2));
      // Row 2 is deleted as well.
      rs.deleteRow();
      Connection c = Connect("UPDATE", null);
      assertEquals("five", Value(c, "SELECT NAME FROM T WHERE ID = 50"));
      assertEquals("NULL", Value(c, "SELECT COALESCE(NAME, 'NULL') FROM T WHERE ID = 10"));
      assertEquals("nine", Value(c, "SELECT NAME FROM T WHERE ID = 9"));
      assertEquals("eleven", Value(c, "SELECT NAME FROM T WHERE ID = 11"));
      // IDs left: 2 and 8 deleted, 5 moved to 50, 11 inserted.
      assertEquals("1,3,4,6,7,9,10,11,50", Value(c, "SELECT LISTAGG(ID, ',') WITHIN GROUP (ORDER BY ID) FROM T"));
   }
}
