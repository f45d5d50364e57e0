/*
 * Expands a path pattern containing "?" and "*" into matching filesystem paths, and tests whether
 * a path lies under a segment pattern. FindMatched seeds a list that DoFindMatched fills
 * recursively. Each call handles the first wildcard segment at or after a start index, lists the
 * parent directory for names matching it, and recurses on each match with the rest of the pattern
 * appended. IsChild compares slash-separated segments one by one and reports how many pattern
 * segments matched.
 */
package com.zq.webdav.utility;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class FilePatternMatch 
{
	
	/**
	 * Every returned path that went through a wildcard names an existing entry; a path with no
	 * wildcard at all is returned as given, existing or not. Levels before the last match readable
	 * directories; the last level matches them too when dirsOnly is set, and files otherwise.
	 */
	public static ArrayList<String> FindMatched(String path_pattern, boolean dirsOnly)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		DoFindMatched(result, dirsOnly, path_pattern, 0);
		
		return result;
		
	}
	
	/**
	 * Appends to result. indexToFind is where the wildcard search starts, so segments already
	 * replaced by real names are never rescanned, even if a name holds "?" or "*".
	 */
	private static void DoFindMatched(ArrayList<String> result, 
			boolean dirsOnly, 
			String remaining_path,
			int indexToFind)
	{
		
		int iQuestion = remaining_path.indexOf('?', indexToFind);
		int iStar = remaining_path.indexOf('*', indexToFind);
		
		if(iQuestion == -1 && iStar == -1)
		{
			// There is no pattern in this remaining path;
			// just add it to result list	
			result.add(remaining_path);
			return;
		}
		
		// Takes the earlier of the two wildcard positions, ignoring whichever one is -1.
		int posWildcard = iQuestion != -1 && iStar != -1 ?
				(iQuestion < iStar ? iQuestion : iStar) :
					(iQuestion != -1 ? iQuestion : iStar);
		
		int posPrevSlash = remaining_path.lastIndexOf(File.separator, posWildcard);
		int posNextSlash = remaining_path.indexOf(File.separator, posWildcard);
		
		if(posPrevSlash == -1)
			posPrevSlash = 0;
		
		String this_dir_pattern;
		boolean dirsOnlyEx = dirsOnly;
		
		if(posNextSlash != -1)
		{
			this_dir_pattern = remaining_path.substring(posPrevSlash + 1, posNextSlash);
			dirsOnlyEx = true;	// Not the last level
		}
		else
		{
			this_dir_pattern = remaining_path.substring(posPrevSlash + 1);
		}
		
		// Turns the segment into a regex for String.matches, which must cover the whole name: "?"
		// becomes ".?" and "*" becomes ".*?". For "*sd*" the regex is ".*?sd.*?", which accepts
		// "sdcard0" and "extsd".
		final String regex = this_dir_pattern.replace("?", ".?").replace("*", ".*?");
		
		// Directory part including its trailing separator, used both to list entries and as the
		// prefix of every result built below.
		String path = remaining_path.substring(0, posPrevSlash + 1);
		
		final boolean findDirs = dirsOnlyEx;
		
		File path_file = new File(path);
		
		String[] list = path_file.list(new FilenameFilter()
		{

			@Override
			public boolean accept(File dir, String filename) 
			{
				if(filename.matches(regex))
				{
					File this_file = new File(dir, filename);
					
					if(findDirs)
					{
						return this_file.isDirectory() && this_file.canRead();
					}
					else
					{
						return this_file.isFile();
					}
				}
				
				return false;
			}
			
		});
		
		// The directory does not exist or cannot be listed
		if(list == null)
			return;
		
		List<String> listMatched = Arrays.asList(list);
		
		int cntMatched = listMatched.size();
		
		if(posNextSlash == -1)
		{
			for(int i=0; i<cntMatched ; i++)
			{
				result.add(path + listMatched.get(i));
			}
			
			return;
		}
		
		String nexting_path = remaining_path.substring(posNextSlash);
		
		for(int i=0; i<cntMatched ; i++)
		{
			String next_path = path + listMatched.get(i);
			
			next_path += nexting_path;
			
			DoFindMatched(result, dirsOnly, next_path, path.length() + listMatched.get(i).length());
		}
	}
	
	public static void Test_FindMatched()
	{
		ArrayList<String> result = FilePatternMatch.FindMatched("/storag*/*sd*/dicm", true);
		
		int cnt = result.size();
		for(int i=0; i<cnt ; i++)
		{
			Log.d("BestDAV", "Matched Path=" + result.get(i) + "\n");
		}
		
	}
	
	public static int IsChild(String dir_pattern, String path, String user)
	{
		ArrayList<String> parts_pattern = new ArrayList<String>();
		ArrayList<String> parts_path = new ArrayList<String>();
		
		if(dir_pattern.endsWith("/") == false)
			dir_pattern += "/";
		
		StringTokenizer st1 = new StringTokenizer(dir_pattern, "/");
		while(st1.hasMoreTokens())
		{
			parts_pattern.add(st1.nextToken());
		}
		
		StringTokenizer st2 = new StringTokenizer(path, "/");
		while(st2.hasMoreTokens())
		{
			parts_path.add(st2.nextToken());
		}
		
		final int cnt_pattern = parts_pattern.size();
		if(parts_path.size() < cnt_pattern)
			return -1;
		
		for(int i=0; i<cnt_pattern ; i++)
		{
			String pattern = parts_pattern.get(i);
			String actual = parts_path.get(i);
			
			// Wildcard segments go to WildcardMatcher; the "%user%" placeholder is honored only in
			// a segment without wildcards.
			if(pattern.contains("?") || pattern.contains("*"))
			{
				if(WildcardMatcher.match(actual, pattern) == false)
					return -1;
			}
			else
			{
				if(pattern.equals("%user%"))
					pattern = user;
				
				if(pattern.equals(actual) == false)
					return -1;
			}
		}
		
		return cnt_pattern;
	}
}
