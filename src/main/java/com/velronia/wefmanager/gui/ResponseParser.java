/*
 * Parses an XML response string and reads values from its status and payload parts with lookup
 * helpers inherited from XmlDocument. Status reads return a code and a message, falling back to -3
 * or an empty string when the document did not load. Payload reads return one child's text or
 * attribute. They can also turn each element child of the payload into a FileItem or
 * FolderPermission, filling fields from named sub-elements. A missing sub-element is logged and
 * leaves that field at its default.
 */
package com.velronia.wefmanager.gui;

import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlDocument;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class ResponseParser extends XmlDocument {

  /**
   * Kept only so that getMessage can log the whole response when a lookup fails.
   */
  private String source;

  public String getPayload() {
    return getChildText(findNode("payload", 4), StringDecoder.decode(""));
  }

  /**
   * Each element child with non-empty text content becomes one FileItem. Whitespace text and
   * comments between elements fail the node-type test and are skipped.
   */
  public List<FileItem> getFileEntries() {
    List<FileItem> files = new ArrayList<FileItem>();

    Node node = findNode("payload", 4);
    if (node != null) {
      NodeList nodeList = node.getChildNodes();
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node childNode = nodeList.item(i);
        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
          // getTextContent returns the joined text of the element and all its descendants, not
          // only its own text node.
          String fileName1 = childNode.getTextContent();
          if (fileName1 != null && fileName1.length() > 0) {
            FileItem fileItem = new FileItem();
            fileItem.setFileName(fileName1);

            // Each field reads into a new buffer, so no earlier field's text is left in it.
            StringBuffer sb = new StringBuffer();
            if (!(readChildInto(childNode, "", sb))) {
              PerfLog.log3(PerfLog.ERROR, this,  StringDecoder.decode(""));
            }
            else {
              fileItem.setParentPath(sb.toString());
            }

            sb = new StringBuffer();
            if (!(readChildInto(childNode, "", sb))) {
              PerfLog.log3(PerfLog.DEBUG, this,  StringDecoder.decode(""));
            }
            else {
              fileItem.setOwner(sb.toString());
            }

            sb = new StringBuffer();
            if (!(readChildInto(childNode, "path", sb))) {
              PerfLog.log3(PerfLog.DEBUG, this,  StringDecoder.decode(""));
            }
            else {
              fileItem.setFilePath(sb.toString());
            }

            sb = new StringBuffer();
            if (!(readChildInto(childNode, "size", sb))) {
              PerfLog.log3(PerfLog.ERROR, this,  StringDecoder.decode(""));
            }
            else {
              // Long.parseLong is not guarded here, so a non-numeric size throws
              // NumberFormatException out of getFileEntries and no list is returned.
              fileItem.setSize(Long.parseLong(sb.toString()));
            }

            sb = new StringBuffer();
            if (!(readChildInto(childNode, "", sb))) {
              PerfLog.log3(PerfLog.DEBUG, this,  StringDecoder.decode(""));
            }
            else {
              fileItem.setDirectory(sb.toString().equals(StringDecoder.decode("")));
            }

            sb = new StringBuffer();
            if (!(readChildInto(childNode, StringDecoder.decode(""), sb))) {
              PerfLog.log3(PerfLog.DEBUG, this,  StringDecoder.decode(""));
              // A missing level gives 0, but a level that does not parse as an int is ignored and
              // leaves the FileItem's own default.
              fileItem.setLevel(0);
            }
            else {
              try {
                fileItem.setLevel(Integer.parseInt(sb.toString()));
              }
              catch (Exception e) {

              }
            }

            PerfLog.log3(PerfLog.DEBUG, this, new StringBuilder(StringDecoder.decode("")).append(fileItem.toString()).toString());
            files.add(fileItem);

          }
        }
      }

    }
    return files;

  }

  /**
   * The payload node only decides whether to look at all; queryAttribute receives just the field
   * and attribute names.
   */
  public String getPayloadValue(String fieldName, String attribName) {
    Node node = findNode("payload", 4);
    if (node == null) {
      return "";
    }
    return queryAttribute(fieldName, attribName);
  }

  public ResponseParser(String payload) {
    super(payload, "UTF-8");
    this.source = payload;

  }

  /**
   * Returns -3, the value of StatusCodes.CODE_MINUS_3, when the document did not load and also
   * when the status text is not an integer. For status text 'abc', the failure is logged and then
   * -3 is returned.
   */
  public int getStatusCode() {

    if (!isLoaded()) {
      return -3;
    }

    Node status = findNode(StringDecoder.decode(""), 2);
    StringBuffer sb = new StringBuffer();
    readChildInto(status, StringDecoder.decode(""), sb);
    try {
      return Integer.parseInt(sb.toString());
    }
    catch (Exception ee) {
      PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(sb.toString()).append(StringDecoder.decode("")).toString());
    }
    return -3;

  }

  /**
   * Returns an empty string when there is no payload; otherwise returns the named child's text as
   * getChildText gives it.
   */
  public String getPayloadField(String name) {
    Node node = findNode("payload", 4);
    if (node == null) {
      return "";
    }
    return getChildText(node, name);

  }

  /**
   * Any exception from the lookup is logged together with the whole response and becomes an empty
   * string.
   */
  public String getMessage() {
    if (!isLoaded()) {
      return "";
    }

    Node status = findNode(StringDecoder.decode(""), 2);
    try {
      return getChildText(status, "message");
    }
    catch (Exception ee) {
      PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(source).toString());
    }


    return "";
  }

  /**
   * Builds permissions the same way getFileEntries builds files. An absent allowRead or allowWrite
   * child is logged and leaves that permission false.
   */
  public List<FolderPermission> getFolderPermissions() {
    List<FolderPermission> list = new ArrayList<FolderPermission>();

    Node node = findNode("payload", 4);
    if (node != null) {
      NodeList nodeList = node.getChildNodes();
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node childNode = nodeList.item(i);
        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
          String folderName = childNode.getTextContent();
          if (folderName != null && folderName.length() > 0) {

            FolderPermission folder = new FolderPermission();
            folder.setFolderName(folderName);

            StringBuffer sb = new StringBuffer();
            if (!(readChildInto(childNode, "allowRead", sb))) {
              PerfLog.log3(PerfLog.ERROR, this,  StringDecoder.decode(""));
            }
            else {
              folder.setAllowRead(sb.toString().equals(StringDecoder.decode("")));
            }

            sb = new StringBuffer();
            if (!(readChildInto(childNode, "allowWrite", sb))) {
              PerfLog.log3(PerfLog.ERROR, this,  StringDecoder.decode(""));
            }
            else {
              folder.setAllowWrite(sb.toString().equals(StringDecoder.decode("")));
            }

            PerfLog.log3(PerfLog.DEBUG, this, new StringBuilder(StringDecoder.decode("")).append(folder.toString()).toString());
            list.add(folder);

          }
        }
      }

    }
    return list;
  }

}
