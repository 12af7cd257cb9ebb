/*
 * Round-trips a file through ByteCodec and checks that the bytes come back unchanged, first as one
 * whole file and then as parts made by splitFile. Each part is decoded to a temp file, and the
 * parts are joined in order and compared with the first round trip's output.
 */
package com.velronia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

public class FileSplitterTest extends TestCase {

  /**
   * Encodes p into n and decodes n into p1; the bytes of p1 become the reference for both checks.
   */
  public void testSplitAndMerge() {
    File p = new File(unnamed.A.F(""));
    File n = new File(unnamed.A.F(""));
    File p1 = new File(unnamed.A.F(""));

    ByteCodec.encode(p, n);
    ByteCodec.decode(n, p1);
    try {
      byte[] origData = FileUtils2.readBytes(p);
      byte[] test = FileUtils2.readBytes(p1);
      // The length check comes first, so the loops below never index past the end of test.
      assertEquals(origData.length, test.length);
      for (int i = 0; i < origData.length; i++) {
        if (origData[i] != test[i]) {
          // The failure message reports a 1-based byte position (i + 1).
          fail(unnamed.A.F("") + (i + 1));
        }
      }

      int partID = 1;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Splits into parts of 5*1024; the returned count decides how many part files are read back.
      long count = ByteCodec.splitFile(p, n, 5*1024);
      for (int i = 1; i <= count; i++) {
        // Part files are named from n's path plus a suffix and a counter starting at 1, so parts
        // are read in split order.
        File curFile = new File(n.getAbsolutePath() + unnamed.A.F("") + (partID++));
        File d = AppContext.getInstance().createTempFile();
        byte[] buff = null;
        ByteCodec.decode(curFile, d);
        buff = FileUtils2.readBytes(d);
        baos.write(buff);
        d.delete();
      }
      byte[] merged = baos.toByteArray();
      // The merged parts are compared with p1's bytes, not with p's.
      assertEquals(merged.length, test.length);
      for (int i = 0; i < merged.length; i++) {
        if (merged[i] != test[i]) {
          fail(unnamed.A.F("") + (i + 1));
        }
      }
      
      
      
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
