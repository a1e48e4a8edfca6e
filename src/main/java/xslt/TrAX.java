package xslt;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class TrAX {
  /**
   * Shared by every transformation; XSLTSheetInfo compiles its stylesheets with this same factory.
   */
  static TransformerFactory tFactory = newFactory();
  static HashMap sheetCache = new HashMap();

  private static TransformerFactory newFactory() {
    TransformerFactory f = TransformerFactory.newInstance();
    try {
      // Implementations that do not support this feature throw, and the factory is then used
      // without it.
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    } catch (TransformerConfigurationException e) {
    }
    try {
      // Implementations that do not recognise these attributes throw IllegalArgumentException,
      // which leaves the factory as it was.
      f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      f.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "all");
    } catch (IllegalArgumentException e) {
    }
    return f;
  }
 

  /**
   * Perform transformation on input XML and associated stylesheet and output to output XML file.
   * @param inputXMLFile the name of the XML input file.
   * @param outputXMLFile the name of the XML output file.
   **/
  public static void invoke(String inputXMLFile, String outputXMLFile) throws TransformerException, TransformerConfigurationException {	
    try {
	 
      // Open input file
      File xmlFile = new File(inputXMLFile);

      // Create the input for the transformation
      StreamSource xmlInput = new StreamSource(xmlFile);

      // Extract stylesheet
      Source stylesheet = tFactory.getAssociatedStylesheet(xmlInput, null, null, null);
      Transformer trans = null;
      String id = stylesheet.getSystemId();
      // Entries are keyed by stylesheet system id and never removed.
      XSLTSheetInfo previousSheet = (XSLTSheetInfo)sheetCache.get(id);

      if (previousSheet == null){
        XSLTSheetInfo newsheet = new XSLTSheetInfo(stylesheet);
	sheetCache.put(id, newsheet);
	trans = newsheet.transformer;
      } else {
	trans = previousSheet.getTransformer(stylesheet);
      }
      
      // Execute the transformation
      // The output file is opened only when there is a transformer to run.
      if (trans != null) {
        FileOutputStream outputXML = new FileOutputStream(outputXMLFile);
        StreamResult xmlOutput = new StreamResult(outputXML);
        try {
          trans.transform(xmlInput, xmlOutput);
        } finally {
          // Close the output file
          outputXML.close();
        }
      }
      
    } catch (TransformerException e) {
      throw e;
    } catch (Exception e) {
      // Every other failure reaches the caller wrapped in the declared exception.
      throw new TransformerException(e);
    }
  }
}
