/*
 * Sets both the connect and read timeouts of a connection to 15 seconds.
 */
package melmemex;

import java.net.URLConnection;

class URLConnectionTimeouts {

  private static final int TIMEOUT = 15_000;

  static void set(URLConnection conn) {
    conn.setConnectTimeout(TIMEOUT);
    conn.setReadTimeout(TIMEOUT);
  }
}
