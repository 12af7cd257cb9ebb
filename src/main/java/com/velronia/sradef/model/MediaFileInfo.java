/*
 * Describes a file on disk and lazily measures its image width, height and byte size. The three
 * values start at UNKNOWN, and the first getter that finds its value UNKNOWN calls probeFile,
 * which fills all three at once so later calls reuse them; setters can preset values and skip
 * probing. Negative sentinels record why a value is absent, the text getters turn them into
 * decoded messages, and getScaledResolution shrinks the dimensions to fit a pixel budget.
 */
package com.velronia.sradef.model;

import static unnamed.StringDecoder.decode;

import com.velronia.util.FileUtils2;
import com.velronia.common.util.ImageProbe;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MediaFileInfo {

    private int width = UNKNOWN;
    private int height = UNKNOWN;
    private long sizeBytes = UNKNOWN;
    private String path;
    private String displayName;
    private String note;

    /**
     * All sentinels are negative, so they never collide with real sizes; getScaledResolution
     * relies on this by accepting only w > 0 and h > 0.
     */
    public static final int ERROR = -1;
    public static final int UNKNOWN = -2;
    public static final int MISSING = -3;
    public static final int UNSUPPORTED = -4;

    /**
     * Checks run in order: a missing file sets MISSING, an unmatched extension sets UNSUPPORTED,
     * and only then is the content read by ImageProbe.
     */
    private void probeFile() {
        File f = new File(path);
        if (!f.exists()) {
            width = height = MISSING;
            sizeBytes = MISSING;
            return;
        }

        // The name is lowercased, then compared against five decoded suffixes. Any other name gets
        // UNSUPPORTED dimensions but keeps its real byte length.
        if (!f .getName() .toLowerCase() .endsWith(decode(""))  //$NON-NLS-1$
                && !f .getName() .toLowerCase() .endsWith(decode(""))  //$NON-NLS-1$
                && !f .getName() .toLowerCase() .endsWith(decode("")) //$NON-NLS-1$
                && !f .getName() .toLowerCase() .endsWith(decode("")) //$NON-NLS-1$
                && !f .getName() .toLowerCase() .endsWith(decode(""))) { //$NON-NLS-1$
            width = height = UNSUPPORTED;
            sizeBytes = f.length();
            return;
        }

        ImageProbe prober = new ImageProbe();
        try {
            FileInputStream fis = new FileInputStream(f);
            prober.load(fis);
            // If the probe reports invalid data, all three values stay UNKNOWN, so the next getter
            // call probes the file again.
            if (prober.isValid()) {
                width = prober.getWidth();
                height = prober.getHeight();
                sizeBytes = f.length();
            }
            fis.close();

        } catch (FileNotFoundException ex) {
            PerfLog.log3(PerfLog.WARN, this, decode("") + path + decode("") //$NON-NLS-1$  //$NON-NLS-2$
                    + ex.getMessage());
            // The chained assignment sets sizeBytes to ERROR (-1), then casts it to int for width
            // and height, so all three become -1.
            width = height = (int) (sizeBytes = ERROR);
        } catch (Exception ex) {
            PerfLog.log3(PerfLog.ERROR, this, decode("") + path + decode("") //$NON-NLS-1$  //$NON-NLS-2$
                    + ex.getMessage());
            width = height = (int) (sizeBytes = ERROR);
        }
    }

    public int getHeight() {
        if (height == UNKNOWN) {
            probeFile();
        }
        return height;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public int getWidth() {
        if (width == UNKNOWN) {
            probeFile();
        }
        return width;
    }

    public void setNote(final String value) {
        this.note = value;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public long getSizeBytes() {
        if (sizeBytes == MediaFileInfo.UNKNOWN) {
            probeFile();
        }
        return sizeBytes;
    }

    public void setPath(final String value) {
        this.path = value;
    }

    public void setSizeBytes(final long value) {
        this.sizeBytes = value;
    }

    public String getPath() {
        return path;
    }

    public String getNote() {
        return note;
    }

    public MediaFileInfo(String _path) {
        super();
        this.path = _path;
        sizeBytes = UNKNOWN;
        width = UNKNOWN;
        height = UNKNOWN;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public String getFileName() {
        File f = new File(path);
        return f.getName();
    }

    /**
     * Only size triggers a probe here. UNKNOWN can still remain after an invalid probe, and it
     * shares a message with MISSING and UNSUPPORTED.
     */
    public String getSizeText() {
        if (sizeBytes == UNKNOWN) {
            probeFile();
        }

        if (sizeBytes == UNSUPPORTED || sizeBytes == MISSING || sizeBytes == UNKNOWN) {
            return decode(""); //$NON-NLS-1$
        } else if (sizeBytes == ERROR) {
            return decode(""); //$NON-NLS-1$
        }
        return FileUtils2.formatBytes(sizeBytes);
    }

    /**
     * Each side is divided by k = area / budget, so the area shrinks by k squared. For example,
     * 4000x3000 (12,000,000 pixels) with a budget of 3,000,000 gives k = 4 and 1000x750. A
     * non-positive budget, or an area below the budget, keeps the original size.
     */
    public String getScaledResolution(final int sizeToRespectInRatio) {
        int w = getWidth();
        int h = getHeight();

        if (w > 0 && h > 0) {
            String origResolution = decode("") + w + decode("") + h + decode(""); //$NON-NLS-1$
            if (sizeToRespectInRatio > 0) {
                int currentSize = w * h;
                if (currentSize < sizeToRespectInRatio) {
                    return origResolution;
                } else {
                    double k = (double) currentSize / sizeToRespectInRatio;
                    w = (int) (w / k);
                    h = (int) (h / k);
                    return decode("") + w + decode("") + h + decode(""); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else {
                return origResolution;
            }
        } else {
            // Any sentinel or zero dimension yields empty text.
            return ""; //$NON-NLS-1$
        }
    }

    public String getWidthText() {
        // getWidth() runs first so a probe can happen; the later checks read the field it has just
        // filled.
        if (getWidth() == UNSUPPORTED || width == MISSING || width == UNKNOWN) {
            return decode(""); //$NON-NLS-1$
        } else if (width == ERROR) {
            return decode(""); //$NON-NLS-1$
        }
        return width + decode(""); //$NON-NLS-1$
    }

    public String getHeightText() {
        if (getHeight() == UNSUPPORTED || height == MISSING || height == UNKNOWN) {
            return decode(""); //$NON-NLS-1$
        } else if (height == ERROR) {
            return decode(""); //$NON-NLS-1$
        }
        return height + decode(""); //$NON-NLS-1$
    }

}
