package com.velronia.common.text;

/** Settings of the CSV files the product reads. */
public class CsvSettings
{
	/** The field delimiter. */
	public static final char DELIMITER = ',';
}
