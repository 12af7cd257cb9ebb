/*
 * Checks that NioFileAccess.listFiles returns exactly one entry after a single file is written
 * into the directory.
 */
package com.velronia.fileops;

import com.velronia.util.FileUtils2;

import java.io.File;

import junit.framework.TestCase;

public class SingleFileListTest extends TestCase {
  /**
   * @see junit.framework.TestCase#setUp()
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  public void testSingleFileList() {
    File tempDir = new File("");
    FileUtils2.writeFile(new File(tempDir, ""), "");
    
    NioFileAccess ops = new NioFileAccess();
    // Passes only if the pattern matches that file and nothing else already in the directory.
    assertEquals(1,ops.listFiles(tempDir, "").size());
  }

  /**
   * @see junit.framework.TestCase#tearDown()
   */
  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

}
