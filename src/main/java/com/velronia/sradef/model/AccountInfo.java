/*
 * Plain mutable holder for an account's category, title, label, location and active flag. Each
 * field starts null or false and changes only through its setter, without validation or derived
 * values.
 */
package com.velronia.sradef.model;

public class AccountInfo {

    private String category;
    private String title;
    private String label;
    private boolean active;
    private String location;

    public void setCategory(final String value) {
        this.category = value;
    }

    public void setLabel(final String value) {
        this.label = value;
    }

    public void setActive(final boolean value) {
        this.active = value;
    }

    public boolean isActive() {
        return active;
    }

    public String getLabel() {
        return label;
    }

    public String getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public void setLocation(final String value) {
        this.location = value;
    }

    public String getCategory() {
        return category;
    }

    public void setTitle(final String value) {
        this.title = value;
    }
}
