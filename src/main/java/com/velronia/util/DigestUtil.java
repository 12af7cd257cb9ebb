package com.velronia.util;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unnamed.StringDecoder;

/**
 * Message digest helpers
 */
public class DigestUtil {

  private static final String EMPTY = "";

  public static byte[] digest2(byte[] abc) {
    return newDigestInstance().digest(abc);
  }
 
  public static String hashString(String str, Charset charset) {
    return toHex(hash(str.getBytes(charset)));
  }


  /**
   * Returns the digest for the specified input
   * 
   * @param inputBytes The input bytes
   * @return The digest
   */
  public static byte[] hash(byte[] inputBytes) {
    return newDigest().digest(inputBytes);
  }

  public static byte[] hash(String inputString) {
    return hash(inputString.getBytes());
  }

  /**
   * Gets a handle to the digest object. 
   * @return A new instance of the MessageDigest object
   */
  private static MessageDigest newDigest() {
	  return getDigest(StringDecoder.decode(""));
  }

  private static MessageDigest newDigestInstance() {
	  return getDigest(StringDecoder.decode(""));
  }

  /**
   * Returns the digest for the specified input
   * 
   * @param inputString The input string
   * @return The digest
   */
  public static byte[] digest3(String inputString) {
    return digest2(inputString.getBytes());
  }

  /**
   * Returns the hash of the file
   * 
   * @param file The file to build the hash for
   * @return The HEX encoded hash
   * @throws CodedException
   */
  public static String hashFile(File file) throws CodedException {
    long t = System.currentTimeMillis();
    String hash = hashFile(file, file.length());
    PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), (System.currentTimeMillis() - t) + StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("")
        + (hash != null ? hash : StringDecoder.decode("")) + StringDecoder.decode(""));
    return hash;
  }

  public static String hashPath(String a) throws CodedException {
    return hashFile(new File(a));
  }
  /**
   * Converts the specified byte array to a HEX string
   * 
   * @param byteArray The byte array
   * @return The HEX encoded bytes
   */
  public static String toHex(byte[] byteArray) {

    if (byteArray == null || byteArray.length == 0) {
      return EMPTY;
    }

    StringBuffer retval = new StringBuffer(byteArray.length * 2);

    for (int i = 0; i < byteArray.length; i++) {
      // Currently, Java doesn't have unsigned bytes. byteArray[i] is
      // signed.
      // To convert from signed to unsigned, we need to first get the
      // 0-255 value and then use Integer.toHexString
      // to get the Hex value
      String s = Integer.toHexString(unsigned(byteArray[i]));
      if (s.length() == 1) {
        retval.append("0" + s);
      } else {
        retval.append(s);
      }
    }

    return retval.toString();
  }

  /**
   * Converts signed byte to unsigned byte
   * 
   * @param b The byte to convert
   * @return The unsigned byte
   */
  public static int unsigned(byte b) {
    return b < 0 ? b + 0x100 : b;
  }

  /**
   * Returns the hash of the file
   * 
   * @param inputFile The input file
   * @param knownCompletedBytes The number of bytes known to be written to the
   *          file
   * @return The HEX encoded hash of the file
   */
  public static String hashFile(File inputFile, long knownCompletedBytes) throws CodedException {

    int chunkSize = 4096;
    long total = 0;

    MessageDigest sha1 = newDigest();

    InputStream inputStream;
    try {

      inputStream = new BufferedInputStream(new FileInputStream(inputFile));
      byte[] seed = new byte[chunkSize];
      int numRead;
      while (true) {
        if (knownCompletedBytes < total + chunkSize) {
          // Only read up to the number of known bytes
          chunkSize = (int) (knownCompletedBytes - total);
          if (chunkSize == 0) {
            break;
          }
        }
        numRead = inputStream.read(seed, 0, chunkSize);
        if (numRead == -1) {
          break;
        }
        sha1.update(seed, 0, numRead);
        total += numRead;
      }
      inputStream.close();

      // The file may still be in the process of being written, in which case fewer
      // bytes than its size are consumed. Only log a short read when the whole file
      // was expected.
      if (inputFile.length() == knownCompletedBytes && total != knownCompletedBytes) {
        PerfLog.log3(PerfLog.WARN, "", StringDecoder.decode("") + inputFile + StringDecoder.decode("") + total + StringDecoder.decode("") + knownCompletedBytes + StringDecoder.decode(""));
      }

    } catch (FileNotFoundException e) {
      throw new CodedException(StringDecoder.decode("") + inputFile + StringDecoder.decode("") + e.getMessage());
    } catch (IOException e) {
      throw new CodedException(StringDecoder.decode("") + inputFile.getAbsolutePath() + StringDecoder.decode("") + knownCompletedBytes + StringDecoder.decode("") + e.getMessage(), e);
    }
    return toHex(sha1.digest());
  }

  /**
   * Hash the contents of a file. This function returns a hash formed from the
   * file contents as opposed to the whole file
   * 
   * @param fileName The name of the file
   * @return The hash of the file contents
   * @throws CodedException
   */
  public static String hashFileContents(String fileName) throws CodedException {
    File file = null;
    try {
      file = new File(fileName);
      if (!file.exists()) {
        throw new CodedException(StringDecoder.decode("") + fileName);
      } else {
        return toHex(hash(FileUtils2.readAllBytes(file)));
      }
    } catch (IOException i) {
      throw new CodedException(i.getMessage(), i);
    }
  }
  
  /**
   * @param str
   * @return The HEX encoded hash of the UTF-8 bytes of the string
   */
  public static String hashUtf8(String str) {
    return hashString(str, StandardCharsets.UTF_8);
  }


  static MessageDigest getDigest(String algo) {
      try {
        return MessageDigest.getInstance(algo);
      } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException(e.getMessage());
      }
  }

  public static byte[] digest(byte[] bytes) {
    return digest2(bytes);
  }
}
