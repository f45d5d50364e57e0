package com.zq.webdav.core;

/**
 * Describes a plugin: the MIME types it handles, the index file names for each type, and how to
 * get its instance.
 */
public interface WebServerPluginInfo
{

    /**
     * Returns a list of MIME types the plugin might serve.
     *
     * @return Supported MIME types
     */
    String[] getMimeTypes();

    /**
     * Returns a list of index files for the given MIME type.
     *
     * @param mime The MIME type
     * @return List of index filenames
     */
    String[] getIndexFilesForMimeType(String mime);

    /**
     * Get an instance of the plugin class.
     *
     * @param mimeType MIME type
     */
    WebServerPlugin getWebServerPlugin(String mimeType);
}
