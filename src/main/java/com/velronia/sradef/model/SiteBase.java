/*
 * Base site settings: naming, contact, domain and root directory fields plus a list of TemplateTag
 * items. findSiteItem and countItemsOfType scan that list from start to end. The two URL builders
 * combine this object's domain name with a domain name read from the HTTP session under
 * DOMAIN_NAME_ATTR.
 */
package com.velronia.sradef.model;

import static unnamed.StringDecoder.decode;

import com.velronia.sradef.template.TemplateTag;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SiteBase {
    protected String defaultPage;
    protected String siteName;
    protected String contactEmail;
    protected String domainName;
    protected String rootDir;

    /**
     * Session attribute holding the domain name used for new sites.
     */
    public static final String DOMAIN_NAME_ATTR = "DomainNameForNewSites"; //$NON-NLS-1$

    /**
     * Starts empty with capacity 10. setSiteItems replaces it whole, and getSiteItems hands out
     * this same list, so caller changes affect lookups and counts.
     */
    protected List<TemplateTag> siteItems = new ArrayList<>(10);

    /**
     * Find a site item type by the encoded value.
     */
    public TemplateTag findSiteItem(final String encodedValue) {
        // Returns the first item whose encoded value equals the argument, or null when none does.
        for (int i = 0; i < siteItems.size(); i++) {
            TemplateTag item = siteItems.get(i);
            if (item.getEncodedValue().equals(encodedValue)) {
                return item;
            }
        }
        return null;
    }

    public List<TemplateTag> getSiteItems() {
        return siteItems;
    }

    public void setSiteItems(final List<TemplateTag> value) {
        this.siteItems = value;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(final String value) {
        this.domainName = value;
    }

    public void setContactEmail(final String value) {
        this.contactEmail = value;
    }

    public void setRootDir(final String value) {
        this.rootDir = value;
    }

    public void setSiteName(final String value) {
        this.siteName = value;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getRootDir() {
        return rootDir;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getDefaultPage() {
        return defaultPage;
    }

    public void setDefaultPage(final String value) {
        this.defaultPage = value;
    }

    /**
     * Counts how many items are of a given type.
     */
    public int countItemsOfType(final String type) {
        int count = 0;
        for (int i = 0; i < siteItems.size(); i++) {
            // The kind must be an exact, case-sensitive String match.
            if (siteItems.get(i).getKind().equals(type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a URL based on DOMAIN_NAME_ATTR in the session
     */
    public String buildSiteUrl(final HttpServletRequest request) {
        // The local domainName, taken from the session, shadows the field; getDomainName() below
        // still reads the field. A missing attribute becomes empty text, so "null" is never
        // concatenated.
        String domainName = (String) request.getSession() .getAttribute(DOMAIN_NAME_ATTR);
        if (domainName == null) {
            domainName = ""; //$NON-NLS-1$
        }

        // Alternates the field domain and the session domain twice, with decoded pieces between
        // them.
        return decode("") + getDomainName() + decode("") //$NON-NLS-1$ //$NON-NLS-2$
                + domainName + decode("") //$NON-NLS-1$
                + getDomainName() + decode("") + domainName + decode("");  //$NON-NLS-1$   //$NON-NLS-2$   //$NON-NLS-3$
    }

    public String buildServerUrl(final HttpServletRequest request) {
        String domainName = (String) request.getSession().getAttribute(DOMAIN_NAME_ATTR);
        if (domainName == null) {
            domainName = ""; //$NON-NLS-1$
        }

        // Same field/session alternation as buildSiteUrl, with different decoded pieces.
        return decode("") + getDomainName() + decode("") //$NON-NLS-1$ //$NON-NLS-2$
                + domainName + decode("") //$NON-NLS-1$
                + getDomainName() + decode("") + domainName + decode(""); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
    }

}
