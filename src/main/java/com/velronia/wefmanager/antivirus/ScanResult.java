package com.velronia.wefmanager.antivirus;

/**
 * The outcome of one scan: infected or not, what the scanner said, or why the scan failed.
 */
public class ScanResult
{
	private boolean infected;
	private String output;
	/**
	 * Null when the scanner answered. Since infected starts false, a failed scan reads as not
	 * infected.
	 */
	private String error;

	public boolean isInfected() { return infected; }
	public void setInfected(boolean infected) { this.infected = infected; }
	public String getOutput() { return output; }
	public void setOutput(String output) { this.output = output; }
	public String getError() { return error; }
	public void setError(String error) { this.error = error; }
}
