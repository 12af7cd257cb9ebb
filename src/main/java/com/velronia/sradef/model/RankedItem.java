package com.velronia.sradef.model;

import static unnamed.StringDecoder.decode;

import com.velronia.regex.RegexMatch;
import com.velronia.regex.RegexUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A ranked item has a rank, a name and a value.
 */
public class RankedItem {
    private String name;
    private String value;
    private int rank;

    public String getValue() {
        return value;
    }

    public void setRank(final int value) {
        this.rank = value;
    }

    public void setName(final String value) {
        this.name = value;
    }

    public int getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    /**
     * Parses <code>nameAndValue</code> with regular expressions and sets the
     * <code>name</code> and the <code>value</code> of the current instance
     * when exactly one match is found.
     */
    private void parseNameAndValue(final String nameAndValue) {

        int equalSignPos = -1;
        int atSignPos = -1;

        List<RegexMatch> values = new ArrayList<>();
        RegexUtil.findAll(nameAndValue, decode(""), values); //$NON-NLS-1$
        if (values.size() == 1 && values.get(0).getGroupCount() > 1) {
            this.value = values.get(0).getGroup(1);
        }

        List<RegexMatch> names = new ArrayList<>();
        RegexUtil.findAll(nameAndValue, decode(""), names); //$NON-NLS-1$
        if (names.size() == 1 && names.get(0).getGroupCount() > 1) {
            this.name = names.get(0).getGroup(1);
        }
    }

    public RankedItem(int rank, String nameAndValue) {
        super();
        this.rank = rank;

        // Parse name and value
        parseNameAndValue(nameAndValue);
    }

    public RankedItem(String name, String value, int rank) {
        this.name = name;
        this.value = value;
        this.rank = rank;
    }

    public void setValue(final String value) {
        this.value = value;
    }

}
