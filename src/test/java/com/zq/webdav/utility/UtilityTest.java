/*
 * Checks helpers of Utility, FilePatternMatch and WifiUtility on small inputs: CSV and name/value
 * splitting with quote stripping, byte search, a string written to and read back from a data
 * stream, wildcard path matching in a temporary folder, and the Wi-Fi address lookup through a
 * shadowed Wi-Fi manager.
 */
package com.zq.webdav.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void csvFieldsPairsAndQuotesAreReadWhole() {
		// Quoted and unquoted fields come back in order, without their quotes.
		assertEquals(Arrays.asList("owner", "admin", "token", "10", "20"), Utility.CsvSplitter("\"owner\",\"admin\",token,10,20", 0));
		// The backslash in C:\temp survives splitting into name/value pairs.
		assertEquals("C:\\temp", Utility.CsvValuePairSplitter("dir=C:\\temp,user=admin", 0).get("dir"));
		// A lone quote strips to the empty string.
		assertEquals("", Utility.stripeQuotes("\""));
	}

	@Test
	public void bytesAreFoundAndLoadedWhole() throws Exception {
		// "ab" is found at index 1 within bytes 0 to 3 of "xab".
		assertEquals(1, Utility.memmemJ("xab".getBytes("UTF-8"), 0, 3, "ab".getBytes("UTF-8")));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Utility.saveString(new DataOutputStream(bytes), "owner");
		byte[] saved = bytes.toByteArray();
		// the stream hands the bytes over in two parts, as a file or socket may
		DataInputStream in = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(saved, 0, 6),
				new ByteArrayInputStream(saved, 6, saved.length - 6)));
		// loadString must return the whole string even though the first read yields only the first
		// 6 bytes.
		assertEquals("owner", Utility.loadString(in));
	}

	@Test
	public void aPatternGoesThroughFoldersToFiles() throws Exception {
		File root = m_folder.getRoot();
		new File(root, "a1").mkdir();
		new File(root, "a1/b.txt").createNewFile();
		// a* matches folder a1 and *.txt matches b.txt, giving exactly one full path.
		assertEquals(Arrays.asList(root.getPath() + "/a1/b.txt"), FilePatternMatch.FindMatched(root.getPath() + "/a*/*.txt", false));
	}

	@Test
	public void theWifiAddressIsFoundWhenTheMacIsHidden() throws Exception {
		// this machine's network address stands for the phone's Wi-Fi one
		String strIP = WifiUtility.getLocalIpAddress(WifiUtility.IPVER.IP_V4).get(0);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The MAC address is set to a fixed value, so the lookup has to go by the address set on
		// the WifiInfo.
		shadowOf(info).setMacAddress("02:00:00:00:00:00");
		shadowOf(info).setInetAddress(InetAddress.getByName(strIP));
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals(strIP, WifiUtility.GetWifiIpAddress(WifiUtility.IPVER.IP_V4, app));
	}
}
