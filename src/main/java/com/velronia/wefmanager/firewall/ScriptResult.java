package com.velronia.wefmanager.firewall;

import com.velronia.lookup.XmlDocument;

import unnamed.StringDecoder;

public class ScriptResult
{
    /**
     * @return the output
     */
    public XmlDocument getOutput()
    {
        return output;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        if (output == null)
            return StringDecoder.decode("");
        return output.getText();
    }

    private int exitCode;
    private XmlDocument output = null;

    /**
     * @param exitCode
     */
    public ScriptResult(int exitCode)
    {
        super();
        this.exitCode = exitCode;
    }

    /**
     * @param exitCode the exitCode to set
     */
    public void setExitCode(int exitCode)
    {
        this.exitCode = exitCode;
    }

    /**
     * @param exitCode
     * @param output
     */
    public ScriptResult(int exitCode, XmlDocument output)
    {
        super();
        this.exitCode = exitCode;
        this.output = output;
    }

    /**
     * @return the exitCode
     */
    public int getExitCode()
    {
        return exitCode;
    }

    /**
     * @param output the output to set
     */
    public void setOutput(XmlDocument output)
    {
        this.output = output;
    }
}
