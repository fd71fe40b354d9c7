package standins.https;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server api.vendor.example, which can't be reached here. The JVM setting
 * java.protocol.handler.pkgs=standins points https URLs at it. It always refuses: every request,
 * whatever its method, path, token or body, gets HTTP 403. Any other host fails as unreachable.
 */
public class Handler extends URLStreamHandler {
  private static final String LICENCE_SERVER = "api.vendor.example";

  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    if (!LICENCE_SERVER.equalsIgnoreCase(url.getHost())) {
      throw new UnknownHostException(url.getHost());
    }
    return new Refusal(url);
  }

  private static final class Refusal extends HttpURLConnection {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    Refusal(URL url) {
      super(url);
    }

    @Override
    public void connect() {
      // Opens no connection; only the flag is set, so nothing leaves the JVM.
      connected = true;
    }

    @Override
    public OutputStream getOutputStream() {
      connect();
      return body;
    }

    @Override
    public int getResponseCode() {
      connect();
      return HTTP_FORBIDDEN;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      throw new IOException("Server returned HTTP response code: " + HTTP_FORBIDDEN);
    }

    @Override
    public InputStream getErrorStream() {
      return new ByteArrayInputStream(
        "{\"message\":\"refused\"}".getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void disconnect() {
      connected = false;
    }

    @Override
    public boolean usingProxy() {
      return false;
    }
  }
}
