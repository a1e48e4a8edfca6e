/*
 * Tests TrAX.invoke, which should transform an XML file through the stylesheet named in its
 * xml-stylesheet instruction and write the result to a second file. Each test writes its inputs
 * into a JUnit temporary folder, calls invoke through run(), and compares the text that was
 * written. The tests check item order and the error cases, and they check that a compiled
 * stylesheet is reused until the file's modification time or the HTTP Last-Modified header moves
 * forward.
 */
package xslt;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import javax.xml.transform.TransformerException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrAXTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The text-output sheet prints mark before each item's value, so items a, b, c with "-" give
   * "-a-b-c".
   */
  static String sheet(String mark) {
    return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
        + "<xsl:template match='item'>" + mark + "<xsl:value-of select='.'/></xsl:template></xsl:stylesheet>";
  }

  static File write(File dir, String name, String text) throws Exception {
    // Returns the File so that callers can change its timestamp afterwards.
    return Files.writeString(new File(dir, name).toPath(), text).toFile();
  }

  /** Writes in.xml naming href, transforms it to out.txt and returns what was written. */
  static String run(File dir, String href) throws Exception {
    write(dir, "in.xml", "<?xml-stylesheet type='text/xsl' href='" + href + "'?><list><item>a</item><item>b</item><item>c</item></list>");
    TrAX.invoke(new File(dir, "in.xml").getPath(), new File(dir, "out.txt").getPath());
    return Files.readString(new File(dir, "out.txt").toPath());
  }

  @Test public void transformsEveryItemInOrder() throws Exception {
    write(tmp.getRoot(), "s.xsl", sheet("-"));
    assertEquals("-a-b-c", run(tmp.getRoot(), "s.xsl"));
  }

  @Test public void failuresReachTheCallerAndLeaveTheOutputAlone() throws Exception {
    File dir = tmp.getRoot();
    write(dir, "plain.xml", "<list/>");
    // plain.xml has no xml-stylesheet instruction, so invoke must throw and must not create
    // plain.out.
    assertThrows(TransformerException.class, () -> TrAX.invoke(dir + "/plain.xml", dir + "/plain.out"));
    assertFalse(new File(dir, "plain.out").exists());
    write(dir, "list.dtd", "<!ELEMENT list ANY>");
    write(dir, "s.xsl", sheet("-"));
    write(dir, "dtd.xml", "<?xml-stylesheet type='text/xsl' href='s.xsl'?><!DOCTYPE list SYSTEM 'list.dtd'><list/>");
    // The DTD exists and the stylesheet is valid, yet a document carrying a DOCTYPE is still
    // expected to throw.
    assertThrows(TransformerException.class, () -> TrAX.invoke(dir + "/dtd.xml", dir + "/dtd.out"));

    File broken = write(dir, "broken.xsl", "<xsl:stylesheet");
    write(dir, "out.txt", "earlier");
    // For this unparseable stylesheet, invoke is expected to return without throwing and to leave
    // the earlier out.txt unchanged.
    assertEquals("earlier", run(dir, "broken.xsl"));
    write(dir, "broken.xsl", sheet("+"));
    broken.setLastModified(broken.lastModified() + 10000);
    assertEquals("+a+b+c", run(dir, "broken.xsl"));
  }

  @Test public void fileStylesheetIsCompiledAgainOnlyWhenItsTimeMovesOn() throws Exception {
    // The space in the folder name checks that the stylesheet reference resolves from such a path.
    File dir = tmp.newFolder("my docs");
    File xsl = write(dir, "s.xsl", sheet("-"));
    assertEquals("-a-b-c", run(dir, "s.xsl"));
    long time = xsl.lastModified();
    write(dir, "s.xsl", sheet("*"));
    // New content under the old timestamp must still give "-" output.
    xsl.setLastModified(time);
    assertEquals("-a-b-c", run(dir, "s.xsl"));
    xsl.setLastModified(time + 10000);
    assertEquals("*a*b*c", run(dir, "s.xsl"));
  }

  @Test public void httpStylesheetIsCompiledAgainWhenLastModifiedMovesOn() throws Exception {
    // The handler reads this array on each request: index 0 is the body and index 1 is the
    // Last-Modified value.
    String[] served = {sheet("-"), "Mon, 01 Jan 2024 00:00:00 GMT"};
    // Port 0 lets the system pick a free port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/s.xsl", exchange -> {
      byte[] body = served[0].getBytes();
      exchange.getResponseHeaders().set("Last-Modified", served[1]);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      String href = "http://127.0.0.1:" + server.getAddress().getPort() + "/s.xsl";
      assertEquals("-a-b-c", run(tmp.getRoot(), href));
      served[0] = sheet("*");
      // Only this later date signals the change.
      served[1] = "Tue, 02 Jan 2024 00:00:00 GMT";
      assertEquals("*a*b*c", run(tmp.getRoot(), href));
    } finally {
      server.stop(0);
    }
  }
}
