/*
 * Stand-in for JDataServer, the server program that the BrireRio.sql driver talks to, which
 * can't be had here. It speaks the driver's wire protocol (../shared/protocol.md, read off the
 * driver's code) over TCP, and over HTTP for the JWebServerGateway paths, and hands every
 * request on to a real database through JDBC (H2). Settings: -Dport=<TCP port> (1150),
 * -DhttpPort=<HTTP port> (80) and -Dssl=1 for TLS on the TCP port, as the driver's ssl property
 * asks, with the key from -Djavax.net.ssl.keyStore and -Djavax.net.ssl.keyStorePassword.
 */
package jdataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLServerSocketFactory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;

public class JDataServer
{
   final int HEADER_LEN = 26;
   final int END_PARAM_MARKER = 99;

   public ServerSocket ssServer;
   public HttpServer hsServer;
   Map<Integer, Session> mSessions = new ConcurrentHashMap<>();
   AtomicInteger nNextConnection = new AtomicInteger(1);

   // One logged-on connection: its database and the driver's statements by their ids
   class Session
   {
      int nId;
      java.sql.Connection cDb;
      boolean bUnicode;
      Map<Integer, Stmt> mStatements = new HashMap<>();
   }

   // One driver statement: the JDBC statement, its last result and the parameters last sent
   class Stmt
   {
      Statement st;
      ResultSet rs;
      int nLastRow; // Row number of the last row sent
      List<Object[]> lParams = new ArrayList<>();
   }

   public static void main(String[] args) throws IOException
   {
      JDataServer oServer = new JDataServer(Integer.getInteger("port", 1150), Integer.getInteger("httpPort", 80),
              Integer.getInteger("ssl", 0) > 0);
      System.out.println("JDataServer stand-in on TCP port " + oServer.ssServer.getLocalPort() +
              ", HTTP port " + oServer.hsServer.getAddress().getPort());
      oServer.Run();
   }

   public JDataServer(int nPort, int nHttpPort, boolean bSsl) throws IOException
   {
      ssServer = bSsl ? SSLServerSocketFactory.getDefault().createServerSocket(nPort) : new ServerSocket(nPort);
      hsServer = HttpServer.create(new InetSocketAddress(nHttpPort), 0);
      hsServer.createContext("/", this::Gateway);
      hsServer.start();
   }

   public void Run()
   { // Accept connections until stopped, one thread each
      while (!ssServer.isClosed()) {
         try {
            Socket oSocket = ssServer.accept();
            Thread tClient = new Thread(() -> Serve(oSocket));
            tClient.setDaemon(true);
            tClient.start();
         }
         catch (IOException e) {}
      }
   }

   public void Stop() throws IOException
   {
      ssServer.close();
      hsServer.stop(0);
   }

   private void Serve(Socket oSocket)
   {
      Session oSession = new Session();
      try (oSocket) {
         DataInputStream sIn = new DataInputStream(oSocket.getInputStream());
         OutputStream sOut = oSocket.getOutputStream();
         while (true) {
            int nLen = sIn.readInt();
            byte[] bIn = new byte[nLen];
            IntToBytes(nLen, bIn, 0);
            sIn.readFully(bIn, 4, nLen - 4);
            sOut.write(Handle(oSession, bIn));
            sOut.flush();
         }
      }
      catch (IOException e) {} // Connection ended
   }

   private void Gateway(HttpExchange xExchange) throws IOException
   { // JWebServerGateway.dll?param?value or /servlet/.../JWebServerGateway: the body is the send buffer
      byte[] bOut = new byte[0];
      int nStatus = 404;
      if (xExchange.getRequestURI().getPath().matches(".*/JWebServerGateway(\\.dll)?")) {
         byte[] bBody = xExchange.getRequestBody().readAllBytes();
         byte[] bIn = Arrays.copyOf(bBody, BytesToInt(bBody, 0));
         Session oSession = mSessions.get(BytesToInt(bIn, 8));
         bOut = Handle(oSession != null ? oSession : new Session(), bIn);
         nStatus = 200;
      }
      xExchange.sendResponseHeaders(nStatus, bOut.length);
      xExchange.getResponseBody().write(bOut);
      xExchange.close();
   }

   // Answers one request: a count of one part, its header and its body
   byte[] Handle(Session oSession, byte[] bIn) throws IOException
   {
      ByteArrayOutputStream oBody = new ByteArrayOutputStream();
      List<byte[]> lStr = new ArrayList<>();
      for (int nPos = HEADER_LEN; lStr.size() < BytesToInt(bIn, 4); nPos += BytesToInt(bIn, nPos) + 5)
         lStr.add(Arrays.copyOfRange(bIn, nPos + 4, nPos + 4 + BytesToInt(bIn, nPos)));
      byte bOk = 1;
      try {
         if (bIn[20] == 1)
            ConnectionRequest(oSession, bIn[21], lStr);
         else if (bIn[20] == 2)
            StatementRequest(oSession, oSession.mStatements.get(BytesToInt(bIn, 16)), BytesToInt(bIn, 16), bIn[21], lStr, oBody);
         else
            ResultSetRequest(oSession, oSession.mStatements.get(BytesToInt(bIn, 16)), bIn[21], lStr, oBody);
      }
      catch (SQLException e) {
         oBody.reset();
         Bundle(oBody, 1, ("DBVendorCode:" + e.getErrorCode() + ":DBState:" + e.getSQLState() + ": " + e.getMessage()).getBytes());
         bOk = 0;
      }
      byte[] bOut = new byte[4 + HEADER_LEN + oBody.size()];
      IntToBytes(1, bOut, 0);
      System.arraycopy(bIn, 0, bOut, 4, HEADER_LEN); // Echo the request's header
      IntToBytes(HEADER_LEN + oBody.size(), bOut, 4);
      if (bIn[20] == 1)
         IntToBytes(oSession.nId, bOut, 4 + 12);
      bOut[4 + 23] = bOk;
      System.arraycopy(oBody.toByteArray(), 0, bOut, 4 + HEADER_LEN, oBody.size());
      return bOut;
   }

   private void ConnectionRequest(Session oSession, int nAction, List<byte[]> lStr) throws SQLException, IOException
   {
      switch (nAction) {
         case 1: // Logon: version, client, database or "?" + connect string, user, password, unpooled, unicode
            String sDatabase = Text(lStr.get(2));
            String sURL = sDatabase.startsWith("?") ? sDatabase.substring(1) : "jdbc:h2:mem:" + sDatabase + ";DB_CLOSE_DELAY=-1";
            oSession.cDb = DriverManager.getConnection(sURL, Text(lStr.get(3)), Text(lStr.get(4)));
            oSession.bUnicode = Text(lStr.get(6)).equals("1");
            oSession.nId = nNextConnection.getAndIncrement();
            mSessions.put(oSession.nId, oSession);
            break;
         case 2: oSession.cDb.setAutoCommit(Text(lStr.get(0)).equals("1")); break;
         case 3: oSession.cDb.commit(); break;
         case 4: oSession.cDb.rollback(); break;
         case 5: oSession.cDb.setTransactionIsolation(lStr.get(0)[0]); break;
         case 6: oSession.cDb.setReadOnly(Text(lStr.get(0)).equals("1")); break;
         case 9:
            mSessions.remove(oSession.nId);
            oSession.cDb.close();
            break;
         case 'b': Stop(); break;
      }
   }

   private void StatementRequest(Session oSession, Stmt oStmt, int nId, int nAction, List<byte[]> lStr,
                                 ByteArrayOutputStream oBody) throws SQLException
   {
      boolean bUnicode = nAction == 3 ? oSession.bUnicode : lStr.size() > 8 && lStr.get(8)[0] == '1';
      if (nAction == 1 || nAction == 7) { // A new statement with the cursor type and concurrency sent
         if (oStmt != null)
            oStmt.st.close();
         oStmt = new Stmt();
         oStmt.st = oSession.cDb.createStatement(Math.max(Number(lStr.get(6)), ResultSet.TYPE_FORWARD_ONLY),
                 Number(lStr.get(7)) == ResultSet.CONCUR_UPDATABLE ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
         oSession.mStatements.put(nId, oStmt);
      }
      switch (nAction) {
         case 1: // Execute direct
            Execute(oStmt, oStmt.st.execute(Sql(lStr.get(9), bUnicode)), oBody);
            break;
         case 2: // Close
            if (oStmt != null)
               oStmt.st.close();
            oSession.mStatements.remove(nId);
            break;
         case 3: // Prepare: cursor type, concurrency, SQL
            oStmt = new Stmt();
            oStmt.st = oSession.cDb.prepareCall(Sql(lStr.get(2), bUnicode), Math.max(Number(lStr.get(0)), ResultSet.TYPE_FORWARD_ONLY),
                    Number(lStr.get(1)) == ResultSet.CONCUR_UPDATABLE ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
            oSession.mStatements.put(nId, oStmt);
            break;
         case 4: // Execute prepared with its parameters
            CallableStatement cs = (CallableStatement) oStmt.st;
            cs.clearParameters();
            oStmt.lParams.clear();
            Params(lStr, 10, oStmt.lParams);
            for (Object[] oParam : oStmt.lParams)
               Bind(cs, oParam);
            Execute(oStmt, cs.execute(), oBody);
            break;
         case 5: // Output parameters, in index order
            for (Object[] oParam : oStmt.lParams) {
               String sValue = (int) oParam[2] == 0 ? null : ((CallableStatement) oStmt.st).getString((int) oParam[0]);
               Bundle(oBody, (int) oParam[1], sValue == null ? null : sValue.getBytes(ISO_8859_1));
            }
            break;
         case 7: // Batch: one SQL string per statement
            for (int n = 10; n < lStr.size(); n++)
               oStmt.st.addBatch(Sql(lStr.get(n), bUnicode));
            Counts(oStmt.st.executeBatch(), oBody);
            break;
         case 8: // Batch prepared: each set of parameters ends with its markers
            cs = (CallableStatement) oStmt.st;
            for (int nPos = 10; nPos < lStr.size(); cs.addBatch()) {
               List<Object[]> lSet = new ArrayList<>();
               nPos = Params(lStr, nPos, lSet);
               for (Object[] oParam : lSet)
                  Bind(cs, oParam);
            }
            Counts(cs.executeBatch(), oBody);
            break;
      }
   }

   private void ResultSetRequest(Session oSession, Stmt oStmt, int nAction, List<byte[]> lStr,
                                 ByteArrayOutputStream oBody) throws SQLException
   {
      ResultSet rs = oStmt.rs;
      switch (nAction) {
         case 1: // Fetch: orientation and start, fetch size
            String sStart = Text(lStr.get(0));
            int nFetch = Number(lStr.get(1));
            if (sStart.charAt(0) == 'N') {
               for (int n = 0; n < nFetch && rs.next(); n++)
                  Row(oSession, rs, oBody);
               break;
            }
            // 'A' from a row upwards (from the end downwards where negative), 'P' below the last row sent
            int nRow = sStart.charAt(0) == 'P' ? oStmt.nLastRow - 1 : Integer.parseInt(sStart.substring(2));
            int nStep = sStart.charAt(0) == 'A' && nRow > 0 ? 1 : -1;
            for (int n = 0; n < nFetch && nRow != 0 && rs.absolute(nRow); n++, nRow += nStep) {
               Row(oSession, rs, oBody);
               oStmt.nLastRow = rs.getRow();
            }
            break;
         case 2: // Close
            if (rs != null)
               rs.close();
            break;
         case 4: // Insert row: row index, then the columns
            rs.moveToInsertRow();
            Change(rs, lStr);
            rs.insertRow();
            rs.moveToCurrentRow();
            break;
         case 5: // Update row: row number, then the columns
            rs.absolute(Number(lStr.get(0)));
            Change(rs, lStr);
            rs.updateRow();
            break;
         case 6: // Delete row: row number
            rs.absolute(Number(lStr.get(0)));
            rs.deleteRow();
            break;
      }
   }

   private void Change(ResultSet rs, List<byte[]> lStr) throws SQLException
   {
      List<Object[]> lColumns = new ArrayList<>();
      Params(lStr, 1, lColumns);
      for (Object[] oColumn : lColumns)
         rs.updateObject((int) oColumn[0], oColumn[3]);
   }

   // Reads the parameters that BoundParams.packParams packed from nPos, to the end markers:
   // index, type, io type (0 in, 1 out, 2 both) and value, each an Object[]
   private int Params(List<byte[]> lStr, int nPos, List<Object[]> lParams)
   {
      for (; lStr.get(nPos)[2] != END_PARAM_MARKER; nPos += 2) {
         byte[] bHead = lStr.get(nPos);
         Object oValue = (bHead[3] == 1 || bHead[2] == 1) ? null : Value(bHead[1], lStr.get(nPos + 1));
         lParams.add(new Object[] {bHead[0] & 0xff, (int) bHead[1], (int) bHead[2], oValue});
      }
      return nPos + 2;
   }

   private void Bind(CallableStatement cs, Object[] oParam) throws SQLException
   {
      int nIndex = (int) oParam[0], nType = (int) oParam[1], nIOType = (int) oParam[2];
      if (nIOType != 1 && oParam[3] == null)
         cs.setNull(nIndex, nType);
      else if (nIOType != 1)
         cs.setObject(nIndex, oParam[3]);
      if (nIOType != 0)
         cs.registerOutParameter(nIndex, nType);
   }

   private Object Value(int nType, byte[] b)
   {
      String sText = new String(b, ISO_8859_1);
      switch (nType) {
         case Types.INTEGER: return Integer.valueOf(sText);
         case Types.SMALLINT: return Short.valueOf(sText);
         case Types.TINYINT: return Byte.valueOf(sText);
         case Types.BIGINT: return Long.valueOf(sText);
         case Types.DOUBLE: return Double.valueOf(sText);
         case Types.FLOAT: return Float.valueOf(sText);
         case Types.BIT: return sText.equals("1");
         case -8: return new String(b, UTF_16LE); // The driver's UNICODE_CHAR
         case Types.VARBINARY: return b;
         case Types.DATE: return Date.valueOf(sText);
         case Types.TIME: return Time.valueOf(sText);
         case Types.TIMESTAMP: return Timestamp.valueOf(sText);
         default: return sText;
      }
   }

   // The update count, or -1 with the column count and each column's name and scale
   private void Execute(Stmt oStmt, boolean bResult, ByteArrayOutputStream oBody) throws SQLException
   {
      if (!bResult) {
         Bundle(oBody, Types.INTEGER, Integer.toString(oStmt.st.getUpdateCount()).getBytes());
         return;
      }
      oStmt.rs = oStmt.st.getResultSet();
      oStmt.nLastRow = 0;
      ResultSetMetaData md = oStmt.rs.getMetaData();
      Bundle(oBody, Types.INTEGER, "-1".getBytes());
      Bundle(oBody, Types.INTEGER, Integer.toString(md.getColumnCount()).getBytes());
      for (int n = 1; n <= md.getColumnCount(); n++) {
         Bundle(oBody, Types.VARCHAR, md.getColumnLabel(n).getBytes());
         Bundle(oBody, Types.INTEGER, Integer.toString(md.getScale(n)).getBytes());
      }
   }

   private void Counts(int[] nCounts, ByteArrayOutputStream oBody)
   {
      for (int nCount : nCounts)
         Bundle(oBody, Types.INTEGER, Integer.toString(nCount).getBytes());
   }

   // One row: a bundle of type 0xff holding each column's value as the driver's getters parse it
   private void Row(Session oSession, ResultSet rs, ByteArrayOutputStream oBody) throws SQLException
   {
      ByteArrayOutputStream oRow = new ByteArrayOutputStream();
      ResultSetMetaData md = rs.getMetaData();
      for (int n = 1; n <= md.getColumnCount(); n++) {
         int nType = md.getColumnType(n);
         byte[] bValue = null;
         if (rs.getObject(n) != null) {
            switch (nType) {
               case Types.BOOLEAN: case Types.BIT: bValue = (rs.getBoolean(n) ? "1" : "0").getBytes(); break;
               case Types.TIME: case Types.TIMESTAMP: bValue = (rs.getTimestamp(n) + "0").getBytes(); break;
               case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: bValue = rs.getBytes(n); break;
               case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
                  if (oSession.bUnicode)
                     nType = Types.NVARCHAR;
                  bValue = rs.getString(n).getBytes(oSession.bUnicode ? UTF_16LE : ISO_8859_1);
                  break;
               default: bValue = rs.getString(n).getBytes(ISO_8859_1);
            }
         }
         Bundle(oRow, nType, bValue);
      }
      Bundle(oBody, 0xff, oRow.toByteArray());
   }

   // A bundled value: length, type byte, null byte (1 = NULL), data
   private void Bundle(ByteArrayOutputStream oOut, int nType, byte[] b)
   {
      byte[] bHead = new byte[6];
      IntToBytes(b == null ? 0 : b.length, bHead, 0);
      bHead[4] = (byte) nType;
      bHead[5] = (byte) (b == null ? 1 : 0);
      oOut.writeBytes(bHead);
      if (b != null)
         oOut.writeBytes(b);
   }

   private String Sql(byte[] b, boolean bUnicode)
   {
      return new String(b, bUnicode ? UTF_16LE : ISO_8859_1);
   }

   private String Text(byte[] b)
   {
      return new String(b, ISO_8859_1);
   }

   private int Number(byte[] b)
   {
      return Integer.parseInt(Text(b).trim());
   }

   static void IntToBytes(int nValue, byte[] b, int nOffset)
   {
      for (int n = 0; n < 4; n++)
         b[nOffset + n] = (byte) (nValue >> (24 - 8 * n));
   }

   static int BytesToInt(byte[] b, int nOffset)
   {
      return (b[nOffset] & 0xff) << 24 | (b[nOffset + 1] & 0xff) << 16 | (b[nOffset + 2] & 0xff) << 8 | (b[nOffset + 3] & 0xff);
   }
}
