/*
 * Holds one server's connection settings parsed from a serialized string, plus a ranked item list
 * that is set separately. The constructor drops a five-character prefix, splits the rest into
 * exactly six parts and assigns them in order to key, port, email, host, path and enabled. Any
 * failure logs through PerfLog and returns early with valid left false, and some fields may
 * already be set by then, so callers should check isValid first.
 */
package com.velronia.sradef.model;

import static unnamed.StringDecoder.decode;

import com.velronia.license.log.PerfLog;

import java.util.List;

public class ServerConfig {
    private String host;
    private String user;
    private String path;
    private String port;
    private List<RankedItem> items;
    private String key;
    private boolean enabled;
    private String email;
    /**
     * Becomes true only on the constructor's last line, after all six parts have passed.
     */
    private boolean valid = false;

    @SuppressWarnings("unused")
    public String getHost() {
        return host;
    }

    public void setItems(final List<RankedItem> value) {
        this.items = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPath(final String value) {
        this.path = value;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getUser() {
        return user;
    }

    public void setUser(final String value) {
        this.user = value;
    }

    public void setEnabled(final boolean value) {
        this.enabled = value;
    }

    public String getKey() {
        return key;
    }

    @SuppressWarnings("unused")
    public String getEmail() {
        return email;
    }

    public boolean isValid() {
        return valid;
    }

    public void setPort(final String value) {
        this.port = value;
    }

    public void setHost(final String value) {
        this.host = value;
    }

    public void setKey(final String value) {
        this.key = value;
    }

    public ServerConfig(final String serializedValue) {
        // Fields after the five-character prefix: key, port, email, host, rootDir, isEnabled
        String value = null;
        String[] parts = null;

        // The input must be longer than five characters, so a string of exactly five is rejected.
        if (serializedValue.length() > 5) {
            value = serializedValue.substring(5);
        } else {
            PerfLog.log3(PerfLog.ERROR, this, decode("") + serializedValue);
            this.valid = false;
            return;
        }

        parts = value.split("");
        // Exactly six parts are required; more or fewer rejects the whole value.
        if (parts.length != 6) {
            PerfLog.log3(PerfLog.ERROR, this, decode("") + serializedValue);
            this.valid = false;
            return;
        }

        // The loop index picks the target field; the port, host and path parts are stored without
        // any check.
        for (int i = 0; i < parts.length; i++) {
            value = parts[i];

            if (i == 0) {
                key = value;
                if (key == null || key.equals("")) {
                    PerfLog.log3(PerfLog.ERROR, this, decode(""));
                    this.valid = false;
                    return;
                }
            } else if (i == 1) {
                port = value;
            } else if (i == 2) {
                email = value;
                // A blank email is accepted; a non-blank one must contain the decoded marker text.
                if (!email.trim().equals("") && email.indexOf(decode("")) == -1) { //$NON-NLS-1$
                    PerfLog.log3(PerfLog.ERROR, this, decode(""));
                    this.valid = false;
                    return;
                }
            } else if (i == 3) {
                host = value;
            } else if (i == 4) {
                path = value;
            } else if (i == 5) {
                try {
                    // parseBoolean gives true only for "true" in any letter case; any other text
                    // gives false.
                    enabled = Boolean.parseBoolean(value);
                } catch (Exception ex) {
                    PerfLog.log2(PerfLog.ERROR, this, decode("") + value, ex);
                    this.valid = false;
                    return;
                }
            }
        }
        this.valid = true;
    }

    public List<RankedItem> getItems() {
        return items;
    }
}
