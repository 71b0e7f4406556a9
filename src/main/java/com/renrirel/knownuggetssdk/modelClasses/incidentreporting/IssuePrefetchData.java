/*
 * Holds the lists of issue types and severities plus a default severity name and color, filled in
 * through setters and read back through getters. Every field starts null because none has an
 * initializer, so both list getters return null until their setters run. The lists are stored and
 * returned as the same references, so edits made to a list obtained from a getter show up in this
 * object.
 */
package com.renrirel.knownuggetssdk.modelClasses.incidentreporting;

import com.renrirel.knownuggetssdk.modelClasses.IssueSeverity;

import java.util.ArrayList;

public class IssuePrefetchData {
    private ArrayList<IssueType> issueTypeArrayList;
    private ArrayList<IssueSeverity> severityArrayList;
    private String defaultSeverity;
    private String defaultSeverityColor;

    public String getDefaultSeverity() {
        return defaultSeverity;
    }

    public String getDefaultSeverityColor() {
        return defaultSeverityColor;
    }

    public ArrayList<IssueType> getIssueTypeArrayList() {
        return issueTypeArrayList;
    }

    public ArrayList<IssueSeverity> getSeverityArrayList() {
        return severityArrayList;
    }

    public void setDefaultSeverity(String defaultSeverity) {
        this.defaultSeverity = defaultSeverity;
    }

    public void setDefaultSeverityColor(String defaultSeverityColor) {
        this.defaultSeverityColor = defaultSeverityColor;
    }

    public void setIssueTypeArrayList(ArrayList<IssueType> issueTypeArrayList) {
        this.issueTypeArrayList = issueTypeArrayList;
    }

    public void setSeverityArrayList(ArrayList<IssueSeverity> severityArrayList) {
        this.severityArrayList = severityArrayList;
    }
}
