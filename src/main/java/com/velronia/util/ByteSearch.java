package com.velronia.util;

public class ByteSearch {
	   /**
	    * Finds the first index of pattern in input (Knuth-Morris-Pratt).
	    *
	    * @return the index, or -1 if the pattern is not found
	    */

	public int indexOf(byte[] input, byte[] pattern) {
	    int[] failure = buildFailureTable(pattern);

	    int j = 0;
	    if (input.length == 0) return  - 1;

	    for (int i = 0; i < input.length; i++) {
	    	
	      while (j > 0 && (pattern[j] != input[i])) {
	        j = failure[j - 1];
	      }
	      if (pattern[j] == input[i]) {
	        j++;
	      }
	      if (j == pattern.length) {
	        return i - pattern.length + 1;
	      }
	    }
	    return  -1;
	  }
	  
	  
	 
	  // Builds the failure table used by indexOf
	  private int[] buildFailureTable(byte[] pattern) {
	    int[] failure = new int[pattern.length];

	    int j = 0;
	    for (int i = 1; i < pattern.length; i++) {
	      while (j > 0 && (pattern[j] != pattern[i])) {
	        j = failure[j - 1];
	      }
	      if (pattern[j] == pattern[i]) {
	        j++;
	      }
	      failure[i] = j;
	    }
	    return failure;
	  }
}
