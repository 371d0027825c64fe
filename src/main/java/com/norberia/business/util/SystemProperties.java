/*
 * Holds configuration values in static fields, so the whole process reads and writes one shared
 * copy with no instance needed. Each getter returns null, or false for mailing, until its setter
 * has run.
 */
package com.norberia.business.util;

/**
 * A BEAN to hold the system's configuration options.
 *
 */
public class SystemProperties {
    public static String jndiName;
    public static String dbType;
    public static String smtpServer;
    public static String smtpServerPort;
    /**
     * Defaults to false, so mailing stays off until setMailingEnabled(true) is called.
     */
    public static boolean isMailingEnabled;

    public static String getJndiName() {
        return jndiName;
    }
    public static void setJndiName(String jndiName) {
        SystemProperties.jndiName = jndiName;
    }
    public static void setSmtpServer(String smtpServer) {
        SystemProperties.smtpServer = smtpServer;
    }
    public static String getSmtpServerPort() {
        return smtpServerPort;
    }
    public static void setSmtpServerPort(String smtpServerPort) {
        SystemProperties.smtpServerPort = smtpServerPort;
    }
    /**
     * Java allows this method to share its name with the field because fields and methods have
     * separate namespaces.
     */
    public static boolean isMailingEnabled() {
        return isMailingEnabled;
    }
    public static void setMailingEnabled(boolean mailingEnabled) {
        isMailingEnabled = mailingEnabled;
    }
    public static String getDbType() {
        return dbType;
    }
    public static void setDbType(String dbType) {
        SystemProperties.dbType = dbType;
    }
}
