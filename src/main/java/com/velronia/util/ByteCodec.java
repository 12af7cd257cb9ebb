package com.velronia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Utility class to encode/decode a byte array to a character array, and to encode files
 * with {@link com.velronia.util.io.encoding.impl.Codec}.
 */
public class ByteCodec {

  // The base64 alphabet, the inverse of the decode table, and the padding character
  private static char encodeTable[] = new char[65];

  private static byte decodeTable[] = new byte[256];
  static {
    for (int i = 0; i < 256; i++) {
      decodeTable[i] = -1;
    }
    for (int i = 65; i <= 90; i++) {
      decodeTable[i] = (byte) (i - 65);
    }
    for (int i = 97; i <= 122; i++) {
      decodeTable[i] = (byte) (i + 26 - 97);
    }
    for (int i = 48; i <= 57; i++) {
      decodeTable[i] = (byte) (i + 52 - 48);
    }
    decodeTable[43] = 62;
    decodeTable[47] = 63;
    for (int i = 0; i < 256; i++) {
      if (decodeTable[i] >= 0) {
        encodeTable[decodeTable[i]] = (char) i;
      }
    }
    encodeTable[64] = '=';
  }

  /*
   * Reads the file given, and returns the contents as a byte array
   */
  private static byte[] readFileBytes(File file) {

    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      final FileInputStream fis = new FileInputStream(file);
      final InputStream bis = new BufferedInputStream(fis);
      final int CHUNK_SIZE = 16384;
      int c;
      byte[] buffer = new byte[CHUNK_SIZE];
      while ((c = bis.read(buffer)) != -1) {
        if (c > 0) {
          baos.write(buffer, 0, c);
        }
      }
      bis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return baos.toByteArray();

  }

  /** 
   * Reads the input file, encodes its contents as text, and writes the encoded contents
   * to the other file given.
   */
  public static void encodeFileAsText(File inputFile, File encodedFile) {
    final byte[] contents = ByteCodec.readFileBytes(inputFile);
    FileUtils2.writeFile(encodedFile, com.velronia.util.io.encoding.impl.Codec.encodeAsText(contents));
  }

  /**
   * Base64 encodes an array of bytes. When the number of bytes is not multiple of
   * three, the missing positions are filled with the padding character of the table.
   * 
   * @param bytes array of bytes to be encoded.
   * 
   * @return base64 encoded characters
   */
  public static char[] encodeBase64(byte bytes[]) {
    char buffer[] = new char[(bytes.length + 2) / 3 * 4];
    int i = 0;
    int index = 0;
    for (; i < bytes.length; i += 3) {
      int d = 0;
      boolean byte2isPresent = false;
      boolean byte3isPresent = false;
      d = bytes[i] & 255;
      d <<= 8;
      if (i + 1 < bytes.length) {
        d |= bytes[i + 1] & 255;
        byte2isPresent = true;
      }
      d <<= 8;
      if (i + 2 < bytes.length) {
        d |= bytes[i + 2] & 255;
        byte3isPresent = true;
      }
      buffer[index + 3] = encodeTable[byte3isPresent ? d & 63 : 64];
      d >>= 6;
      buffer[index + 2] = encodeTable[byte2isPresent ? d & 63 : 64];
      d >>= 6;
      buffer[index + 1] = encodeTable[d & 63];
      d >>= 6;
      buffer[index + 0] = encodeTable[d & 63];
      index += 4;
    }
    return buffer;
  }

  public static byte[] decodeBase64(final char[] characters) {
    int length = characters.length;
    for (int i = 0; i < characters.length; i++)
      if (characters[i] > 255 || decodeTable[characters[i]] < 0) {
        length--;
      }

    int size = (length / 4) * 3;
    if (length % 4 == 3) {
      size += 2;
    }
    if (length % 4 == 2) {
      size += 1;
    }
    final byte[] decoded = new byte[size];

    int sal = 0;
    int sar = 0;
    int index = 0;
    for (int i = 0; i < characters.length; i++) {
      final int aDecodeTable = characters[i] > 255 ?
          (byte) -1 : decodeTable[characters[i]];
      if (aDecodeTable < 0) {
        continue;
      }
      sal += 6;
      sar = (sar << 6) | aDecodeTable;
      if (sal >= 8) {
        sal -= 8;
        decoded[index++] = (byte) ((sar >> sal) & 0xff);
      }
    }

    if (index != decoded.length) {
      throw new Error(unnamed.A.F("") + index + unnamed.A.F("") + decoded.length + unnamed.A.F(""));
    }
    return decoded;
  }

  // Private method to write a character array to the file specified.
  private static void writeText(File file, char[] chars) {

    try {
      FileWriter fw = new FileWriter(file);
      Writer bw = new BufferedWriter(fw);
      bw.write(chars);
      bw.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /*
   * Utility method to write array of bytes to file
   */
  private static void writeBytes(File file, byte[] buffer) {

    try {
      FileOutputStream fos = new FileOutputStream(file);
      OutputStream bos = new BufferedOutputStream(fos);
      bos.write(buffer);
      bos.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  //---------------------------------------------------------------
  //---------------------------------------------------------------

  /**
   * Reads the input file, encodes its contents as bytes using
   * {@link com.velronia.util.io.encoding.impl.Codec} and writes them to the other file given.
   */
  public static void encodeFileAsBytes(final File inputFile, final File encodedFile) {

    final byte[] contents = ByteCodec.readFileBytes(inputFile);
    FileUtils2.writeFile(encodedFile, com.velronia.util.io.encoding.impl.Codec.encode(contents, true));

  }

  //---------------------------------------------------------------
  //---------------------------------------------------------------

  /**
   * Reads the file and returns its contents base64 encoded as a string. Returns an empty
   * string if the file does not exist.
   */
  public static String decodeFileToString(File encodedFile) {
    if (!encodedFile.exists()) {
      return "";
    }
    final char[] chars = encodeBase64(ByteCodec.readFileBytes(encodedFile));
    return new String(chars);

  }

  /*
   * Utility method to read character contents of a file. It assumes the default charset of
   * the platform. This method should never be used when binary files are read.
   */
  private static char[] readFileChars(File file) {

    final CharArrayWriter caw = new CharArrayWriter();
    try {
      final FileReader fis = new FileReader(file);
      final Reader bis = new BufferedReader(fis);
      final int CHUNK_SIZE = 16384;
      int c;
      char[] buffer = new char[CHUNK_SIZE];
      while ((c = bis.read(buffer)) != -1) {
        if (c > 0) {
          caw.write(buffer, 0, c);
        }
      }
      bis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return caw.toCharArray();

  }

  /**
   * Command line entry point. The last argument is the file to process; the file is
   * either base64 encoded or, when one of the decode options is given, decoded, and
   * the result is written back to the same file.
   */
  public static void main(String[] args) {

    if (args.length == 0) {
      System.out.println(unnamed.A.F(""));
      System.exit(0);
    }

    boolean mode = false;      // encode
    for (int i = 0; i < args.length; i++) {
      if (unnamed.A.F("").equalsIgnoreCase(args[i])) {
        mode = true; // decode
      } else if (unnamed.A.F("").equalsIgnoreCase(args[i])) {
        mode = true; // decode
      }
    }

    String fileName = args[args.length - 1];
    File file;
    if (!(file = new File(fileName)).exists()) {
      System.out.println(unnamed.A.F("") + fileName + unnamed.A.F(""));
      System.exit(0);
    }

    /*
     * If the mode is decode, then read the file contents, decode them and write the
     * decoded bytes back to the file; otherwise encode the file in place.
     */
    if (mode) {
      byte[] decodedBytes = ByteCodec.decodeBase64(ByteCodec.readFileChars(file));
      ByteCodec.writeBytes(file, decodedBytes);

    } else {

      byte[] buff = ByteCodec.readFileBytes(file);
      char[] stuff = ByteCodec.encodeBase64(buff);
      ByteCodec.writeText(file, stuff);
    }

  }
  
  
  
  
  
  
  
  /**
   * Splits the contents of the File specified into multiple parts each of the size provided, and
   * writes each encoded part to a new file whose name is the absolute path of the given base file
   * followed by a separator and the part number, starting at 1.
   * 
   * @param large File to split.
   * @param smalls The location and base name of the pieces that the input file would be split into.
   * @param pieceSize Size of each piece that the original file would be chunked into. This is the size used
   * for the input file. Once the content is encoded the sizes may be different than what is provided
   * here.
   * 
   * @return Number of files that are created as a result of splitting.
   * 
   * @throws IOException Thrown by the file reading processes.
   */
  public static long splitFileIntoChunks(final File large, final File smalls, final int pieceSize)
    throws IOException {

    long noOfFilesToCreate = large.length() / pieceSize;
    final int remainder;
    if ((remainder = (int) (large.length() % pieceSize)) > 0) {
      noOfFilesToCreate++;
    }

    final DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(large)));
    final int offset = 0;

    for (int i = 1; i <= noOfFilesToCreate; i++) {

      // the last piece holds only the remainder, if there is one
      final int len = i == noOfFilesToCreate && remainder > 0 ? remainder : pieceSize;
      final int readLen = i == noOfFilesToCreate && remainder > 0 ? remainder : pieceSize;

      byte[] buffer = new byte[len];
      is.readFully(buffer, offset, readLen);
      
      byte[] huffEncoded = com.velronia.util.io.encoding.impl.Codec.encode(buffer, true);

      final File writeTo = new File(smalls.getAbsolutePath() + unnamed.A.F("") + i);
      FileUtils2.writeFile(writeTo, huffEncoded);

    }
    is.close();

    return noOfFilesToCreate;

  }


  /** Base64 encodes the bytes; the characters come back as bytes. */
  public static byte[] encode(byte[] bytes) {
    return new String(encodeBase64(bytes)).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
  }

  /** The UTF-8 bytes of the characters. */
  public static byte[] encode(char[] chars) {
    return new String(chars).getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  public static byte[] decode(char[] characters) {
    return decodeBase64(characters);
  }

  public static byte[] decode(byte[] characters) {
    return decodeBase64(new String(characters, java.nio.charset.StandardCharsets.ISO_8859_1).toCharArray());
  }

  public static byte[] toBytes(char[] characters) {
    return decodeBase64(characters);
  }

  public static char[] toChars(byte[] bytes) {
    return encodeBase64(bytes);
  }

  /** The file's contents, base64 encoded. */
  public static String encodeFile(File file) {
    return new String(encodeBase64(readFileBytes(file)));
  }

  public static void encode(File inputFile, File encodedFile) {
    encodeFileAsBytes(inputFile, encodedFile);
  }

  /** Reverses encodeFileAsBytes: decodes the file's contents and writes them to the other file. */
  public static void decode(File encodedFile, File outputFile) {
    writeBytes(outputFile, com.velronia.util.io.encoding.impl.Codec.decode(readFileBytes(encodedFile), true));
  }

  public static long splitFile(File large, File smalls, int pieceSize) throws IOException {
    return splitFileIntoChunks(large, smalls, pieceSize);
  }
}
