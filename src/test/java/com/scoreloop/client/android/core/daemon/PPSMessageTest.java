/*
 * Parses PPS text into a PPSMessage and serializes it back: a leading '+' marks CREATED, and
 * serialize keeps the object line and ends every line with a newline.
 */
package com.scoreloop.client.android.core.daemon;

import static org.junit.Assert.assertEquals;

import com.scoreloop.client.android.core.daemon.pps.PPSChangeType;
import com.scoreloop.client.android.core.daemon.pps.PPSMessage;

import org.junit.Test;

public class PPSMessageTest {

	@Test
	public void aParsedMessageKeepsItsObjectName() throws Exception {
		final PPSMessage created = PPSMessage.parse("+@control\nmsg::activate");
		assertEquals(PPSChangeType.CREATED, created.getChangeType());
		assertEquals("+@control\nmsg::activate\n", created.serialize());
		assertEquals("@control\n", PPSMessage.parse("@control").serialize());
	}
}
