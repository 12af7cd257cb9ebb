/*
 * An exception that carries a numeric error code and a kind fixed at construction, plus value,
 * detail and position fields filled in afterwards through setters. formatMessage picks its text by
 * the error code, joining fixed pieces from unnamed.A.F with whichever of the message, value,
 * detail or position the chosen case needs. The constructors that take only a message store
 * ERR_NONE and kind 0, so their formatMessage result comes from the default branch.
 */
package com.velronia.mail.attach;

import com.velronia.errors.CodedException;

public class MailException extends CodedException {
  /**
   * Stored by the constructors that take no code. formatMessage has no case for it, nor for
   * ERR_OTHER or ERR_RESERVED, so all three reach the default branch.
   */
  public static final int ERR_NONE                = 0;
  
  public static final int ERR_MESSAGE                 = 1001;
  public static final int ERR_EMPTY                   = 1002;
  public static final int ERR_MESSAGE_TRAILING        = 1003;
  public static final int ERR_POSITION_DETAIL         = 1004;
  public static final int ERR_DETAIL_POSITION         = 1005;
  public static final int ERR_DETAIL                  = 1006;
  public static final int ERR_VALUE                   = 1007;
  public static final int ERR_MESSAGE_PLAIN           = 1008;
  public static final int ERR_VALUE_TRAILING          = 1009;
  public static final int ERR_VALUE_PLAIN             = 1010;
  public static final int ERR_METHOD_VALUE            = 1011;
  public static final int ERR_RAW_VALUE               = 1012;
  public static final int ERR_OTHER                   = 1013;
  public static final int ERR_RESERVED                = 1014;

  
  /**
   * The constructors that take no kind store 0, which equals neither constant.
   */
  public static final int KIND_ONE   = 1;
  public static final int KIND_TWO   = 2;

  private int kind;
  private String value;
  private String detail;
  /**
   * Stays 0 until setPosition is called; the detail cases of formatMessage print it.
   */
  private int position;
  /**
   * Chooses the formatMessage branch; only the constructors set it, and no setter changes it
   * later.
   */
  private int errorCode2;

  public MailException(int code2, int kind, String message, Throwable t) {
    super(message, t);
    this.errorCode2 = code2;
    this.kind = kind;
  }

  public MailException(int code2, int kind, String message) {
    super(message);
    this.errorCode2 = code2;
    this.kind = kind;
  }

  public MailException(int code2, String message) {
    super(message);
    this.errorCode2 = code2;
    this.kind = 0;
  }

  public int getKind() {
    return kind;
  }
  
  public String getDetail() {
    return detail;
  }

  /**
   * Fields are joined by string concatenation, so an unset value or detail prints as null.
   * ERR_RAW_VALUE instead returns value itself, which is null if setValue was never called.
   */
  public String formatMessage() {

    switch (errorCode2) {
    case ERR_MESSAGE:
      return unnamed.A.F("") + getMessage();
    case ERR_EMPTY:
  	  return unnamed.A.F("");
    case ERR_MESSAGE_TRAILING:
      return getMessage() + unnamed.A.F("");
    case ERR_POSITION_DETAIL:
      // Position is appended twice here, each time between its own fixed pieces.
      return unnamed.A.F("") + detail + unnamed.A.F("")  + position + unnamed.A.F("")  + position + unnamed.A.F("");
    case ERR_DETAIL_POSITION:
      return unnamed.A.F("") + detail + unnamed.A.F("")  + position + unnamed.A.F("") ;
    case ERR_DETAIL:
      return unnamed.A.F("") + detail + unnamed.A.F("")  + position + unnamed.A.F("") ;
    case ERR_VALUE:
      return unnamed.A.F("") + value;
    case ERR_MESSAGE_PLAIN:
      return unnamed.A.F("") + getMessage();
    case ERR_VALUE_TRAILING:
      return unnamed.A.F("") + value + unnamed.A.F("");
    case ERR_VALUE_PLAIN:
      return unnamed.A.F("") + value;
    case ERR_METHOD_VALUE:
      return unnamed.A.F("") + getValue() + unnamed.A.F("");
    case ERR_RAW_VALUE:
      return value;
    default:
      return unnamed.A.F(""); 
    }
  }

  public int getErrorCode2() {
    return errorCode2;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }

  public void setPosition(int p) {
    position = p;
  }

  public int getPosition() {
    return position;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public MailException(String message, Throwable cause) {
    super(message, cause);
    this.errorCode2 = ERR_NONE;
    this.kind = 0;
  }
  public MailException(String message) {
    super(message);
    this.errorCode2 = ERR_NONE;
    this.kind = 0;
  }

}
