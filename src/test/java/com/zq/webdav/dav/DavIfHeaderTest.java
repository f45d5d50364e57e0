package com.zq.webdav.dav;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DavIfHeaderTest {
	private static final String TOKEN = "opaquelocktoken:e71d4fae-5dec-22d6-fea5-00a0c91e6be4";

	@Test
	public void tokenMatchesInUntaggedAndTaggedLists() {
		// the callers pass an empty url and etag: the resource tag and the entity tag do not stop a match
		assertTrue(new DavIfHeader("(<" + TOKEN + ">)").matches("", TOKEN, ""));
		assertTrue(new DavIfHeader("<http://127.0.0.1:8080/a/b.txt> (<" + TOKEN + "> [\"etag-1\"])").matches("", TOKEN, ""));
		// any one list holding is enough
		assertTrue(new DavIfHeader("(<opaquelocktoken:other>) (<" + TOKEN + ">)").matches("", TOKEN, ""));
		// with a url, only lists tagged for it count
		assertFalse(new DavIfHeader("<http://127.0.0.1/other> (<" + TOKEN + ">)").matches("http://127.0.0.1/a", TOKEN, ""));
		assertTrue(new DavIfHeader("<http://127.0.0.1/a> (<" + TOKEN + ">)").matches("http://127.0.0.1/a", TOKEN, ""));
	}

	@Test
	public void wrongTokenAndNotRules() {
		assertFalse(new DavIfHeader("(<opaquelocktoken:other>)").matches("", TOKEN, ""));
		// every condition of a list must hold
		assertFalse(new DavIfHeader("(<" + TOKEN + "> <opaquelocktoken:other>)").matches("", TOKEN, ""));
		assertFalse(new DavIfHeader("(Not <" + TOKEN + ">)").matches("", TOKEN, ""));
		assertTrue(new DavIfHeader("(<" + TOKEN + "> Not <DAV:no-lock>)").matches("", TOKEN, ""));
		// a true list that does not name the token does not submit it
		assertFalse(new DavIfHeader("(Not <DAV:no-lock>)").matches("", TOKEN, ""));
		// entity tags are checked when one is given
		assertFalse(new DavIfHeader("(<" + TOKEN + "> [\"etag-1\"])").matches("", TOKEN, "\"etag-2\""));
	}
}
