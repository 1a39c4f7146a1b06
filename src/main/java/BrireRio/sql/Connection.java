/*
 * Client end of a database connection that logs on either over a direct socket (plain or TLS) or
 * by HTTP POST through a web gateway, then carries every request as a framed binary packet.
 * Connect merges properties with the parts of the URL into seven logon strings and, when allowed,
 * falls back from a direct socket to the gateway URL. Each request goes through ToServer: PackData
 * builds a 26-byte header plus length-prefixed strings in the shared bSendBuffer. ToServer then
 * writes it to the socket or posts it through HTTPOut. FromServer reads the reply parts into the
 * target object's bReceive and turns a flagged reply into an SQLException. Connect must have
 * succeeded before the statement factories are used, since they check isClosed first.
 */
package BrireRio.sql;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Properties;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds both the link state (socket or gateway URL and their streams) and the packet code, so one
 * instance is the endpoint and also the object whose id fills header bytes 8-11 of every packet.
 */
public class Connection extends Base implements JConnectionProperties
{
   /**
    * Isolation levels are single-bit values; setTransactionIsolation sends the chosen one as one
    * byte and ignores 0.
    */
   final int TRANSACTION_NONE = 0;
   final int TRANSACTION_READ_UNCOMMITTED = 1;
   final int TRANSACTION_READ_COMMITTED = 2;
   final int TRANSACTION_REPEATABLE_READ = 4;
   final int TRANSACTION_SERIALIZABLE = 8;

   /**
    * close compares these against nConnectionType, and a pooled instance skips the logout message
    * and stream closing; the plain statement factories also pass TYPE_REGULAR as their first int.
    */
   public final int TYPE_REGULAR = 0;
   public final int TYPE_FROM_POOLED = 1;

   final int CONN_ANY = 0; // Connect direct, else via web server
   /**
    * CONN_ANY and CONN_DIRECT both start with a direct attempt, and a failure can step the actual
    * type up to CONN_WEB_SERVER; Connect rejects values outside CONN_ANY to CONN_WEB_SERVER.
    */
   final int CONN_DIRECT = 1;
   final int CONN_WEB_SERVER = 2;
   /**
    * Largest slice per write on a direct TLS link; ToServer splits bigger packets, e.g. 40000
    * bytes go out as 15000, 15000 and 10000 with a flush after each.
    */
   final int MAX_SSL_SEND = 15000;

   /**
    * Header size in both directions; PackData writes a header this long and FromServer reads one
    * into bHeader before each reply part.
    */
   protected final int HEADER_LEN = 26;

   // Properties
   public String serverName;
   public String characterSet;
   /**
    * Port of the current attempt; Connect recomputes it on each pass from the portNumber property
    * or the URL port, else 1150 for direct, 443 with TLS or 80 without.
    */
   public int nConnectPort;
   /**
    * Full gateway address built by Connect for web connections, empty for direct ones, and quoted
    * in HTTPOut errors.
    */
   public String sGatewayURL = "";
   public String sConnectionURL = "";
   /**
    * CONN_DIRECT or CONN_WEB_SERVER once Connect runs; it drives isHTTP, the PackData flags and
    * TLS chunking in ToServer.
    */
   public int nActualConnectType;
   /**
    * Any value above zero selects TLS; read from the ssl property, which gives 0 when missing or
    * not a number.
    */
   public int ssl;
   public Properties pConnectionProps;
   /**
    * 1 selects the servlet-style gateway path; any value above 0 also sets flag bit 8 in every
    * packet.
    */
   public int gatewayType;
   /**
    * Overwritten by the serverRsRows property in Connect, falling back to DEF_FETCHSIZE when that
    * is zero or negative.
    */
   public int nFetchSize = DEF_FETCHSIZE;

   // Version
   public int nMajorVersion = 2;
   /**
    * The three parts go out as the first logon string, e.g. "2.19.9".
    */
   public int nMinorVersion = 19;
   public int nSubVersion = 9;

   // Flags
   public boolean bClientTrace;
   public boolean bIsOpen; // Set if not closed
   public boolean bReadOnly;
   /**
    * Last level the server accepted through setTransactionIsolation; 0 until then.
    */
   public int nIsolation;
   /**
    * Stored inverted, so the default false reads as auto-commit on before any setAutoCommit call.
    */
   public boolean bAutoCommitOff;

   // Private
   protected int nConnectionType;
   /**
    * Sequence handed out by NextId; it restarts at nFirstId when it overflows.
    */
   protected int nFirstId = 0, nNextId = nFirstId;
   /**
    * Reused across requests and grown only when a packet is larger, so only the first
    * nSendBufferLength bytes belong to the current packet.
    */
   protected byte[] bSendBuffer;
   protected int nSendBufferLength;
   /**
    * Reused for every reply part read by FromServer.
    */
   protected byte[] bHeader = new byte[HEADER_LEN];

   /**
    * Set only when a direct link opens; stays null for web connections.
    */
   protected Socket sSocket;
   /**
    * Non-null only for web connections; when set, ToServer posts through HTTPOut instead of
    * writing to a socket.
    */
   public URL Url;
   /**
    * For a direct link this is the socket stream; for web it is replaced on each request by
    * HTTPOut, then closed and cleared by FromServer after the reply.
    */
   public InputStream InStream;
   public DataOutputStream OutStream;
   protected URLConnection conURL;





   /**
    * Starts with object id 0 and points cConnection at itself, so stopServer, which goes through
    * cConnection, uses this instance.
    */
   public Connection()
   {
      this.nObjectId = 0; // End of reference chain
      this.nObjectType = TYPE_CONNECTION;
      this.cConnection = this;
   }

   /**
    * Throws whenever bIsOpen is false, including before Connect has finished.
    */
   private void CheckOpen() throws SQLException
   {
      if (this.isClosed())
         throw new SQLException("Connection is closed");
   }

   public boolean isUnicode() throws SQLException
   {
      return isUnicode(this.characterSet);
   }

   private void Trace(String s)
   { // Function to make application debugging easier
      Date dd = new Date();
      System.out.println("JDataConnect trace:" + dd.toString() + "  " + s);
   } //End of Trace

   /**
    * Hint added to connect errors; any type other than CONN_DIRECT gets the gateway hint.
    */
   private String CheckWhat(int nConnectType)
   {
      if (nConnectType==CONN_DIRECT)
        return "[Is JDataServer running on the correct port?]";
      else
        return " [Connections via a web server require JWebServerGateway]";
   }

   /**
    * Opens a fresh link to the current serverName and nConnectPort, sends action 'b' with no
    * strings through the explicit streams and waits for one reply; any failure, including a failed
    * connect, is swallowed.
    */
   public void stopServer() { // Routine to stop JDataServer if it is running

      System.out.println("************ Stopping JDataServer ******** ");

      try (Socket connection = cConnection.OpenSocket()) // Closed once the server has been told
      {
         DataInputStream sIn = new DataInputStream(connection.getInputStream());
         DataOutputStream sOut = new DataOutputStream(connection.getOutputStream());
         cConnection.ToServer(this, (byte)'b', null, sOut, sIn); // Let running server know
      }
      catch (Throwable e)
      {
      }
   }

   private Socket OpenSocket() throws IOException
   { // Direct connection to JDataServer, over TLS with its certificate and host checked when ssl is set
      // An ssl value of zero or below gives a plain socket.
      if (this.ssl <= 0)
         return new Socket(this.serverName, this.nConnectPort);
      // The default factory uses the JVM's default key and trust settings.
      SSLSocket sslSocket = (SSLSocket)SSLSocketFactory.getDefault().createSocket(this.serverName, this.nConnectPort);
      SSLParameters sslParams = sslSocket.getSSLParameters();
      sslParams.setEndpointIdentificationAlgorithm("HTTPS");
      sslSocket.setSSLParameters(sslParams);
      return sslSocket;
   }

   /**
    * FromServer uses this to close the reply stream of each request and to treat an early end of
    * stream as an error.
    */
   protected boolean isHTTP()
   {
       return this.nActualConnectType == CONN_WEB_SERVER;
   }

   /**
    * Gives 0 for null properties, a missing key or text that is not an integer, so callers cannot
    * tell an explicit 0 from an absent value.
    */
   public int intPropValue(Properties pProps, String sKey)
   {
      if (pProps == null)
         return 0;
      String sTemp = pProps.getProperty(sKey);
      if (sTemp != null) {
         try {
            Integer i = new Integer(sTemp);
            return i.intValue();
         }
         catch (NumberFormatException e) {}
      }
      return 0;
   }

   /**
    * A missing value and an empty one both give null.
    */
   public String stringPropValue(Properties pProps, String sKey)
   {
      if (pProps == null)
         return null;
      String sTemp = pProps.getProperty(sKey);
      if (sTemp != null && sTemp.length() > 0)
         return sTemp;
      else
         return null;
   }

   /**
    * Values from the properties win; the URL only fills fields that are still null, and a
    * portNumber property also beats the port in the URL.
    */
   public void Connect(String tempURL, Properties propInfo) throws SQLException
   { // Connect using the supplied URL
      int nPos;
      String ConnectInfo = null;
      int nPort = 0;
      String UID = null, Pswd = null, Database = null;
      String sGatewayName = "JWebServerGateway"; //All connections via web server 
      String sGatewayPath = "/";
      int nAttempts;

      this.sConnectionURL = tempURL;

      int nSpecifiedConnectType = this.CONN_ANY; //Auto connect
      // Without properties every value must come from the URL, and the connection type stays
      // CONN_ANY.
      if (propInfo != null) {
         pConnectionProps = propInfo;
         UID = propInfo.getProperty("user");
         Pswd = propInfo.getProperty("password");
         this.serverName = propInfo.getProperty("serverName");
         Database = propInfo.getProperty("databaseName");
         String ConnectString = propInfo.getProperty("connectString");
         characterSet = propInfo.getProperty("characterSet");
         nSpecifiedConnectType = intPropValue(propInfo, "connectionType");
         nPort = intPropValue(propInfo, "portNumber");
         this.gatewayType = intPropValue(propInfo, "gatewayType");
         this.bClientTrace = (intPropValue(propInfo, "clientTrace") > 0);
         this.ssl = intPropValue(propInfo, "ssl");
         this.nFetchSize = intPropValue(propInfo, "serverRsRows");
         if (nFetchSize <= 0) nFetchSize = DEF_FETCHSIZE;
         String sTemp = propInfo.getProperty("gatewayPath");
         if (sTemp != null && sTemp.length() > 0) {
            sGatewayPath = sTemp;
            // Adds a trailing '/', e.g. "/app" becomes "/app/", so the gateway name can follow
            // directly.
            if (sGatewayPath.charAt(sGatewayPath.length() - 1) != '/')
               sGatewayPath = sGatewayPath + "/";
         }
         // A connectString takes the database's place in logon string 2, sent with a leading '?'.
         ConnectInfo = ConnectString;
      }

      if (tempURL != null) {
      try
      {
        // tempURL examples:
        // jdbc:JDataConnect://Server/MyDB:user:password
        // jdbc:JDataConnect://Server:1150/MyDB:user
        // jdbc:JDataConnect://Server/MyDB

         // Allow for a JDataConnect URL
         String beforeURL= null;
         int nPos1 = tempURL.indexOf("//");
         if (nPos1 < 0)
            throw new SQLException("Invalid URL:" + tempURL);

         // With no slash after the host, indexOf gives -1 and substring throws
         // StringIndexOutOfBoundsException; the catch below drops it, and the missing server is
         // then reported.
         int nSlash = tempURL.indexOf('/', nPos1 + 2); //Find 3rd slash
         beforeURL = tempURL.substring(nPos1 + 2, nSlash);//url before database name
         String afterURL = tempURL.substring(nSlash + 1, tempURL.length());

         int nPortSep = beforeURL.indexOf(':');
         if (this.serverName == null) { // Server name not specified in properties

            if (nPortSep >= 0) {
               this.serverName = beforeURL.substring(0, nPortSep);
               String sTmp = beforeURL.substring(nPortSep + 1, beforeURL.length());

               // A port that is not a number throws NumberFormatException, which this catch does
               // not handle, so it leaves Connect.
               Integer serverPort = new Integer(sTmp);
               if (nPort == 0)
                  nPort = serverPort.intValue();
            }
            else
               this.serverName = beforeURL;
         }

         String sURLConnectInfo = null; //Connect info in URL

         // A backslash marks a file path as the database; the colon search starts at index 3 so a
         // drive prefix is passed over, e.g. "C:\db\a.mdb:user" gives database "C:\db\a.mdb" and
         // leaves ":user" for the split below.
         if (afterURL.indexOf('\\') >= 0) { // Allow for an alias
            nPos = afterURL.indexOf(':', 3); // Check for local DB passed as PDN name
            if (nPos > 0) {
               Database = afterURL.substring(0, nPos);
               afterURL = afterURL.substring(nPos);
            }
            else {
               Database = afterURL;
               // A single space holds no colon, so the split below sets neither user nor database.
               afterURL = " ";
            }
         }

         nPos = afterURL.indexOf(':');
         if (nPos >= 0) { // UID here 
            if (Database == null)
               Database = afterURL.substring(0, nPos);

            sURLConnectInfo = afterURL.substring(nPos + 1, afterURL.length());
            nPos = sURLConnectInfo.indexOf(':');
            if (nPos >= 0) { // Check for UID:PASSWORD (note still OK if Password =NULL
               if (UID == null)
                  UID = sURLConnectInfo.substring(0, nPos);
               if (Pswd == null)
                  Pswd = sURLConnectInfo.substring(nPos + 1, sURLConnectInfo.length());
            }
            else {
                     // Only a user was given, so the password stays null and becomes empty below.
                     if (UID==null)
                        UID= sURLConnectInfo;
            }
         }
         else {
            if (Database == null)
               Database = afterURL;
         }

      }
      catch (StringIndexOutOfBoundsException e)
      {}
      }

      if (serverName == null)
         throw new SQLException("No server specified, Invalid URL:" + tempURL);
      // Either a database name or a connectString is enough.
      if (Database == null && ConnectInfo==null)
         throw new SQLException("No DSN specified, Invalid URL:" + tempURL);
      if (nSpecifiedConnectType < 0 || nSpecifiedConnectType > this.CONN_WEB_SERVER)
         throw new SQLException("Invalid connection type:" + nSpecifiedConnectType);

      // Empty strings rather than null, because ToServer turns every logon string into bytes.
      if (UID == null)
         UID = "";
      if (Pswd == null)
         Pswd = "";

      // Logon strings in order: client version, this class name, database or ?connectString, user,
      // password, the unpooledConnection flag (default "0") and "1" or "0" from isUnicode.
      String[] Params = new String[7];
      Params[0] = "" + this.nMajorVersion + "." + this.nMinorVersion + "." + this.nSubVersion;
      
      Params[1] = this.getClass().getName();
      
      if (ConnectInfo == null)
         Params[2] = Database;
      else
         Params[2] = "?" + ConnectInfo;
      
      Params[3] = UID;
      Params[4] = Pswd;
      if (propInfo == null) Params[5] = "0"; //Default
      else
         Params[5] = propInfo.getProperty("unpooledConnection", "0");

      if (isUnicode())
         Params[6] = "1";
      else
         Params[6] = "0";

      nAttempts = 0;
      String sError = "Attempted these connections: ";
      // Only CONN_WEB_SERVER starts at the gateway; the other accepted types start direct.
      if (nSpecifiedConnectType <= this.CONN_DIRECT)
         this.nActualConnectType = this.CONN_DIRECT;
      else
         nActualConnectType = this.CONN_WEB_SERVER;
      while (true) {
         try
         {
            // With no port given, nPort stays 0, so each attempt picks the default for its own
            // type; a given port is reused by a fallback attempt.
            if (nPort == 0) {
                  if (this.nActualConnectType == this.CONN_DIRECT)
                     nConnectPort = 1150;
                  else {
                     if (ssl==1)
                        nConnectPort = 443;
                     else
                        nConnectPort = 80;
                  }
            }
            else
               nConnectPort = nPort;

            String sTmpClient = "";
            if (this.nActualConnectType == this.CONN_WEB_SERVER)
            {
               if (this.ssl>0)
                  sGatewayURL = "HTTPS";
               else
                  sGatewayURL = "HTTP";
                  sGatewayURL = sGatewayURL + "://" + this.serverName;
                  if (this.nConnectPort != 80)
                     sGatewayURL = sGatewayURL + ":" + this.nConnectPort;
            }
            // With TLS the base URL is rebuilt without a port and the port is forced to 443,
            // whatever was given.
            if (this.nActualConnectType == this.CONN_WEB_SERVER && this.ssl>0)
            {
                  sGatewayURL = "HTTPS://" + this.serverName;
                  nConnectPort = 443;
            }

            if (this.nActualConnectType == this.CONN_WEB_SERVER) // Decide which special gateway to use
            {
               if (this.gatewayType == 1)
                  sGatewayURL = sGatewayURL + "/servlet" + sGatewayPath + sGatewayName;
               else
                  sGatewayURL = sGatewayURL + sGatewayPath + sGatewayName + ".dll?param?value";
            }

            if (this.bClientTrace) {
               String sMsg = "Connection Properties: Connection Type:" + this.nActualConnectType + " Port:" + nConnectPort + " URL:" + sGatewayURL + " Gateway:" + sGatewayName + " GatewayPath:" + sGatewayPath + " SSL:" + this.ssl;
               Trace(sMsg);
            }

            nAttempts++;
            String sTmp = "\n\nAttempt " + nAttempts + ", ";
            if (this.nActualConnectType == this.CONN_DIRECT) {
               sTmpClient = sTmp + "Connect to ";
               sTmpClient = sTmpClient + "JDataServer ";
               sTmpClient = sTmpClient + "on server " + this.serverName + " port:" + this.nConnectPort + " ";

            }
            else {
               sTmpClient = sTmp + "Connect to " + sGatewayPath + sGatewayName;
               if (sGatewayURL != null) {
                  sTmpClient = sTmpClient + "with URL " + sGatewayURL;

               }
               else
                  sTmpClient = sTmpClient + "on server " + this.serverName +
                          " port:" + this.nConnectPort + " ";
            }
            if (this.ssl>0)
               if (this.bClientTrace)
                  Trace("SSL:" + sTmpClient);
            // sError gains one entry per attempt, so a final failure lists every try.
            sError = sError + sTmpClient + " Result was:";

            if (this.nActualConnectType == this.CONN_DIRECT) {
               this.sSocket = this.OpenSocket();
            }
            else {

               // Only parses the address; the web link is first used when HTTPOut opens a request,
               // and a malformed address arrives as an IOException below.
               this.Url = new URL(sGatewayURL); 
            }

         }
         catch (IOException e) //Failed 
		 {
            sError += "IO Exception:" + e.toString() + " " + CheckWhat(this.nActualConnectType);
            // Falls back only from direct to web, only when the caller did not force direct, and
            // never with TLS; e.g. connectionType 0 without ssl tries port 1150 first, then the
            // gateway on port 80.
            if (this.nActualConnectType < this.CONN_WEB_SERVER &&
                    nSpecifiedConnectType != this.CONN_DIRECT &&
                    this.ssl<=0)
            {
               ++this.nActualConnectType;
               continue; //Try again
            }
            String sMsg= "Failed to connect to JDataServer. " + sError;
            throw new SQLException(sMsg);
         }
         catch (Exception e)
		 {
            // Any other exception ends the loop at once, with no fallback.
            sError = sError + "Connect exception:" + e.toString() + " " + this.CheckWhat(this.nActualConnectType);
            e.printStackTrace();
            throw new SQLException(sError);
         }

         // Only direct connections have a socket here; web ones get their streams per request in
         // HTTPOut.
         if (sSocket != null) {
            try
            {
               this.OutStream = new DataOutputStream(this.sSocket.getOutputStream());
               this.InStream = this.sSocket.getInputStream();
            }
            catch (IOException e)
		    {
               String sMsg= sError + "Stream open:" + e.toString() + ", ";
               try { this.sSocket.close(); } catch (IOException e2) { } // No connection, so the socket is not kept
               throw new SQLException("Failed stream creation:" + sMsg);
            }
         }

         // Everything set up, so start the ball rolling
         try
         {
            // The logon is the first packet, and the connection counts as open only after its
            // reply has been read without error.
            this.ToServer(this, CONN_CONNECT, Params); // Logon
         }
         catch (SQLException e)
		 {
            if (this.sSocket != null)
               try { this.sSocket.close(); } catch (IOException e2) { } // No connection, so the socket is not kept
            throw new SQLException(sError + " " + e.toString());
         }
         this.bIsOpen = true;

         // The loop ends only by this return or by an exception.
         return;
      }
   }

   public Statement createStatement() throws SQLException { //Returns standard no frills resultset
      this.CheckOpen();
      // The plain factories pass TYPE_REGULAR and 0 as the two result set settings.
      return new Statement(this, this.TYPE_REGULAR, 0);
   }

   public Statement createStatement(int nResultSetType, int nResultSetConcurrency) throws SQLException { 
	  //Parameters allow updateable features in the driver 
      this.CheckOpen();
      return new Statement(this, nResultSetType, nResultSetConcurrency);
   }

   public CallableStatement prepareCall(String strSql) throws SQLException { // Overload
      this.CheckOpen();
      return new CallableStatement(this, strSql, this.TYPE_REGULAR, 0); //Returns standard resultset
   }

   public PreparedStatement prepareStatement(String strSql) throws SQLException { // Overload
      this.CheckOpen();
      return new PreparedStatement(this, strSql, this.TYPE_REGULAR, 0); //Returns standard resultset
   }

   public PreparedStatement prepareStatement(String strSql, int nResultSetType, int nResultSetConcurrency) throws SQLException { // Overload
      this.CheckOpen();
      return new PreparedStatement(this, strSql, nResultSetType, nResultSetConcurrency);
   }

   /**
    * The instance is marked closed before anything is sent, so isClosed is true even if the logout
    * below fails.
    */
   public void close() throws SQLException
   {
      this.bIsOpen = false;
      // connections from pool are are not actually server level connections.
      if (nConnectionType != this.TYPE_FROM_POOLED) {
         try
         {
         // Logout goes out first, while the streams are still open; for web connections it is a
         // request of its own.
         this.ToServer(this, CONN_CLOSE, null);
         }
         finally
         { // The streams and socket are released even when the logout fails
         try
         {
            if (this.OutStream != null) OutStream.close();
            if (this.InStream != null) InStream.close();
         }
		 
         catch (IOException e)
          {
               throw new SQLException(e.toString());
          }
         // References are dropped after closing so the closed streams are not reused.
         this.InStream = null;
         this.OutStream = null;
         this.conURL = null;
          
         if (this.sSocket != null)
         {
            try
            {
               this.sSocket.close();
            }
            catch (IOException e)
            {
               throw new SQLException(e.toString());
            }
         }
         }
      }
   }
   
   /**
    * 0 returns without any server call; any other level first turns auto-commit off on the server,
    * then sends the level as a one-character string built from its byte, e.g. 2 for read
    * committed.
    */
   public void setTransactionIsolation(int nTrans) throws SQLException
   {
      if (nTrans == 0) return;
      this.setAutoCommit(false);
      String[] sP = new String[1];
      byte[] bParam = new byte[1];

      bParam[0] = (byte)nTrans;
      sP[0] = new String(bParam);
      this.ToServer(this, CONN_ISOLATION, sP);

      // Stored only after the server accepted it, since ToServer throws otherwise.
      this.nIsolation = nTrans;
   }

   public int getTransactionIsolation() throws SQLException
   {
      return this.nIsolation;
   }
   
   
   public void commit() throws SQLException {
      this.ToServer(this, CONN_COMMIT, null);
   }

   public boolean getAutoCommit() throws SQLException {
      return !this.bAutoCommitOff;
   }

   public boolean isClosed() throws SQLException {
      return !this.bIsOpen;
   }

   public boolean isReadOnly() throws SQLException {
      return this.bReadOnly;
   }

   public void rollback() throws SQLException {
      this.ToServer(this, CONN_ROLLBACK, null);
   }

   /**
    * Sends "1" or "0"; bAutoCommitOff changes only once the reply has come back without error.
    */
   public void setAutoCommit(boolean bAutoCommit) throws SQLException {
      String[] sP = new String[1];
		if (bAutoCommit) {
         	sP[0] = "1";	
		} else {
			sP[0] = "0";
		}
      this.ToServer(this, CONN_AUTOCOMMIT, sP);

      this.bAutoCommitOff = !bAutoCommit;

   }

   public void setReadOnly(boolean b) throws SQLException {
      String[] sP = new String[1];
      if (b) {
         sP[0] = "1";
      }
      else {
         sP[0] = "0";
      }
      this.ToServer(this, CONN_READONLY, sP);

      // As with auto-commit, the flag is stored only after a successful reply.
      this.bReadOnly = b;

   }

   /**
    * Reads one reply, which may span several parts, into ptrObject.bReceive; a non-null InStream
    * replaces this connection's stream, as in stopServer. Returns false when a direct link ends
    * before any byte, and throws for an error reply.
    */
   public boolean FromServer(Base ptrObject, InputStream InStream) throws SQLException
   {
      int nMsgLen, nPtr, nLen, nThisDataSize, nResult;
      int nPos, nPosIndex;
      byte cFlags;
      byte[] bTemp = new byte[4];
      Base ptrBase = null;

      try
      {
         if (InStream == null)
            nResult = this.InStream.read(bTemp);
         else
            nResult = InStream.read(bTemp);

         // -1 before the count means the peer closed; on HTTP every request expects a reply, so
         // there it is an error.
         if (nResult == -1) {
            if (isHTTP())
               throw new SQLException("FromServer::Unexpected EOF");
            return false; //Connection lost on server
         }
         // read may return fewer than 4 bytes; readFully completes the count from where it stopped
         // and reads nothing when all 4 arrived.
         new DataInputStream(InStream == null ? this.InStream : InStream).readFully(bTemp, nResult, 4 - nResult); // Rest of the count
         int nLoop = 0;
         nMsgLen = BytesToInt(bTemp, 0);
         // The count is the number of parts; zero or a negative count is read as one part.
         if (nMsgLen <= 0)
            nMsgLen = 1;
         for (nLoop = 0; nLoop < nMsgLen; ++nLoop) {

            if (InStream == null)
               new DataInputStream(this.InStream).readFully(bHeader);
            else
               new DataInputStream(InStream).readFully(bHeader);

            // Header byte 23 is the part's flag; a part with 0 there marks an error reply, which
            // is checked after all parts are in.
            cFlags = bHeader[23];

            // Byte 20 set to 1 carries an object id in bytes 12-15, which becomes this
            // connection's id and so goes into bytes 8-11 of later packets.
            if (bHeader[20] == 1) {
               this.nObjectId = BytesToInt(bHeader, 12);
            }

            // Header bytes 0-3 hold the whole part length, so the body is that minus 26, e.g. a
            // 126-byte part has a 100-byte body.
            nThisDataSize = BytesToInt(bHeader, 0) - HEADER_LEN; 
            try
            {
               // The receive buffer is kept when large enough, so its length can exceed the body,
               // and each part overwrites the previous one from offset 0.
               if (ptrObject.bReceive == null || ptrObject.bReceive.length < nThisDataSize)
                  ptrObject.bReceive = new byte[nThisDataSize];
            }
            catch (OutOfMemoryError E) //Handle lost byte  problem
            {
               // A length too large to allocate is treated as a corrupt count: up to 8000 more
               // bytes are read and shown in the message.
               byte[] bTem = new byte[8000];
               if (InStream == null)
                  this.InStream.read(bTem);
               else
                  InStream.read(bTem);

               throw new SQLException("FromServer:Unexpected or invalid data format, data message length corrupted." +
                       "Data=" + new String(bTemp) + new String(bHeader) + new String(bTem));
            }
            nPtr = 0;
            nLen = nThisDataSize;
            
            // read may return less than asked, so nPtr advances until the whole body is in; a
            // return of 0 or -1 is an error.
            while (nLen > 0) { // Read until the whole message body is in
          	   
               try
               {
                  if (InStream == null)
                     nResult = this.InStream.read(ptrObject.bReceive, nPtr, nLen);
                  else
                     nResult = InStream.read(ptrObject.bReceive, nPtr, nLen);
               }
               catch (ArrayIndexOutOfBoundsException e) {
                  System.out.println("DataRead:" + ptrObject.bReceive.length + " " + nPtr + " " + nThisDataSize);
                  throw e;
               }
               if (nResult <= 0) throw new SQLException("Cannot read stream");
               nPtr = nPtr + nResult;
               nLen = nLen - nResult; //Get rest
            }

            // Only the first flagged part is kept as the error source.
            if (cFlags == 0 && ptrBase==null) {
               ptrBase = ptrObject;
            }
         } // Multipart loop
         // An HTTP reply stream serves one request only, so it is closed and cleared here; HTTPOut
         // opens a new one for the next request.
         if (isHTTP()) {
            this.InStream.close();
            this.InStream = null;
         }
      }
      catch (IOException e)
      {
         // The hook runs before the SQLException, so an override can react to a dead link.
         this.FatalCommsError(e);
         throw new SQLException("Cannot read stream:" + e.toString());
      }

      if (ptrBase != null) {

         // A body of 4 bytes or less is not parsed as an error message.
         if (ptrBase.bReceive.length > 4) {
            nLen = 0;
            byte[] bTemp1 = Unbundle(ptrBase.bReceive, nLen);

            nLen = nLen + (bTemp1.length +DATA_VALUE_OFFSET);
            String sMessage = new String(bTemp1); // Error message is first
            // Get ODBC code
            String sODBCCode = "";
            String sODBCSqlState = "";
            String sVendor = "DBVendorCode:";
            int nODBCCode = 0;
            // The vendor code and SQL state come from "DBVendorCode:" and "DBState:" fields, each
            // ending at the next colon, e.g. "DBVendorCode:1234:" gives 1234; a missing field
            // gives state "" and code 0, as does a code that is not a number.
            nPos = nPosIndex = sMessage.indexOf(sVendor);
            if (nPos >= 0) { // Get it!
               nPosIndex = nPosIndex + sVendor.length();
               // The search starts one past the field start, so a colon right after the tag does
               // not count as the end.
               nPos = sMessage.indexOf(':', nPosIndex + 1);
               if (nPos >= 0)
                  sODBCCode = sMessage.substring(nPosIndex, nPos);
            }
            // Get ODBC default SQL STATE
            sVendor = "DBState:";
            nPos = nPosIndex = sMessage.indexOf(sVendor);
            if (nPos >= 0) { // Get it!
               nPosIndex = nPosIndex + sVendor.length();
               nPos = sMessage.indexOf(':', nPosIndex + 1);
               if (nPos >= 0)
                  sODBCSqlState = sMessage.substring(nPosIndex, nPos);
            }
            nODBCCode = 0;
            try {
               Integer J = new Integer(sODBCCode.trim());
               nODBCCode = J.intValue();
            }
            catch (NumberFormatException e) {}

            throw new SQLException("ServerException:" + sMessage, sODBCSqlState, nODBCCode);

         }
      }

      return true;
   } //End of fromserver

  /**
   * getBytes uses the platform default charset; null sends a packet with no strings.
   */
  public boolean ToServer(Base ptrB, byte cAction, String[] sStr) throws SQLException {
   // Converts the strings to bytes and sends them on the connection's own streams
      byte[][] bStr = null;
      if (sStr != null) {
         int nLen = sStr.length;
         bStr = new byte[nLen][];
         for (int nLoop = 0; nLoop < nLen; ++nLoop) bStr[nLoop] = sStr[nLoop].getBytes();
      }
      return this.ToServer(ptrB, cAction, bStr, null, null);
   }


   /**
    * Synchronized because all requests share bSendBuffer, bHeader and the streams; packing,
    * sending and reading the reply under one lock keeps each reply with its request. sOut and sIn
    * replace the connection's streams when given, as in stopServer.
    */
   public synchronized boolean ToServer(Base ptrBase, byte cContinuation, byte[][] bStr, DataOutputStream sOut, DataInputStream sIn) throws SQLException {

      PackData(ptrBase, cContinuation, bStr);
      // Makes FromServer allocate a new receive buffer sized to this reply's first part.
      ptrBase.bReceive = null;
      
      if (bSendBuffer == null) return true;
      
      // Byte 22 is set here, not in PackData; it sits between the action byte and the flags.
      bSendBuffer[22] = 1; // Protocol version
 
      // Send the data to the server now
      try
      {
         // A null Url means a direct link.
         if (Url == null) {
            int nPtr = 0;
            int nWritten;
            if (sOut != null)
            {
               // Explicit streams get the packet in one write, without chunking.
               sOut.write(bSendBuffer, 0, nSendBufferLength);
               sOut.flush();
            }
            else
            {
               if (this.OutStream != null)
               {
                 nPtr = 0;
                 while (nPtr < nSendBufferLength) {
                  nWritten = nSendBufferLength - nPtr;
                  // Chunking applies only to direct TLS links; otherwise the first pass writes the
                  // whole packet and the loop ends.
                  if (this.ssl>0 && this.nActualConnectType <= CONN_DIRECT) { // Chunk big packets
                     if (nWritten > MAX_SSL_SEND) nWritten = MAX_SSL_SEND;
                  }
                  else {
                     nWritten = nSendBufferLength;
                  }
                  this.OutStream.write(bSendBuffer, nPtr, nWritten);
                  nPtr = nPtr + nWritten;
                  this.OutStream.flush();
                 }
               }
            }
         }
         else
         {
            this.HTTPOut(ptrBase, cContinuation, bSendBuffer);
         }

         // Read the reply
         if (!this.FromServer(ptrBase, sIn))
            throw new SQLException("Connection:ToServer:Connection lost on server"); //Failed in some way
      }
      catch (IOException e) //Failed in some way
      {
         String emsg = "Connection:ToServer:" + e.toString();
         if (OutStream != null)
            emsg = emsg + ", stream:" + OutStream.toString();
         this.FatalCommsError(e);
         throw new SQLException(emsg);
      }
      return true; //Ok 
   } //End of ToServer

   public void FatalCommsError(Exception e)
   { //Cannot communicate with server anymore
      //Can be overridden to print a message
   } 

   /**
    * Each call opens a new URLConnection, posts the whole packet as the body with Content-Length
    * and "Connection: Close", then leaves the response stream in InStream for FromServer.
    */
   private void HTTPOut(Base ptrB, int nAction, byte[] bStr) throws SQLException
   { //write data to web server then read any reply
      // Output data first, then read any returned data
      try {
        this.conURL=null; 
        if (this.conURL==null) {

         this.conURL = Url.openConnection();
         this.conURL.setDoOutput(true);
         this.conURL.setDoInput(true);
         this.conURL.setAllowUserInteraction(false);
         this.conURL.setUseCaches(false);
         this.conURL.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         this.conURL.setRequestProperty("Content-Length", "" + nSendBufferLength);
         this.conURL.setRequestProperty("Connection", "Close");
         if (this.bClientTrace)
            Trace("URL Connection class is :" + this.conURL.toString());
         // OutStream now points at this request's body stream, replacing any earlier one.
         this.OutStream = new DataOutputStream(this.conURL.getOutputStream());
        
         }

      }
      catch (IOException e)
      {
         throw new SQLException("HTTPOut:" + sGatewayURL + ", con=" + this.conURL + ", e=" + e.toString());
      }
  
      try
      {
         this.OutStream.write(bStr, 0, nSendBufferLength);
         this.OutStream.flush();
         // Closing the body stream completes the request; the response is fetched only after this.
         this.OutStream.close();
      }
      catch (IOException e)
      {
         e.printStackTrace();
         throw new SQLException("HTTPOut:write " + sGatewayURL + ", con=" + this.conURL.toString() + ", exp=" + e.toString());
      }

      try
      { // Read the response status line
         // Header field 0 is the HTTP status line, used only for tracing.
         String sError = this.conURL.getHeaderField(0);
         if (this.bClientTrace && sError!= null)
            Trace("HTTPOut:GetHeader Status:" + sError);
         
         // For an HTTP error status getInputStream throws, and that becomes the SQLException
         // below.
         InStream = conURL.getInputStream();
         if (InStream == null)
            throw new SQLException("No URL input stream:");
      }
      catch (Exception e)
      {
         throw new SQLException("HTTPOut:getInStream " + sGatewayURL + ", con=" + this.conURL.toString() + ", exp=" + e.toString());
      }

      return;
   }

   /**
    * Returns the current value, then advances; past Integer.MAX_VALUE the increment turns negative
    * and the sequence restarts at nFirstId, so after 2147483647 the next call returns 0.
    */
   public int NextId()
   { //Return next number in sequence
      int nTemp = nNextId;
      ++nNextId;
      if (nNextId < 0) nNextId = nFirstId;
      return nTemp;
   }

   /**
    * Packet size is 26 plus, for each string, its length, 4 for the length prefix and 1 for a
    * closing zero; e.g. strings of 2 and 3 bytes give 26 + 7 + 8 = 41.
    */
   private void PackData(Base baseObject, int nAction, byte[][] bStr) {
      int nTot = 0;
      int nLoop;
      int nLen;
      // Header layout: 0-3 total length, 4-7 string count, 8-11 this connection's id, 12-15 target
      // object's id, 16-19 its statement id, 20 its object type, 21 action, 22 the byte ToServer
      // sets, 24 flags.
      nSendBufferLength = HEADER_LEN; 
      int nLoops = 0;
      if (bStr != null) {
         nLoops = bStr.length;
         for (nLoop = 0; nLoop < nLoops; ++nLoop) {
            nSendBufferLength = nSendBufferLength + bStr[nLoop].length + 4 + 1;
         }
      }

      // Grown only when too small, never shrunk.
      if (bSendBuffer == null || bSendBuffer.length<nSendBufferLength) 
          bSendBuffer = new byte[nSendBufferLength];
      // 0-4 Length of entire block
      IntToBytes(nSendBufferLength, bSendBuffer, 0);

      // 4-8 Number of strings
      if (bStr == null) IntToBytes(0, bSendBuffer, 4);
      else IntToBytes(bStr.length, bSendBuffer, 4);

      // 8-12 Connection object ID
      IntToBytes(this.nObjectId, bSendBuffer, 8);

      //12-16 Parent ID


      IntToBytes(baseObject.nObjectId, bSendBuffer, 12);

      //16-20 Page, Seq and tran ID
      IntToBytes(baseObject.nStatementId, bSendBuffer, 16);

      // 20 object type, 21 action
      bSendBuffer[20] = (byte)baseObject.nObjectType;
      bSendBuffer[21] = (byte)nAction;
      nTot = HEADER_LEN;

      // Flag bits: 1 for web, 2 for HTTP (always set with 1, since isHTTP tests the same type), 4
      // for TLS, 8 for any gateway type above 0; e.g. web over TLS with the servlet gateway gives
      // 15, and direct TLS gives 4.
      byte cFlags = 0;
      if (nActualConnectType == this.CONN_WEB_SERVER) cFlags++;
      if (this.isHTTP()) cFlags = (byte)(cFlags + 2);
      if (this.ssl>0) cFlags = (byte)(cFlags + 4);
      if (this.gatewayType>0) cFlags = (byte)(cFlags + 8);
      bSendBuffer[24] = cFlags;

      // With no strings the packet is the header alone.
      if (bStr == null) return;

      for (nLoop = 0; nLoop < nLoops; ++nLoop) { //Packdata
         nLen = bStr[nLoop].length;
         IntToBytes(nLen, bSendBuffer, nTot);
         nTot = nTot + 4;
         System.arraycopy(bStr[nLoop], 0, bSendBuffer, nTot, nLen);
         nTot = nTot + nLen;
         // Each string ends with a zero byte, counted in the size above.
         bSendBuffer[nTot] = 0;
         ++nTot;
      }
   } //End of packdata

   /**
    * Returns the Properties given to Connect, or null when none were given.
    */
   public Properties  getProperties()
   {
      return pConnectionProps;
   }
   
}
