/*
 * Extends SiteBase with name, URL, alias and description, and builds several output strings from
 * AppConfig's root path and the inherited domain name. Each build method reads the configuration
 * when it is called, so a changed root path shows up without rebuilding this object.
 */
package com.velronia.sradef.model;

import static unnamed.StringDecoder.decode;

import com.velronia.sradef.config.AppConfig;

public class SiteSettings extends SiteBase {
    protected String name;
    protected String url;
    protected String alias;
    protected String description;

    public SiteSettings() {
        super();
        // Only alias gets a starting value; the other fields stay null until their setters run.
        alias = ""; //$NON-NLS-1$
    }

    public String buildLink() {
        // domainName is the inherited field; if it was never set, Java string concatenation
        // inserts "null".
        return decode("") + AppConfig.getConfig().getRootPath() + decode("") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + domainName + decode(""); //$NON-NLS-1$
    }

    public String buildBanner() {
        return decode("") + AppConfig.getConfig().getRootPath() //$NON-NLS-1$
                + decode("") + domainName + decode("") //$NON-NLS-1$ //$NON-NLS-2$
                + domainName + decode(""); //$NON-NLS-1$
    }

    public String buildHeader() {
        return decode("") + AppConfig.getConfig().getRootPath() + decode("") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + domainName + decode("") + domainName + decode(""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public String buildFooter() {
        return decode("") + AppConfig.getConfig().getRootPath() //$NON-NLS-1$
                + decode("") + domainName + decode("") //$NON-NLS-1$ //$NON-NLS-2$
                + decode(""); //$NON-NLS-1$
    }

    public String getDescription() {
        return description;
    }

    public void setAlias(final String value) {
        this.alias = value;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String value) {
        this.url = value;
    }

    public void setName(final String value) {
        this.name = value;
    }

    public void setDescription(final String value) {
        this.description = value;
    }

    /**
     * Unlike the other builders, this one skips the root path and wraps the alias between two
     * copies of the domain name.
     */
    public String buildTag() {
        return decode("") + domainName + decode("") + alias + decode("") + domainName + decode(""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

}
