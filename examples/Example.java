// Example: connects to a JDataServer on localhost (the stand-in in stubs/ will do), creates a
// table, inserts two rows, reads them back and prints them. Setting: -Dport=<TCP port> (1150).

import BrireRio.sql.Connection;
import BrireRio.sql.Driver;
import BrireRio.sql.ResultSet;
import BrireRio.sql.SQLException;
import BrireRio.sql.Statement;
import java.util.Properties;

public class Example
{
   public static void main(String[] args) throws SQLException
   {
      String sURL = "jdbc:JDataConnect://localhost:" + Integer.getInteger("port", 1150) + "/EXAMPLE:sa:secret";
      Connection cConnection = new Driver().connect(sURL, new Properties());
      Statement sStatement = cConnection.createStatement();
      sStatement.executeUpdate("CREATE TABLE IF NOT EXISTS FRUIT (ID INT PRIMARY KEY, NAME VARCHAR(20))");
      sStatement.executeUpdate("DELETE FROM FRUIT");
      sStatement.executeUpdate("INSERT INTO FRUIT VALUES (1, 'Apple'), (2, 'Pear')");
      ResultSet rs = sStatement.executeQuery("SELECT ID, NAME FROM FRUIT ORDER BY ID");
      while (rs.next())
         System.out.println(rs.getInt("ID") + " " + rs.getString("NAME"));
      rs.close();
      sStatement.close();
      cConnection.close();
   }
}
