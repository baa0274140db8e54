/*
 * Checks that ColleagueUpdatesMediator returns true and leaves the context as it found it: the one
 * property set beforehand keeps its value and the envelope is the same object.
 */
package com.bralevan.wso2.dkc.adcolleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.junit.Test;

public class ColleagueUpdatesMediatorTest {

	@Test
	public void letsTheMessageThroughUnchanged() throws Exception {
		MessageContext context = new Axis2MessageContext(new org.apache.axis2.context.MessageContext(), new SynapseConfiguration(), null);
		context.setProperty("listOfRecords", "records");
		SOAPEnvelope envelope = context.getEnvelope();

		assertTrue(new ColleagueUpdatesMediator().mediate(context));

		// Exactly one key means the mediator added no property of its own.
		assertEquals(1, context.getPropertyKeySet().size());
		assertEquals("records", context.getProperty("listOfRecords"));
		assertSame(envelope, context.getEnvelope());
	}
}
