/*
 * Synapse mediator that does nothing and lets every message continue by returning true.
 */
package com.bralevan.wso2.dkc.adcolleague;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class ColleagueUpdatesMediator extends AbstractMediator { 

	 public boolean mediate(MessageContext context) {
		return true;
	 }
}
