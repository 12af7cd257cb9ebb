package com.velronia.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.velronia.errors.CodedException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Exercises {@link ZipUtil} and {@link FileUtils2} against a sample tree.
 */
public class FileOperationsTest extends TestCase {

    private ZipUtil store = null;

    @Override
    protected void tearDown() throws Exception {
        store = null;
        super.tearDown();
        
        // Clean up the archive
        new File(StringDecoder.decode("")).delete();
    }

    /**
     * Zips a single file and verifies it is listed in the archive.
     */
    public void testZipFile() {
        // Here is a file to zip
        File source = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        // Here is the archive to create
        File archive = AppContext.getInstance().createTempFile();
        
        try {
            ZipUtil.zipFile(source, archive);
            assertTrue(ZipUtil.containsEntry(archive, StringDecoder.decode("")));
        } catch (CodedException e) {
            fail(e.getMessage());
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        
        // Create an archive to zip the test content
        store = new ZipUtil(StringDecoder.decode(""), true);
        store.setRelativePaths(false);
        store.addMatching(StringDecoder.decode(""), StringDecoder.decode(""));
        store.finish();
    }

    /**
     * Extracts an entry and verifies the bytes match the original file.
     */
    public void testExtractEntry() throws CodedException {
        String zipFile, destDir, entryName, filesChecksum, extractedFilesChecksum;
        int count;
        
        zipFile = StringDecoder.decode("");
        destDir = StringDecoder.decode("");
        entryName = StringDecoder.decode("");

        count = ZipUtil.extractEntry(zipFile, destDir, entryName);
        assertEquals(StringDecoder.decode(""), 1, count);
        // Hash the original file
        File original = new File(StringDecoder.decode(""), entryName);
        File extracted = new File(destDir, entryName);
        filesChecksum = DigestUtil.hashFile(original);
        extractedFilesChecksum = DigestUtil.hashFile(extracted);

        assertEquals(filesChecksum, extractedFilesChecksum);
    }

    /**
     * Lists the entries of several sample archives.
     */
    public void testListEntries() {
        // Here is the archive to read
        File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        
        // Here is a directory that has all the files that we can harvest
        File files = new File(StringDecoder.decode(""));
        File[] list = files.listFiles();
        int expected = 0;
        try {
            for (File f : list) {
                if (f.getName().endsWith(StringDecoder.decode(""))) {
                    expected++;
                }
            }
            
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            List<FileEntry> listing = ZipUtil.listArchiveEntries(bis);
            assertEquals (expected, listing.size());
            bis.close();
            
            // Let us get a list of file entries
            System.out.println(StringDecoder.decode(""));
            bis = new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
            for (FileEntry e : ZipUtil.listArchiveEntries(bis)) {
                System.out.println(e);
            }

            System.out.println(StringDecoder.decode(""));
            bis = new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
            for (FileEntry e : ZipUtil.listArchiveEntries(bis)) {
                System.out.println(e);
            }

            System.out.println(StringDecoder.decode(""));
            bis = new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
            for (FileEntry e : ZipUtil.listArchiveEntries(bis)) {
                System.out.println(e);
            }

            System.out.println(StringDecoder.decode(""));
            bis = new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
            for (FileEntry e : ZipUtil.listCompressedEntries(bis)) {
                System.out.println(e);
            }

            System.out.println(StringDecoder.decode(""));
            for (FileEntry e : ZipUtil.listEntries(new File(StringDecoder.decode(""), StringDecoder.decode("")))) {
                System.out.println(e);
            }
        } catch (Throwable e) {
            fail(e.getMessage());
        }
    }

    /**
     * Compresses and re-inflates a file, verifying both transformations.
     */
    public void testCompress() {
        
        // Compress and Uncompress
        File sourceFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));

        byte[] outputBytes, inputBytes, roundTripBytes;
        try {
            inputBytes = FileUtils2.readBytes(sourceFile);
            outputBytes = ZipUtil.deflate(inputBytes);
            assertTrue(inputBytes.length > outputBytes.length);
            
            roundTripBytes = ZipUtil.inflate(outputBytes);
            assertTrue(Arrays.equals(roundTripBytes, inputBytes));
            
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }
}
