package camserver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the camera server's motion data stream. It computes no motion: it serves the packets of a motion
 * data file, over and over, as <code>multipart/x-mixed-replace</code> at <code>/motion/motiondata.cgi</code>. The
 * file holds packets of <code>group=&lt;id&gt;; level=&lt;num&gt;; threshold=&lt;num&gt;;</code> lines separated
 * by blank lines.
 * Usage: <code>CamServer &lt;port&gt; &lt;motion data file&gt;</code>.
 */
public class CamServer {

  private final static String BOUNDARY = "motiondata";

  /**
   * Time between two packets in milliseconds.
   */
  private final static int PACKET_INTERVAL = 200;

  /**
   * Starts the server on the port for the motion data file.
   */
  public static void main(String[] args) throws IOException {
    final List<String> packets = new ArrayList<String>();
    BufferedReader reader = new BufferedReader(new FileReader(args[1]));
    try {
      String packet = "";
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        if (line.trim().length() > 0) {
          packet += line + "\r\n";
        }
        else if (packet.length() > 0) {
          packets.add(packet);
          packet = "";
        }
      }
      if (packet.length() > 0) {
        packets.add(packet);
      }
    }
    finally {
      reader.close();
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/motion/motiondata.cgi", new HttpHandler() {

      @Override
      public void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
          for (int i = 0; true; i = (i + 1) % packets.size()) {
            out.write((packets.get(i) + BOUNDARY + "\r\n").getBytes("US-ASCII"));
            out.flush();
            Thread.sleep(PACKET_INTERVAL);
          }
        }
        catch (InterruptedException ex) {
          ex.printStackTrace(System.err);
        }
        finally {
          exchange.close();
        }
      }

    });
    server.start();
  }

}
