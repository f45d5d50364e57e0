/*
 * Sends one dynamic-DNS update as an HTTPS GET to the /nic/update path of the host held in the
 * static fields, then logs the status line and the response body. DynUpdate builds the URL from
 * those fields and the given host name and IP, and convertStreamToString reads the body into text.
 * Nothing is returned, and failures are only logged.
 */
package com.zq.dns;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DynDNS {
	static public String DynHost = "test.dyndns.org";
	static public int DynPort = 443;
	static public String strUser = "test";
	static public String strPassword = "test";
	
	public static void DynUpdate(String strHost, String strIP) {
		HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet("https://" + strUser +":" + strPassword + "@" + DynHost + ":" + DynPort + "/nic/update?hostname=" + strHost + "&myip=" + strIP);

        try {
            HttpResponse response = httpclient.execute(httpGet);
            Log.d("BestDAV", "DynDNS response:"+response.getStatusLine().toString());
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream instream = entity.getContent();
                String stringResult = convertStreamToString(instream);
                Log.d("BestDAV", "DynDNS result:"+stringResult);

                instream.close();
            }
        } catch (Exception e) {
            Log.d("BestDAV", "DynDNS Exception:" + e.getMessage());
        } finally {
            // Shutting down the connection manager in finally frees the client whether the request
            // succeeded or threw.
            httpclient.getConnectionManager().shutdown();
        }
	}
	
   private static String convertStreamToString(InputStream instream) {
        // Wrap the stream in a line reader
        InputStreamReader inputreader = new InputStreamReader(instream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line = "";
        StringBuilder returnString = new StringBuilder();
        
        try {
            // Each line gets a trailing newline, so a non-empty body always ends in one. A read
            // error keeps the text read so far.
            while ((line = buffreader.readLine()) != null) {
                returnString.append(line + "\n");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                instream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return returnString.toString();
    }
}
