package com.zq.webdav.core;

import java.io.File;
import java.util.Map;

/**
 * A plugin for serving files of particular types. The server can ask it whether it handles a URI
 * before passing it the file.
 */
public interface WebServerPlugin
{

    /**
     * Serves the specified file if certain conditions are met.
     *
     * @param uri            Request URI
     * @param headers        Headers of the HTTP request
     * @param pathToFile     The file to serve
     * @param mimeTypeForFile The MIME type of the file
     * @return A response, or null to let the web server serve the file itself
     */
    WebServerCore.Response serveFile(String uri, Map<String, String> headers, File pathToFile, String mimeTypeForFile);
    
    /**
     * Returns true if this plugin can serve the given URI.
     *
     * @param uri           Request URI
     */
    boolean canServeUri(String uri);

    /**
     * Initialize the plugin with the given parameters.
     */
    void initialize(Map<String, String> parameters);
}
