/*
 * Gathers profile records from every registered ProfileLister into one list. Listers are asked in
 * the order they were added, and each gets the same request and format.
 */
package com.velronia.sradef.build;

import com.velronia.sradef.api.ProfileLister;
import com.velronia.sradef.api.ProfileRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ReportDataSource {

    private static ReportDataSource instance = null;

    /**
     * Listers added through addLister stay for the life of the shared instance, since nothing
     * removes them.
     */
    private List<ProfileLister> listers = new ArrayList<ProfileLister>();

    public static ReportDataSource getInstance() {
        if (instance == null) {
            instance = new ReportDataSource();
        }
        return instance;
    }

    private ReportDataSource() {

    }

    public void addLister(ProfileLister lister) {
        this.listers.add(lister);
    }

    public List<ProfileRecord> listProfiles(HttpServletRequest request, String format) {
        List<ProfileRecord> list = new ArrayList<ProfileRecord>();

        Iterator<ProfileLister> iterator;
        for (iterator = this.listers.iterator(); iterator.hasNext(); ) {
            ProfileLister lister = iterator.next();

            // Records are appended lister by lister, and duplicates across listers are kept.
            list.addAll(lister.listProfiles(request, format));
        }

        return list;

    }
}
