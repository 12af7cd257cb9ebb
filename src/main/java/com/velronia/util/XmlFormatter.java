/*
 * Pretty-prints an XML string. The input is parsed into a DOM with external entities and external
 * DTD loading turned off. A transformer then writes that DOM to an in-memory string using its
 * output properties. When anything fails, the failure is logged and the input string is returned
 * unchanged.
 */
package com.velronia.util;

import com.velronia.license.log.PerfLog;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.output.StringBuilderWriter;

import org.w3c.dom.Document;

/**
 * Formats XML. If the XML content is invalid, the invalid XML is returned.
 * 
 */

public class XmlFormatter {
  /**
   * Every PerfLog call in this class passes this name as the logger.
   */
  private static final String logger = "com.velronia.k.e.f";


  public static String formatXml(String xml) {
    Transformer transformer = null;

    TransformerFactory transFact = TransformerFactory.newInstance();
    try {
      // A transformer created without a stylesheet copies its source to its result as-is, so only
      // the output properties change the layout.
      transformer = transFact.newTransformer();
      transformer.setOutputProperty(unnamed.A.F(""), unnamed.A.F(""));
      transformer.setOutputProperty(unnamed.A.F(""), unnamed.A.F(""));

      // Each of the three handlers only logs at ERROR level, and none of them rethrows the
      // exception it is given.
      transformer.setErrorListener(new ErrorListener() {

        public void fatalError(TransformerException exception) throws TransformerException {
          PerfLog.log3(PerfLog.ERROR, logger, unnamed.A.F("") + exception.getMessageAndLocation());
        }

        public void error(TransformerException exception) throws TransformerException {
          PerfLog.log3(PerfLog.ERROR, logger, unnamed.A.F("") + exception.getMessageAndLocation());
        }

        public void warning(TransformerException exception) throws TransformerException {
          PerfLog.log3(PerfLog.ERROR, logger, unnamed.A.F("") + exception.getMessageAndLocation());
        }
      });
      
      // This property has its own try, so a transformer that rejects it still formats the XML with
      // the other properties.
      try {
        transformer.setOutputProperty(unnamed.A.F(""), unnamed.A.F(""));
      } catch (IllegalArgumentException e) {
        // Log and go on when the transformer does not support this property
        PerfLog.log3(PerfLog.WARN, logger, unnamed.A.F("") + e.getMessage());
      }

      // create a document with a parser
      DocumentBuilderFactory dFact = DocumentBuilderFactory.newInstance();
      try {
        // With these features off, the parser does not fetch external entities or external DTD
        // files named in the input.
        dFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException e) {
        // Keep the parser's defaults for features it does not support
      }

      DocumentBuilder builder = dFact.newDocumentBuilder();

      // give the document object to transformer object
      Document doc = builder.parse(FileUtils2.openSource(xml));
      DOMSource source = new DOMSource(doc);

      // give the StreamResult to transformer Object to transform.
      StringBuilderWriter aStringWriter = new StringBuilderWriter();

      // Output goes to a StringBuilderWriter, so the formatted XML is built in memory and returned
      // as one string.
      StreamResult result = new StreamResult(aStringWriter);
      transformer.transform(source, result);
      return aStringWriter.toString();
    } catch (TransformerConfigurationException e) {
      PerfLog.log3(PerfLog.ERROR, logger, unnamed.A.F("") + e.getMessage());
    } catch (TransformerException e) {
      PerfLog.log3(PerfLog.ERROR, logger, unnamed.A.F("") + e.getMessage());
    } catch (Throwable e) {
      // This catch also takes parse errors from builder.parse, so malformed input falls through to
      // the return below.
      PerfLog.log3(PerfLog.ERROR, logger, unnamed.A.F("") + e.getMessage());
    }
    // Reached only after a logged failure; the caller gets back exactly the string it passed in.
    return xml;

  }
}
