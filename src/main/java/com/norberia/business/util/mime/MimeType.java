/*
 * A singleton that reads a classpath properties resource once, in its private constructor, into a
 * static table. Lookups append ".mime" or ".icon" to the given extension and fall back to a
 * generic binary type or a default icon name when that key is absent.
 */
package com.norberia.business.util.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MimeType
{
    private static MimeType ourInstance = new MimeType();
    private static Properties mime;

    private static final Log log = LogFactory.getLog("PhotoUtils.java");

    public static MimeType getInstance()
    {
        if (log.isDebugEnabled())
        {
            log.debug("Returning MimeType Instance...");
        }
        return ourInstance;
    }

    public String getMimeType(String extension)
    {
        // For example, "pdf" is looked up as "pdf.mime"; a missing key yields the generic type.
        if (!mime.containsKey(extension + ".mime"))
        {
            return "application/octet-stream";
        }
        else
        {
            return mime.getProperty(extension + ".mime");
        }
    }

    public String getIcon(String extension)
    {
        if (!mime.containsKey(extension + ".icon"))
        {
            return "unknown.gif";
        }
        else
        {
            return mime.getProperty(extension + ".icon");
        }
    }

    private MimeType()
    {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Try-with-resources closes the stream after loading.
        try (InputStream is = cl.getResourceAsStream("mimetypes.properties"))
        {
            mime = new Properties();
            mime.load(is);
        }
        catch (IOException e)
        {
            log.error("Error Loading MIME Types", e);
        }
    }
}
