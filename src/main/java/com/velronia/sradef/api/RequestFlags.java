/*
 * Int flag constants; each non-zero value is a distinct power of two, so they combine by bitwise
 * OR.
 */
package com.velronia.sradef.api;

public interface RequestFlags {
	public final static int flagZero = 				0;
	public final static int flagOne  = 				1;
	public final static int flagTwo  = 				2;
	public final static int flagFour = 				4;
	public final static int flagEight = 			8;
	/**
	 * Names ending Alt, and flagNone, alias earlier values rather than adding new bits.
	 */
	public final static int flagNone = 				flagZero;
	public final static int flagEightAlt = 				flagEight;
	public final static int flagThirtyTwo = 		32;
	public final static int flagTwoAlt = 			flagTwo;
	public final static int flagFourAlt = 			flagFour;
	public final static int flagSixteen = 			16;
	public final static int flagSixteenAlt = 		flagSixteen;
	public final static int flagOneAlt = 			flagOne;
	public final static int flagFiveTwelve = 		512;
}
