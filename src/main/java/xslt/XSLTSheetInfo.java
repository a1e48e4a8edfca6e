/*
 * Caches one compiled stylesheet Transformer with the modification time of its source, and TrAX
 * keeps one per stylesheet system id. getTransformer recompiles only when the source reports a
 * newer time or no transformer exists yet, using TrAX's shared factory.
 */
package xslt;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

class XSLTSheetInfo {

  public Transformer transformer = null;
  public long lastModified = Long.MIN_VALUE;

  public XSLTSheetInfo(Source stylesheet) {
    String id = stylesheet.getSystemId();
    try {
      // Remember the most recent modification time
      lastModified = getLastModified(id);

      // Compile the stylesheet
      transformer = TrAX.tFactory.newTransformer(stylesheet);
	  
    } catch(TransformerConfigurationException e) {
	// The transformer stays null here, so TrAX writes no output and the next getTransformer call
	// retries.
	System.out.println("Could not create transformer for: " + id);
    }
  }
  
  /**
   * Returns Long.MIN_VALUE when the id is not a valid URL or cannot be reached, so such a sheet
   * never counts as newer.
   */
  long getLastModified(String id) {
    long newlm = Long.MIN_VALUE;
    URL u = null;
    
    try {
      u = new URL(id);
      if(u.getProtocol().equals("file")) {
	newlm = new File(u.toURI().getPath()).lastModified();
      } else {
	URLConnection conn = u.openConnection();
	conn.connect();
	newlm = conn.getLastModified();
	if (conn instanceof HttpURLConnection)
	  ((HttpURLConnection) conn).disconnect();
      }
    } catch (MalformedURLException | URISyntaxException e) {
      System.err.println("Invalid URL " + u + ": " + e.toString());
    } catch (IOException e) {
      System.err.println("Cannot access " + u + ": " + e.toString());
    }
    return newlm;
  }

  public Transformer getTransformer(Source stylesheet) {
    String id = stylesheet.getSystemId();
    long newlm = getLastModified(id);
    // With a stored time of 1000, a reading of 2000 recompiles while 1000 reuses the cached
    // transformer.
    if (newlm > lastModified || transformer == null) {
      try {
	transformer = TrAX.tFactory.newTransformer(stylesheet);
        // The time is stored only after a successful compile, so a failed compile is retried on
        // the next call.
        lastModified = newlm;
      } catch (TransformerConfigurationException e) {
	System.out.println("Could not create transformer for: " + id);
      } 
    }
    return transformer;
  }
}
