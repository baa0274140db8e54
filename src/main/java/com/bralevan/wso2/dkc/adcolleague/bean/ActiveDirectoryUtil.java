/*
 * Holds an LDAP connection and turns one input record into the attribute changes that align the
 * matching directory entry with it. The caller sets the fields, calls initialize, then for each
 * record calls process and passes any result to update. process searches by account name, skips
 * disabled accounts, and compares configured attributes with the record and with location and
 * country lookups. search and update retry once after reconnecting. Across records the instance
 * keeps an account-to-DN cache for resolving managers, plus sets of country names and location IDs
 * that had no lookup entry.
 */
package com.bralevan.wso2.dkc.adcolleague.bean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;

public class ActiveDirectoryUtil {
	
	private static final Log logger = LogFactory.getLog(ActiveDirectoryUtil.class);	
	private String contextFactory;
	private String url;
	private String username;
	private String password;
	private String altUrl;
	private String filter;
	private String base;
	
	/**
	 * Reused across reconnects; initialize overwrites its four keys on each call.
	 */
	private Properties properties = new Properties();
	/**
	 * Keys must be lower case, since process looks up locationId.toLowerCase(); the same holds for
	 * countryCodeMap with the country name.
	 */
	private HashMap<String,LocationBean> locationMap;
	private HashMap<String,CountryCodeBean> countryCodeMap;
	private ArrayList<TranslationBean> translationList;
	/**
	 * Both sets grow over the whole batch and are not cleared here; being sets, a value failing on
	 * many records is reported once.
	 */
	private Set<String> failedLocationIDs = new HashSet<String>();
	private Set<String> missingCountries = new HashSet<String>();
	
	private DirContext dirContext;
	/**
	 * Shared by every search; initialize sets its returning attributes, so it must be assigned
	 * first.
	 */
	private SearchControls searchCtls; 
	private String[] returnAttributes;
	/**
	 * Attributes in the country, location and do-not-update lists are skipped in process's main
	 * loop, so record values never write them directly.
	 */
	private String[] countryAttributes;
	private String[] locationAttributes;
	private String[] doNotUpdateAttributes;
	
	
	/**
	 * Account name to distinguished name, filled with each processed colleague and each looked-up
	 * manager, so a manager already seen needs no extra search.
	 */
	private HashMap<String,String> employeeDNMap = new HashMap<String,String>();
	/**
	 * Switched off for the rest of the instance by the first getTranslation call that finds an
	 * empty translation list.
	 */
	private boolean checkTranslations = true;
	
	/**
	 * Tries the primary URL, then the alternate, and returns false only if both fail. Each call
	 * resets the provider URL to the primary first, so a reconnect also starts with the primary,
	 * and closes the context it replaces. searchCtls must be set before this is called.
	 */
	public boolean initialize() {

		logger.debug("Inside activeDirectoryUtil initialize");
		this.properties.put(Context.INITIAL_CONTEXT_FACTORY, this.contextFactory);
		this.properties.put(Context.PROVIDER_URL, this.url);
		this.properties.put(Context.SECURITY_PRINCIPAL, this.username);
		this.properties.put(Context.SECURITY_CREDENTIALS, this.password);
		logger.debug("Inside activeDirectoryUtil initialize" + this.url);
		if(this.dirContext != null) {
			try {
				this.dirContext.close();
			} catch (NamingException e) {
				// The old connection may already be broken; the new one replaces it either way.
			}
		}
		
		try {
			this.dirContext = new InitialDirContext(this.properties);
		} catch (Exception e) {
			logger.error(MessageFormat.format("Could not connect to PRIMARY instance of Active Directory Server: {0}, Exception: {1}",this.url, e.toString()));
			System.out.println(e.getMessage());
			// Only the shared properties change here, so dirContext uses the alternate URL until
			// initialize runs again.
			properties.put(Context.PROVIDER_URL, altUrl); 
			e.printStackTrace();
				try {
					dirContext = new InitialDirContext(properties);
				} catch (NamingException e1) {
					e1.printStackTrace();
					System.out.println(e1.getMessage());
					logger.error(MessageFormat.format("Could not connect to SECONDARY instance of Active Directory Server: {0}, Exception: {1}",this.altUrl, e1.toString()));
					return false;
				}
		}
		// Reached after either connection path; throws NullPointerException if searchCtls was
		// never set.
		this.searchCtls.setReturningAttributes(this.returnAttributes);

		return true;
	}
	
	/**
	 * Returns false only when the change fails both before and after a reconnect; initialize's
	 * result is ignored, so the second attempt runs on whatever context is left.
	 */
	public boolean update(ADUpdateBean updateBean) {

		try {
			dirContext.modifyAttributes(updateBean.getDistinguishedName(), updateBean.getModItems());
		}catch (Exception e) {
			logger.error(MessageFormat.format("Failed to update on first attempt with Exception: {0}",e.toString()), e);
			initialize();
			try {
				dirContext.modifyAttributes(updateBean.getDistinguishedName(), updateBean.getModItems());
			}catch (Exception e1) {
				logger.error(MessageFormat.format("Failed to update on second attempt with Exception: {0}.", e1.toString()), e1);
				return false;
			}	
		}	
		return true;
	}
	
	/**
	 * Returns null when both attempts fail, which callers treat the same as no match. The filter
	 * is a MessageFormat pattern whose {0} receives the escaped name, e.g. (sAMAccountName={0})
	 * with d1(2) gives (sAMAccountName=d1\282\29).
	 */
	public NamingEnumeration<SearchResult> search(String dNumber)	{
		
		NamingEnumeration<SearchResult> results = null;
		String escapedNumber = escapeFilterValue(dNumber);
		try {		
			results = dirContext.search(base, MessageFormat.format(filter, escapedNumber), searchCtls);
		}catch (Exception e) {
			logger.error(MessageFormat.format("Failure in searching for the record. Exception: {0}, DSI: {1}",e.toString(),dNumber));
			initialize();
			try {
				results = dirContext.search(base, MessageFormat.format(filter, escapedNumber), searchCtls);
			}catch (Exception e1) {
				logger.error(MessageFormat.format("Failure in searching for the record again. Skipping DSI: {1}. Exception: {0}",e1.toString(),dNumber));
				return null;
			}	
		}	
		return results;
	}
	
	// Escapes LDAP filter special characters so the value is matched literally
	private static String escapeFilterValue(String value) {
		// Example: a*b becomes a\2ab; null passes through and MessageFormat then inserts the text
		// null.
		if(value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char ch : value.toCharArray()) {
			switch (ch) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Reads a string attribute from the first entry found for the account name; returns null on no
	 * match, an absent attribute (get on null throws and is caught) or a non-String value.
	 */
	public String getAttribute(String dNumber, String searchAttribute)
	{
		NamingEnumeration<SearchResult> results = search(dNumber);
		if(results != null && results.hasMoreElements())
		{
			SearchResult searchResult = results.nextElement();
			Attributes attrs = searchResult.getAttributes();
			try {
				results.close();
			} catch (NamingException e) {
				// The first hit is already read.
			}
			try
			{
				Attribute attribute = attrs.get(searchAttribute);
				return (String) attribute.get();
			}catch (Exception e) {
				logger.error(MessageFormat.format("Search for Attribute: {0} for DSI: {1} failed. Exception: {2}",searchAttribute, dNumber, e.toString()));
				return null;
			}
			
		}
		else
		{
			logger.error(MessageFormat.format("No results for DSI: {0}.",dNumber));
			return null;
		}
	}
	
	
	/**
	 * Returns null for no match, a disabled account, a blank distinguished name or no differences;
	 * otherwise a bean with one add, replace or remove per changed attribute.
	 */
	public ADUpdateBean process(HashMap<String,String> fileMap, MessageContext context) {
		
		String dNumber = fileMap.get("samAccountName");
		ArrayList<ModificationItem> modList = null;
		NamingEnumeration<SearchResult> results = search(dNumber);
		String dName = null;
		
		if(results != null && results.hasMoreElements()) {
			
			// Only the first match is used; further entries for the same account name are ignored.
			SearchResult searchResult = results.nextElement();
			Attributes attrs = searchResult.getAttributes();
			try {
				results.close();
			} catch (NamingException e) {
				// The first hit is already read.
			}
			modList = new ArrayList<ModificationItem>();
			String locationId = null;
			String attrVal = null;

			Attribute ua = attrs.get("userAccountControl");
			try
			{
				attrVal = (String) ua.get();
			} catch(Exception e) {
				attrVal = null;
			}
			// The ACCOUNTDISABLE flag (2) marks a disabled account, e.g. 514 or 66050. A missing or
			// non-numeric value is processed.
			if((NumberUtils.toLong(attrVal) & 2) != 0) {
				logger.info(MessageFormat.format("Disabled Account status found for {0}", dNumber));
				return null;
			}

			Attribute da = attrs.get("distinguishedName");
			try
			{
				dName = (String) da.get();
			} catch(Exception e) {
				dName = null;
			}
			if(StringUtils.isBlank(dName)) {
				logger.error(MessageFormat.format("Attribute Distinguished Name could not be found for {0}",dNumber));
				return null;
			}

			// Cached before the attribute loop so a later record naming this colleague as manager
			// finds the DN without a search.
			employeeDNMap.put(dNumber, dName);

			for (String attrName : this.returnAttributes) {
				if(!ArrayUtils.contains(this.doNotUpdateAttributes,attrName) 
						&& !ArrayUtils.contains(this.locationAttributes,attrName) 
						&& !ArrayUtils.contains(this.countryAttributes, attrName))
				{	
					String attrFileVal = fileMap.get(attrName);

					// Translation runs before the special cases, so division and manager see the
					// translated value.
					if(checkTranslations) {
						attrFileVal = getTranslation(attrName,attrFileVal);
					}

					// division is still compared and written below, and it also becomes the key
					// for the location lookup.
					if("division".equals(attrName)) {
						locationId = attrFileVal;
					} else if("manager".equals(attrName)) {

						// The record holds the manager's account name, replaced here by the
						// manager's DN; an unresolved manager is cached as null, so it is not
						// searched again in this batch.
						if (employeeDNMap.containsKey(attrFileVal))
						{
							attrFileVal = employeeDNMap.get(attrFileVal);
						}
						else
						{
							String managerDName = getAttribute(attrFileVal, "distinguishedName");
							employeeDNMap.put(attrFileVal, managerDName);
							attrFileVal = managerDName;
						}

						// An unresolved manager leaves the current value untouched rather than
						// removing it.
						if(StringUtils.isBlank(attrFileVal))
						{
							continue;
						}
					}
					
					// Normalises numbers read as decimals, e.g. 12345.0 becomes 12345; the cast
					// truncates, so 12.9 becomes 12, and an unparsable or missing value leaves the
					// attribute untouched.
					if("employeeNumber".equals(attrName))
					{
						try {
							attrFileVal = String.valueOf((long) Double.parseDouble(attrFileVal));
						}catch(NumberFormatException nfe) {
							logger.error(MessageFormat.format("NumberFormatException trying to parse employee number {0} for Colleague {1}. Exception Message: {2}",attrFileVal, dNumber, nfe.toString()));
							continue;
						} catch (Exception e) {
							logger.error(MessageFormat.format("Unknown Exception trying to parse employee number {0} for Colleague {1}. Exception Message: {2}",attrFileVal, dNumber, e.toString()));
							continue;
						}
					}
					
					addToModificationList(attrs, attrName, attrFileVal, modList);
				}
			}

			if(StringUtils.isNotBlank(locationId)) {
				// An ID missing from the map is recorded in failedLocationIDs and no location
				// attribute changes.
				LocationBean bean = this.locationMap.get(locationId.toLowerCase());
				if(bean == null) {
					this.failedLocationIDs.add(locationId);
				} else {
					// A configured name not matched below keeps the empty value, which removes
					// that attribute if the entry has one.
					for (String str : this.locationAttributes) {
						String locLookupVal = "";
						if(StringUtils.equals("l", str)) {
							locLookupVal = bean.getCity();
						} else if(StringUtils.equals("physicalDeliveryOfficeName", str)) {
							locLookupVal = bean.getOfficeName();
						} else if(StringUtils.equals("st", str)) {
							locLookupVal = bean.getState();
						} else if(StringUtils.equals("postalCode", str)) {
							locLookupVal = bean.getZipcode();
						} else if(StringUtils.equals("streetAddress", str)) {
							// The second street line is appended after CRLF, so 1 Main St and
							// Suite 4 become two lines; a blank second line adds nothing.
							String streetAddress2 = StringUtils.isBlank(bean.getStAddress2())?"":"\r\n" + bean.getStAddress2();
							locLookupVal = bean.getStAddress1() + streetAddress2;
						}
						addToModificationList(attrs, str, locLookupVal, modList);
					}
				}
			}

			// co is read straight from the record as the country lookup key, independent of
			// returnAttributes.
			String country = fileMap.get("co");
			if(StringUtils.isNotBlank(country)) {
				CountryCodeBean bean = countryCodeMap.get(country.toLowerCase()); 
				if(bean == null)
				{
					this.missingCountries.add(country);
				} else {
					for (String str : this.countryAttributes) {
						String countryLookupValue = "";
						if(StringUtils.equals("c", str)) {
							countryLookupValue = bean.getIsoCode();
						} else if(StringUtils.equals("countryCode", str)) {
							countryLookupValue = bean.getCode();
						} else if(StringUtils.equals("co", str)) {
							countryLookupValue = bean.getName();
						}
						addToModificationList(attrs, str, countryLookupValue, modList);
					}
				}
			}

			if(modList != null && modList.size()>=1 && dName != null)
			{
				ADUpdateBean updateBean = new ADUpdateBean();
				updateBean.setDistinguishedName(dName);
				updateBean.setModItems(modList.toArray(new ModificationItem[modList.size()]));
				return updateBean;
			}
			else
			{
				logger.debug(MessageFormat.format("No Attribute to update for {0}",dNumber));
				return null;
			}
		} else {
			logger.error(MessageFormat.format("No search result found for colleague {0}", dNumber));
			return null;
		}
	}	
	
	/**
	 * Absent and non-blank adds, present and blank removes, present and different ignoring case
	 * replaces, anything else adds nothing. Example: current Sales, wanted SALES gives no change;
	 * current Sales, wanted Finance gives a replace.
	 */
	public void addToModificationList(Attributes attrs, String strAttr,
			String updateVal, ArrayList<ModificationItem> modList) {
		
		String attrVal = null;
		try
		{
			Attribute attribute = attrs.get(strAttr);	
			// Only the first value of a multi-valued attribute is compared; a non-String value
			// counts as absent, so a non-blank update becomes an add.
			attrVal = (attribute == null)?null:(String) attribute.get();
		} catch (Exception e) {
			attrVal = null;
		}		
		
		if(attrVal == null) {
			if(StringUtils.isNotBlank(updateVal)) {
				modList.add(new ModificationItem(DirContext.ADD_ATTRIBUTE,new BasicAttribute(strAttr, updateVal)));
			}
		} else {
			if(StringUtils.isBlank(updateVal)) {
				modList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,new BasicAttribute(strAttr)));
			} else {
				if(!StringUtils.equalsIgnoreCase(attrVal, updateVal)) {
					modList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,new BasicAttribute(strAttr, updateVal)));
				}
			}
		}
	}
	
	/**
	 * Returns the translated value of the first rule matching both attribute name and input value,
	 * ignoring case, or the input unchanged. Example: rule (title, mgr, Manager) turns title mgr
	 * into Manager; a null input matches no rule.
	 */
	public String getTranslation(String attrName, String attrFileVal) {
		if(translationList.size() < 1) {
			checkTranslations = false;
			return attrFileVal;
		}
		
		for (TranslationBean bean : translationList) {
			if(bean.getAttributeName().equalsIgnoreCase(attrName) && bean.getImportValue().equalsIgnoreCase(attrFileVal)) {
				return bean.getTranslatedValue();
			}
		}
		return attrFileVal;
	}
	
	public String getContextFactory() {
		return contextFactory;
	}

	public void setContextFactory(String contextFactory) {
		this.contextFactory = contextFactory;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAltUrl() {
		return altUrl;
	}

	public void setAltUrl(String altUrl) {
		this.altUrl = altUrl;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public DirContext getDirContext() {
		return dirContext;
	}

	public void setDirContext(DirContext dirContext) {
		this.dirContext = dirContext;
	}

	public SearchControls getSearchCtls() {
		return searchCtls;
	}

	public void setSearchCtls(SearchControls searchCtls) {
		this.searchCtls = searchCtls;
	}

	public String[] getReturnAttributes() {
		return returnAttributes;
	}

	public void setReturnAttributes(String[] returnAttributes) {
		this.returnAttributes = returnAttributes;
	}

	public String[] getLocationAttributes() {
		return locationAttributes;
	}

	public void setLocationAttributes(String[] locationAttributes) {
		this.locationAttributes = locationAttributes;
	}

	public String[] getDoNotUpdateAttributes() {
		return doNotUpdateAttributes;
	}

	public void setDoNotUpdateAttributes(String[] doNotUpdateAttributes) {
		this.doNotUpdateAttributes = doNotUpdateAttributes;
	}

	public HashMap<String, String> getEmployeeDNMap() {
		return employeeDNMap;
	}

	public void setEmployeeDNMap(HashMap<String, String> employeeDNMap) {
		this.employeeDNMap = employeeDNMap;
	}

	/**
	 * Returns the live set that the mediator reads after the batch.
	 */
	public Set<String> getFailedLocationIDs() {
		return failedLocationIDs;
	}

	public void setFailedLocationIDs(Set<String> failedLocationIDs) {
		this.failedLocationIDs = failedLocationIDs;
	}

	public ArrayList<TranslationBean> getTranslationList() {
		return translationList;
	}

	public void setTranslationList(ArrayList<TranslationBean> translationList) {
		this.translationList = translationList;
	}

	public String[] getCountryAttributes() {
		return countryAttributes;
	}

	public void setCountryAttributes(String[] countryAttributes) {
		this.countryAttributes = countryAttributes;
	}

	public Set<String> getMissingCountries() {
		return missingCountries;
	}

	public void setMissingCountries(Set<String> missingCountries) {
		this.missingCountries = missingCountries;
	}

	public HashMap<String, LocationBean> getLocationMap() {
		return locationMap;
	}

	public void setLocationMap(HashMap<String, LocationBean> locationMap) {
		this.locationMap = locationMap;
	}

	public HashMap<String, CountryCodeBean> getCountryCodeMap() {
		return countryCodeMap;
	}

	public void setCountryCodeMap(HashMap<String, CountryCodeBean> countryCodeMap) {
		this.countryCodeMap = countryCodeMap;
	}

	
}
