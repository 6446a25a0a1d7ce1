/*
 * Plain holder that Gson fills from the stored "@User" JSON for login.
 */
package ee.zalrorex.app.notifications;

public class User {
  public String id;
  public String password;
}
