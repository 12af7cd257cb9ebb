/*
 * Maps a category name to a normalized value. Null, empty and unknown names become OTHER,
 * RESTAURANT maps to itself, and the other four known names map to their own fixed strings.
 */
package com.velronia.sradef.build;

import unnamed.StringDecoder;

public class ServiceCategory {
	public final static String OTHER = "Other";
	
	public final static String CLEANING_SERVICE = "CleaningService";
	
	public final static String HANDYMAN = "Handyman";
	
	public final static String PLUMBER = "Plumber";
	
	public final static String DOCTOR = "Doctor";
	
	public final static String RESTAURANT = "Restaurant";
	
	public static String normalize(String category) {
		// Matching uses equals, so it is case-sensitive. Example: "doctor" does not match DOCTOR
		// and returns OTHER.
		if (category == null || category.length() == 0) {
			return ServiceCategory.OTHER;
		} else if (category.equals(ServiceCategory.DOCTOR)) {
			return StringDecoder.F("");
		} else if (category.equals(ServiceCategory.RESTAURANT)) {
			return ServiceCategory.RESTAURANT;
		} else if (category.equals(ServiceCategory.PLUMBER)) {
			return StringDecoder.F("");
		} else if (category.equals(ServiceCategory.HANDYMAN)) {
			return StringDecoder.F("");
		} else if (category.equals(ServiceCategory.CLEANING_SERVICE)) {
			return StringDecoder.F("");
		} else {
			return ServiceCategory.OTHER;
		}			
	}
}
