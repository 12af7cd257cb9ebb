/*
 * Serializable record of a file's name, path and one int of flags, where each flag constant is a
 * distinct power of two, so flags combine with OR and are tested with AND. Every is... method and
 * hasFlag read that same int, which only the constructors set; there is no flag setter.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileAttributes implements Serializable {

   public static final int WRITE_FLAG = 2;
   public static final int READ_FLAG = 1;
   public static final int EXECUTE_FLAG = 4;
   public static final int DELETE_FLAG = 8;
   public static final int RENAME_FLAG = 16;
   public static final int HIDDEN_FLAG = 32;
   public static final int SYSTEM_FLAG = 64;
   
   private String name;
   private String path;
   private int flags;
   
   public String getName() {
      return name;
   }

   public boolean isWritable(){
      if ((flags & WRITE_FLAG) == WRITE_FLAG)
         return true;
      return false;
   }
   public boolean isRenamable(){
      if ((flags & RENAME_FLAG) == RENAME_FLAG)
         return true;
      return false;
   }
   public boolean isReadable(){
      if ((flags & READ_FLAG) == READ_FLAG)
         return true;
      return false;
   }
   public boolean isSystem(){
      if ((flags & SYSTEM_FLAG) == SYSTEM_FLAG)
         return true;
      return false;
   }
   public void setName(String name) {
      this.name = name;
   }
   public boolean isHidden() {
      if ((flags & HIDDEN_FLAG) == HIDDEN_FLAG)
         return true;
      return false;
   }
   /**
    * Leaves flags at 0, so every is... check and every hasFlag call with a non-zero mask returns
    * false.
    */
   public FileAttributes(){}
   public String getPath() {
      return path;
   }
   /**
    * The first flag adds the read flag; the second adds every other flag.
    */
   public FileAttributes(String name, String path, boolean eligibleForInplaceRename, boolean addSrWrHd) {
      this.name = name;
      this.path = path;
      if (eligibleForInplaceRename)
         flags |= READ_FLAG;
      // With both booleans true the result is 1|2|4|8|16|32|64 = 127, the same value getAllFlags
      // returns.
      if (addSrWrHd)
         flags |= RENAME_FLAG | DELETE_FLAG | EXECUTE_FLAG | WRITE_FLAG | HIDDEN_FLAG
               | SYSTEM_FLAG;
   }
   public boolean isExecutable() {
      if ((flags & EXECUTE_FLAG) == EXECUTE_FLAG)
         return true;
      return false;
   }
   /**
    * Takes the bit set as given with no masking, so bits above 64 are kept and can still be
    * matched by hasFlag.
    */
   public FileAttributes(String name, String path, int flags) {
      this.name = name;
      this.path = path;
      this.flags = flags;
   }
   public boolean isDeletable() {
      if ((flags & DELETE_FLAG) == DELETE_FLAG)
         return true;
      return false;
   }
   public void setPath(String path) {
      this.path = path;
   }
   /**
    * Hard-coded, not computed from the constants: 1+2+4+8+16+32+64 = 127, so it stays correct only
    * while the seven constants keep these values.
    */
   public static int getAllFlags() {
      return 127;
   }
   /**
    * True only when every bit of the mask is set: with flags 3, hasFlag(READ_FLAG | WRITE_FLAG) is
    * true but hasFlag(7) is false, and a mask of 0 is always true.
    */
   public boolean hasFlag(int flag) {
      if ((flags & flag) == flag)
         return true;
      return false;
   }
}
