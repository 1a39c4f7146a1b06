package BrireRio.sql;

import java.util.Properties;
import jdataserver.JDataServer;
import org.junit.jupiter.api.BeforeAll;

// Starts the stand-in JDataServer on free ports, once for all the tests
abstract class StandInTest
{
   static JDataServer oServer;
   static int nPort;

   @BeforeAll
   static void StartServer() throws Throwable
   {
      if (oServer == null) {
         oServer = Start();
         nPort = oServer.ssServer.getLocalPort();
      }
   }

   static JDataServer Start() throws Throwable
   {
      JDataServer oNew = new JDataServer(0, 0);
      Thread tServer = new Thread(oNew::Run);
      tServer.setDaemon(true);
      tServer.start();
      return oNew;
   }

   static Connection Connect(String sDatabase, Properties pProps) throws SQLException
   {
      return new Driver().connect("jdbc:JDataConnect://localhost:" + nPort + "/" + sDatabase + ":sa:pw", pProps);
   }

   // The first column of the first row
   static String Value(Connection c, String sSQL) throws SQLException
   {
      ResultSet rs = c.createStatement().executeQuery(sSQL);
      rs.next();
      return rs.getString(1);
   }
}
