/*
 * Checks the BrireRio.sql driver's connection layer against a JDataServer that StandInTest starts
 * on a free port. Each test logs on to its own in-memory database name, so the tests share the
 * server but not their tables. The tests cover URL parsing and the properties that override it,
 * refusals with their messages, transactions, closing, stopping the server, and reading replies
 * that arrive in small pieces. Several tests start a further server of their own, for TLS or to
 * stop it, and leave the shared one running.
 */
package BrireRio.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Properties;
import jdataserver.JDataServer;
import org.junit.jupiter.api.Test;

class ConnectionTest extends StandInTest
{
   /**
    * Builds Properties from alternating key and value arguments, so "user", "sa" becomes user=sa;
    * an odd count throws ArrayIndexOutOfBoundsException on the last key, and no arguments give an
    * empty set.
    */
   Properties Props(String... sPairs)
   {
      Properties pProps = new Properties();
      for (int n = 0; n < sPairs.length; n += 2)
         pProps.setProperty(sPairs[n], sPairs[n + 1]);
      return pProps;
   }

   @Test
   void DriverAcceptsOnlyItsURLs() throws Throwable
   {
      Driver d = new Driver();
      // Matching must ignore case, since the test spells the prefix in lower case.
      assertTrue(d.acceptsURL("jdbc:jdataconnect://host/DB"));
      // A leading blank before the prefix is accepted too.
      assertTrue(d.acceptsURL(" JDBC:JDataConnect://host/DB"));
      // A URL for another driver gives null rather than an exception, as JDBC asks of
      // Driver.connect, so DriverManager can go on to try other drivers.
      assertNull(d.connect("jdbc:h2:mem:DB", null));
      assertEquals(2, d.getMajorVersion());
      assertEquals(19, d.getMinorVersion());
   }

   @Test
   void ConnectsWithEachURLFormAndProperties() throws Throwable
   {
      // Creates the table and its three rows that every later form of URL must find, which shows
      // that each form reaches the same database.
      Connection c = Connect("FORMS", null);
      c.createStatement().executeUpdate("CREATE TABLE T (ID INT)");
      c.createStatement().executeUpdate("INSERT INTO T VALUES (1), (2), (3)");
      Driver d = new Driver();
      String sHost = "jdbc:JDataConnect://localhost:" + nPort + "/";
      // Password from the properties, with database and user from the URL after the slash.
      assertEquals("3", Value(d.connect(sHost + "FORMS:sa", Props("password", "pw")), "SELECT COUNT(*) FROM T"));
      // No port in the URL: the portNumber property supplies it.
      assertEquals("3", Value(d.connect("jdbc:JDataConnect://localhost/FORMS",
              Props("portNumber", "" + nPort, "user", "sa", "password", "pw")), "SELECT COUNT(*) FROM T"));
      // Every part from the properties, none from the URL
      Properties pAll = Props("serverName", "localhost", "portNumber", "" + nPort, "databaseName", "FORMS",
              "user", "sa", "password", "pw", "connectionType", "1", "serverRsRows", "2", "clientTrace", "1",
              "unpooledConnection", "1");
      // Host, port, database, user and password in this URL all point nowhere, so a working
      // connection shows that each property overrides its URL part; serverRsRows 2 is below the
      // three rows read, so the loop needs more than one fetch.
      Connection cAll = d.connect("jdbc:JDataConnect://nohost:1/NODB:nouser:nopassword", pAll);
      ResultSet rs = cAll.createStatement().executeQuery("SELECT ID FROM T ORDER BY ID");
      // next() comes first in the condition, so getInt is read only on a row that exists.
      for (int n = 1; n <= 3; n++)
         assertTrue(rs.next() && rs.getInt(1) == n);
      assertFalse(rs.next());
      // The connect string names the database
      Connection cString = d.connect("jdbc:JDataConnect://localhost:" + nPort + "/",
              Props("connectString", "jdbc:h2:mem:FORMS", "user", "sa", "password", "pw"));
      assertEquals("3", Value(cString, "SELECT COUNT(*) FROM T"));
      // A local path with a backslash as database name, user and password after it
      Connection cPath = d.connect(sHost + "C:\\data\\forms.mdb:sa:pw", null);
      cPath.createStatement().executeUpdate("CREATE TABLE P (ID INT)");
      // A second connection with the same path sees the empty table P, so both connections reached
      // one database.
      assertEquals("0", Value(d.connect(sHost + "C:\\data\\forms.mdb:sa:pw", null), "SELECT COUNT(*) FROM P"));
      // ssl 1 on a direct connection: TLS to the stand-in's TLS port
      JDataServer oTls = Start(true);
      // A second server started with TLS, addressed by its own port; the keystore that StandInTest
      // set makes the driver trust its key.
      Connection cTls = d.connect("jdbc:JDataConnect://localhost:" + oTls.ssServer.getLocalPort() + "/FORMS:sa:pw",
              Props("ssl", "1", "connectionType", "1"));
      assertEquals("3", Value(cTls, "SELECT COUNT(*) FROM T"));
      oTls.Stop();
   }

   @Test
   void ConnectRefusals() throws Throwable
   {
      // Logs on once so that the database exists with user sa and password pw before the wrong
      // password is tried.
      Connect("REFUSE", null).close();
      Driver d = new Driver();
      // The error message from the database must reach the caller in the SQLException.
      SQLException e = assertThrows(SQLException.class, () -> d.connect(
              "jdbc:JDataConnect://localhost:" + nPort + "/REFUSE:sa:wrong", null));
      assertTrue(e.getMessage().contains("Wrong user name or password"), e.getMessage());
      // An empty host part is refused before any network traffic.
      e = assertThrows(SQLException.class, () -> d.connect("jdbc:JDataConnect://", null));
      assertTrue(e.getMessage().startsWith("No server specified"), e.getMessage());
      // serverName fills in the host, but nothing names the database.
      e = assertThrows(SQLException.class, () -> d.connect("jdbc:JDataConnect://localhost", Props("serverName", "localhost")));
      assertTrue(e.getMessage().startsWith("No DSN specified"), e.getMessage());
      // connectionType 3 is refused, and its value appears after the colon in the message.
      e = assertThrows(SQLException.class, () -> Connect("REFUSE", Props("connectionType", "3")));
      assertTrue(e.getMessage().startsWith("Invalid connection type:3"), e.getMessage());
      int nFree;
      // A port that was free a moment ago, closed again on leaving the try block, so nothing
      // listens there when the driver connects.
      try (ServerSocket ssFree = new ServerSocket(0)) {
         nFree = ssFree.getLocalPort();
      }
      // connectionType 1 connects directly to the closed port, and the failure must come back as
      // an SQLException.
      e = assertThrows(SQLException.class, () -> d.connect("jdbc:JDataConnect://localhost:" + nFree + "/REFUSE:sa:pw",
              Props("connectionType", "1")));
      assertTrue(e.getMessage().startsWith("Failed to connect to JDataServer"), e.getMessage());
      // A server that closes the connection without a reply
      try (ServerSocket ssClosing = new ServerSocket(0)) {
         // Accepts once and closes at once, sending no reply; the accept error is ignored because
         // only the client side is checked.
         new Thread(() -> { try { ssClosing.accept().close(); } catch (IOException eAccept) {} }).start();
         // A reply that ends before it starts must give an SQLException, not a hang or another
         // exception type.
         assertThrows(SQLException.class, () -> d.connect("jdbc:JDataConnect://localhost:" + ssClosing.getLocalPort()
                 + "/REFUSE:sa:pw", Props("connectionType", "1")));
      }
   }

   @Test
   void TransactionsCommitAndRollBack() throws Throwable
   {
      Connection c = Connect("TRANS", null);
      // A second session on the same database, used to see what the first has committed.
      Connection cOther = Connect("TRANS", null);
      c.createStatement().executeUpdate("CREATE TABLE T (ID INT)");
      c.setAutoCommit(false);
      assertFalse(c.getAutoCommit());
      c.createStatement().executeUpdate("INSERT INTO T VALUES (1)");
      // The rollback removes the row inserted since autocommit was turned off, so the count is 0.
      c.rollback();
      assertEquals("0", Value(c, "SELECT COUNT(*) FROM T"));
      c.createStatement().executeUpdate("INSERT INTO T VALUES (2)");
      // An uncommitted insert is not visible from the other session.
      assertEquals("0", Value(cOther, "SELECT COUNT(*) FROM T"));
      c.commit();
      // After commit the other session sees the one row; the rolled-back row 1 stays gone.
      assertEquals("1", Value(cOther, "SELECT COUNT(*) FROM T"));
      c.setAutoCommit(true);
      assertTrue(c.getAutoCommit());
      // 8 is the JDBC value of TRANSACTION_SERIALIZABLE, which the next line checks from the
      // database's own session view.
      c.setTransactionIsolation(8);
      assertEquals(8, c.getTransactionIsolation());
      assertEquals("SERIALIZABLE", Value(c, "SELECT ISOLATION_LEVEL FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()"));
      c.setReadOnly(true);
      assertTrue(c.isReadOnly());
      c.setReadOnly(false);
      assertFalse(c.isReadOnly());
   }

   @Test
   void CloseRefusesNewStatements() throws Throwable
   {
      Connection c = Connect("CLOSE", null);
      assertFalse(c.isClosed());
      c.close();
      assertTrue(c.isClosed());
      // After close, both plain and prepared statements are refused.
      assertThrows(SQLException.class, () -> c.createStatement());
      assertThrows(SQLException.class, () -> c.prepareStatement("SELECT 1"));
   }

   @Test
   void StopServerEndsTheServer() throws Throwable
   {
      // A separate server, so stopping it leaves the shared server running for the other tests.
      JDataServer oOwn = Start(false);
      String sURL = "jdbc:JDataConnect://localhost:" + oOwn.ssServer.getLocalPort() + "/STOP:sa:pw";
      Properties pDirect = Props("connectionType", "1");
      // connectionType 1 makes the connection direct to this server's TCP port, which stopServer
      // is expected to close.
      new Driver().connect(sURL, pDirect).stopServer();
      // isClosed is true once the server's listening socket has been closed.
      assertTrue(oOwn.ssServer.isClosed());
      // With the server stopped, a new logon must fail.
      assertThrows(SQLException.class, () -> new Driver().connect(sURL, pDirect));
   }

   @Test
   void GetPropertiesGivesTheConnectionsProperties() throws Throwable
   {
      // A Properties object with one setting, whose identity is checked below.
      Properties pProps = Props("serverRsRows", "5");
      JConnectionProperties c = Connect("PROPS", pProps);
      // assertSame: the connection must hand back the very object it was given, not a copy.
      assertSame(pProps, c.getProperties());
   }

   @Test
   void QueryAndServerErrorWithItsState() throws Throwable
   {
      Connection c = Connect("ERRORS", null);
      // Replies that the network hands on three bytes at a time
      c.InStream = new FilterInputStream(c.InStream) {
         public int read(byte[] b, int nOffset, int nLength) throws IOException
         {
            return super.read(b, nOffset, Math.min(nLength, 3));
         }
      };
      // The timeout ends the test if the driver waits forever for a full buffer after a short
      // read.
      assertEquals("2", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Value(c, "SELECT 1 + 1")));
      SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM MISSING"));
      assertTrue(e.getMessage().startsWith("ServerException:") && e.getMessage().contains("MISSING"), e.getMessage());
      // The SQL state reported by the database is carried into the SQLException.
      assertEquals("42S04", e.getSQLState());
   }
}
