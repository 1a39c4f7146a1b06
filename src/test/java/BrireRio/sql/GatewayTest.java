/*
 * Checks that the driver reaches the database over HTTP through either gateway type, using the
 * shared server's HTTP port. For each type it checks the gateway URL the driver builds, reads
 * three rows in fetches of two, and closes the connection.
 */
package BrireRio.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import org.junit.jupiter.api.Test;

class GatewayTest extends StandInTest
{
   @Test
   void ConnectsThroughEitherGateway() throws Throwable
   {
      Connect("GATEWAY", null).createStatement().executeUpdate("CREATE TABLE T AS SELECT X ID FROM SYSTEM_RANGE(1, 3)");
      // The HTTP port of the shared server, not its TCP port, since connectionType 2 goes through
      // the gateway.
      String sURL = "jdbc:JDataConnect://localhost:" + oServer.hsServer.getAddress().getPort() + "/GATEWAY:sa:pw";
      // Each entry holds a gatewayType, a gatewayPath, and the end of the URL the driver must
      // build from them.
      String[][] sGateways = {{"0", "/", "/JWebServerGateway.dll?param?value"}, {"1", "/jdc", "/servlet/jdc/JWebServerGateway"}};
      for (String[] sGateway : sGateways) {
         Properties pProps = new Properties();
         pProps.setProperty("connectionType", "2");
         pProps.setProperty("gatewayType", sGateway[0]);
         pProps.setProperty("gatewayPath", sGateway[1]);
         // Two rows a fetch for three rows, so the reads need more than one round trip through the
         // gateway.
         pProps.setProperty("serverRsRows", "2");
         Connection c = new Driver().connect(sURL, pProps);
         // The URL built is given as the assertion message, so a failure shows what was built.
         assertTrue(c.sGatewayURL.endsWith(sGateway[2]), c.sGatewayURL);
         ResultSet rs = c.createStatement().executeQuery("SELECT ID FROM T ORDER BY ID");
         for (int n = 1; n <= 3; n++)
            assertTrue(rs.next() && rs.getInt("ID") == n);
         assertFalse(rs.next());
         c.close();
         assertTrue(c.isClosed());
      }
   }
}
