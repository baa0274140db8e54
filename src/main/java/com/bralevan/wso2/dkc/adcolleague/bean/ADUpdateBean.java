/*
 * Carries one pending directory change: the distinguished name of an entry and the modification
 * items that process built for it, which update passes straight to modifyAttributes. toString logs
 * each item at debug level as a side effect and reports only how many there are.
 */
package com.bralevan.wso2.dkc.adcolleague.bean;

import java.text.MessageFormat;

import javax.naming.directory.ModificationItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ADUpdateBean {

	private String distinguishedName;
	private ModificationItem[] modItems;
	private static final Log logger = LogFactory.getLog(ADUpdateBean.class);
	
	
	public String toString()
	{
		for (ModificationItem mod : modItems)
		{
			logger.debug(mod);
		}
		return MessageFormat.format("ADUpdateBean [Distinguished Name={0}, Attributes To Update Count={1}]",distinguishedName, modItems.length);
	}
	
	public String getDistinguishedName() {
		return distinguishedName;
	}

	public void setDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public ModificationItem[] getModItems() {
		return modItems;
	}

	public void setModItems(ModificationItem[] modItems) {
		this.modItems = modItems;
	}
	
	
}
