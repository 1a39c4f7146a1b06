package BrireRio.sql;

import java.nio.file.Files;
import java.util.Properties;
import jdataserver.JDataServer;
import org.junit.jupiter.api.BeforeAll;

// Starts the stand-in JDataServer on free ports, once for all the tests, with a key for its TLS
abstract class StandInTest
{
   static JDataServer oServer;
   static int nPort;

   @BeforeAll
   static void StartServer() throws Throwable
   {
      // @BeforeAll runs once per test class; the null check keeps a single server for every class
      // in the JVM.
      if (oServer == null) {
         // The stand-in's key, which the driver trusts (ssl 1), set before anything opens TLS
         String sStore = Files.createTempDirectory("standin") + "/standin.p12";
         // waitFor makes the keystore exist before the properties point at it; one file serves as
         // key and trust store, and its SAN matches the localhost in every URL.
         new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "standin",
                 "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", sStore, "-storepass", "standin").start().waitFor();
         for (String sKey : new String[] {"keyStore", "trustStore"}) {
            System.setProperty("javax.net.ssl." + sKey, sStore);
            System.setProperty("javax.net.ssl." + sKey + "Password", "standin");
         }
         oServer = Start(false);
         nPort = oServer.ssServer.getLocalPort();
      }
   }

   static JDataServer Start(boolean bSsl) throws Throwable
   {
      // Port 0 lets the system pick free TCP and HTTP ports; callers read them back from ssServer
      // and hsServer.
      JDataServer oNew = new JDataServer(0, 0, bSsl);
      Thread tServer = new Thread(oNew::Run);
      // A daemon thread, so the accept loop does not keep the JVM alive after the tests.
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
      // The result of next is ignored, so callers must only pass queries that return a row.
      rs.next();
      return rs.getString(1);
   }
}
