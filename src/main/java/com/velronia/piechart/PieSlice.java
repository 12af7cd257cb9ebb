package com.velronia.piechart;

import java.awt.Color;

/**
 * Data model for a slice of the pie chart
 */
public class PieSlice {
	double value;
	Color color;

	public PieSlice(double value, Color color) {
		this.value = value;
		this.color = color;
	}
}
