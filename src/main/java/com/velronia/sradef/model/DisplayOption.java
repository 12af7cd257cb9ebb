package com.velronia.sradef.model;

/**
 * A display option: a visibility flag and a caption.
 */
public class DisplayOption {
    protected boolean visible;
    protected String caption;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean value) {
        this.visible = value;
    }

    public void setCaption(final String value) {
        this.caption = value;
    }

    public String getCaption() {
        return caption;
    }
}
