/*
 * Runs as a Synapse mediator that pushes a batch of colleague records into an LDAP directory.
 * mediate builds one ActiveDirectoryUtil from message-context properties and connects it. For each
 * record it asks process for the attribute changes and sends any non-null result to update. The
 * util collects unknown countries and location IDs over the whole batch. After the loop these
 * become notification texts written back as the missingCountries and failedLocationIDs properties.
 * The mediator returns false only when the connection could not be set up, and then it leaves
 * those properties unset.
 */
package com.bralevan.wso2.dkc.adcolleague;

import com.bralevan.wso2.dkc.adcolleague.bean.ADUpdateBean;
import com.bralevan.wso2.dkc.adcolleague.bean.ActiveDirectoryUtil;
import com.bralevan.wso2.dkc.adcolleague.bean.CountryCodeBean;
import com.bralevan.wso2.dkc.adcolleague.bean.LocationBean;
import com.bralevan.wso2.dkc.adcolleague.bean.TranslationBean;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.directory.SearchControls;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

@SuppressWarnings("unchecked")
public class ColleagueUpdatesMain extends AbstractMediator {	

	@SuppressWarnings("rawtypes")
	public boolean mediate(MessageContext context) {
		
		// A new util per message, so the failure sets and the employee-to-DN cache start empty for
		// each batch.
		ActiveDirectoryUtil activeDirectoryUtil = new ActiveDirectoryUtil();
		
		// Must run before initialize, which reads the connection settings and the search controls
		// copied in here.
		mountActiveDirectoryUtil(context, activeDirectoryUtil);
		// Each map is one input record keyed by attribute name; process reads samAccountName, co
		// and each configured return attribute from it.
		List<HashMap<String,String>> listOfRecords = (List)context.getProperty("listOfRecords");

		boolean isConnectionOk = false;
		try {
			// Catching Throwable keeps any exception from initialize inside the mediator, such as
			// an unset search control; the flag then stays false.
			isConnectionOk = activeDirectoryUtil.initialize();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		String missingCountries = StringUtils.EMPTY;
		String failedLocationIDs = StringUtils.EMPTY; 

		if(isConnectionOk) {
			for (int i = 0; i < listOfRecords.size(); i++) {
				ADUpdateBean updateBean = activeDirectoryUtil.process(listOfRecords.get(i),context);
				if(updateBean != null) {
					// The boolean from update is not checked, so a record that fails twice is
					// skipped and the loop goes on.
					activeDirectoryUtil.update(updateBean);
				}
			}
			// Set.toString gives bracketed text such as [X, Y]; the brackets are stripped in
			// transformToTextToSetContext.
			missingCountries = activeDirectoryUtil.getMissingCountries().isEmpty() ? StringUtils.EMPTY : activeDirectoryUtil.getMissingCountries().toString();
			failedLocationIDs = activeDirectoryUtil.getFailedLocationIDs().isEmpty() ? StringUtils.EMPTY : activeDirectoryUtil.getFailedLocationIDs().toString();
			
			transformToTextToSetContext(context, missingCountries, failedLocationIDs);

			return true;
		}else {
			return false;
		}
	}

	/**
	 * Writes both properties on every connected run, either as an empty string or as a message
	 * prefixed with the host, so later steps can test for emptiness.
	 */
	private void transformToTextToSetContext(MessageContext context, String missingCountries, String failedLocationIDs) {
		
		if(!StringUtils.isEmpty(failedLocationIDs)) {
			// The brackets are removed after the prefix is added, so [L1, L2] ends up as the
			// header text followed by L1, L2; a bracket in the host text would be removed too.
			context.setProperty("failedLocationIDs", mountBodyMessageToSendMail(failedLocationIDs).replace("[", "").replace("]", ""));
		}else {
			context.setProperty("failedLocationIDs", failedLocationIDs);
		}

		if(!StringUtils.isEmpty(missingCountries)) {
			context.setProperty("missingCountries", mountBodyMessageToSendMail(missingCountries).replace("[", "").replace("]", ""));
		}else {
			context.setProperty("missingCountries", missingCountries);
		}
	}
	
	private String mountBodyMessageToSendMail(String setNotifications) {
		
		return MessageFormat.format("CFactor To AD Colleague Updates ran on server : {0}, {1} ", 
				getSystemName(), setNotifications);
	}

	/**
	 * InetAddress.toString yields hostname/address; the fallback text keeps that two-part shape.
	 */
	private static String getSystemName() {
		
		try {
			return InetAddress.getLocalHost().toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			return "NoName/NoIP"; 
		}
	}
	
	/**
	 * Every property read here must be present, since toString on a missing one throws
	 * NullPointerException before any connection is tried; comma lists are split without trimming,
	 * so "a, b" yields " b".
	 */
	private void mountActiveDirectoryUtil(MessageContext context, ActiveDirectoryUtil activeDirectoryUtil) {
		
		activeDirectoryUtil.setContextFactory(context.getProperty("ldap.factory").toString());
		activeDirectoryUtil.setUrl(context.getProperty("ldap.url").toString());
		activeDirectoryUtil.setUsername(context.getProperty("ldap.username").toString());
		activeDirectoryUtil.setPassword(context.getProperty("ldap.password").toString());
		activeDirectoryUtil.setFilter(context.getProperty("ldap.search.filter").toString());
		activeDirectoryUtil.setBase(context.getProperty("ldap.search.base").toString());
		activeDirectoryUtil.setAltUrl(context.getProperty("ldap.alt.url").toString());
		SearchControls searchCtls = new SearchControls();
		// The value must be one of the SearchControls scope constants: 0 object, 1 one level, 2
		// subtree.
		searchCtls.setSearchScope(Integer.parseInt(context.getProperty("ldap.search.scope").toString()));
		activeDirectoryUtil.setSearchCtls(searchCtls);

		String returnAttributes = context.getProperty("return.attributes").toString();
		activeDirectoryUtil.setReturnAttributes(returnAttributes.split(","));

		String countryAttributes = context.getProperty("country.attributes").toString();
		activeDirectoryUtil.setCountryAttributes(countryAttributes.split(","));

		String locationAttributes = context.getProperty("location.attributes").toString();
		activeDirectoryUtil.setLocationAttributes(locationAttributes.split(","));

		String doNotUpdateAttributes = context.getProperty("do.not.update.attributes").toString();
		activeDirectoryUtil.setDoNotUpdateAttributes(doNotUpdateAttributes.split(","));

		// Unchecked casts: these must have been stored with exactly these types, and map keys must
		// be lower case because process lowercases before each lookup.
		activeDirectoryUtil.setCountryCodeMap((HashMap<String, CountryCodeBean>) context.getProperty("countryMap"));
		activeDirectoryUtil.setLocationMap((HashMap<String, LocationBean>) context.getProperty("locationMap"));
		activeDirectoryUtil.setTranslationList((ArrayList<TranslationBean>) context.getProperty("listOfTranslation"));
	}
}
