/*
 * Builds an ETag from a file's modification time and size, e.g. "1000_2048".
 */
package com.zq.webdav.web;

import java.io.File;

public class CalcETag
{
	public static String getEtag(File file)
	{
		long lLastModifiedTime = file.lastModified();
		long lFileSize = file.length();
		return Long.toString(lLastModifiedTime) + "_" + Long.toString(lFileSize);
	}
}
