/*
 * Names status codes as int constants, one for every value from -8 to 24 except 0, and each name
 * spells its own value. As interface fields they are implicitly public, static and final, so
 * implementing classes can use them unqualified. ResponseParser.getStatusCode returns -3, equal to
 * CODE_MINUS_3, when a response did not load or its code cannot be read.
 */
package com.velronia.wefmanager.gui;

public interface StatusCodes {

  int CODE_MINUS_2                   = -2;
  int CODE_1                         = 1;
  int CODE_MINUS_5                   = -5;
  int CODE_MINUS_6                   = -6;
  int CODE_6                         = 6;
  int CODE_8                         = 8;
  int CODE_17                        = 17;
  int CODE_15                        = 15;
  int CODE_18                        = 18;
  int CODE_12                        = 12;
  int CODE_10                        = 10;
  int CODE_4                         = 4;
  int CODE_9                         = 9;
  int CODE_22                        = 22;
  int CODE_MINUS_4                   = -4;
  int CODE_16                        = 16;
  int CODE_21                        = 21;
  int CODE_11                        = 11;
  int CODE_2                         = 2;
  int CODE_MINUS_8                   = -8;
  int CODE_7                         = 7;
  int CODE_14                        = 14;
  int CODE_20                        = 20;
  int CODE_13                        = 13;
  int CODE_5                         = 5;
  int CODE_MINUS_3                   = -3;
  int CODE_3                         = 3;
  int CODE_24                        = 24;
  int CODE_MINUS_7                   = -7;
  int CODE_23                        = 23;
  int CODE_MINUS_1                   = -1;
  int CODE_19                        = 19;

}
