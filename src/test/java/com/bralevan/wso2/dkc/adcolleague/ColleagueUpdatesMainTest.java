/*
 * Tests ColleagueUpdatesMain end to end against an UnboundID in-memory LDAP server. Each test
 * starts the server on a random loopback port, seeds four user entries and points the context's
 * ldap.* and attribute-list properties at it. It then adds records, maps and translations to the
 * shared collections, calls mediate, and reads entries back from the server to see what changed.
 * The collections go into the context by reference in setUp, so anything a test adds later is what
 * mediate sees.
 */
package com.bralevan.wso2.dkc.adcolleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bralevan.wso2.dkc.adcolleague.bean.CountryCodeBean;
import com.bralevan.wso2.dkc.adcolleague.bean.LocationBean;
import com.bralevan.wso2.dkc.adcolleague.bean.TranslationBean;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * Runs ColleagueUpdatesMain as Synapse does, against an in-memory directory standing in for
 * Active Directory.
 */
public class ColleagueUpdatesMainTest {

	private static final String BASE = "dc=example,dc=com";

	private InMemoryDirectoryServer server;
	private MessageContext context;
	private List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
	private HashMap<String, LocationBean> locationMap = new HashMap<String, LocationBean>();
	private HashMap<String, CountryCodeBean> countryMap = new HashMap<String, CountryCodeBean>();
	private ArrayList<TranslationBean> translations = new ArrayList<TranslationBean>();

	@Before
	public void setUp() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// Schema checking is off so AD-style attributes such as sAMAccountName and
		// userAccountControl can be stored without defining them.
		config.setSchema(null);
		// This bind DN and password must match ldap.username and ldap.password set below.
		config.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 lets the system choose a free port, read back later with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		server = new InMemoryDirectoryServer(config);
		// The base entry must exist before colleagues can be added under it.
		server.add("dn: " + BASE, "objectClass: domain", "dc: example");
		server.startListening();
		addColleague("jdoe", "512", "title: Clerk", "department: Sales", "employeeNumber: 777");
		addColleague("boss", "512");
		// gone differs from the others by its userAccountControl value, and
		// syncsEachRecordIntoItsEntry expects its title to stay Old.
		addColleague("gone", "514", "title: Old");
		// abc exists so that a record for "ab*" can be shown not to match it.
		addColleague("abc", "512", "title: Clerk");

		context = new Axis2MessageContext(new org.apache.axis2.context.MessageContext(), new SynapseConfiguration(), null);
		context.setProperty("ldap.factory", "com.sun.jndi.ldap.LdapCtxFactory");
		// Both URLs start at the live server; the failover test replaces them one at a time with
		// ports that have no listener.
		context.setProperty("ldap.url", url(server.getListenPort()));
		context.setProperty("ldap.alt.url", url(server.getListenPort()));
		context.setProperty("ldap.username", "cn=admin");
		context.setProperty("ldap.password", "secret");
		// The record's account goes in place of {0}; keepsValuesThatNoRuleChanges expects a *
		// there to match literally, not as a wildcard.
		context.setProperty("ldap.search.filter", "(sAMAccountName={0})");
		context.setProperty("ldap.search.base", BASE);
		// 2 is JNDI's SearchControls.SUBTREE_SCOPE, so the whole tree under the base is searched.
		context.setProperty("ldap.search.scope", "2");
		context.setProperty("return.attributes", "sAMAccountName,distinguishedName,userAccountControl,title,department,manager,"
				+ "division,employeeNumber,l,physicalDeliveryOfficeName,st,postalCode,streetAddress,c,countryCode,co");
		context.setProperty("do.not.update.attributes", "sAMAccountName,distinguishedName,userAccountControl");
		context.setProperty("location.attributes", "l,physicalDeliveryOfficeName,st,postalCode,streetAddress");
		context.setProperty("country.attributes", "c,countryCode,co");
		context.setProperty("listOfRecords", records);
		context.setProperty("locationMap", locationMap);
		context.setProperty("countryMap", countryMap);
		context.setProperty("listOfTranslation", translations);
	}

	@After
	public void tearDown() {
		server.shutDown(true);
	}

	@Test
	public void syncsEachRecordIntoItsEntry() throws Exception {
		TranslationBean translation = new TranslationBean();
		translation.setAttributeName("title");
		translation.setImportValue("sr clerk");
		translation.setTranslatedValue("Senior Clerk");
		translations.add(translation);
		// Covers a case-insensitive translation ("Sr Clerk" matching "sr clerk" gives "Senior
		// Clerk"), an empty value removing department, a manager account turned into its DN,
		// "12345.0" written as "12345", gone left unchanged, and the unknown ghost account not
		// failing the run.
		record("jdoe", "title", "Sr Clerk", "department", "", "manager", "boss", "employeeNumber", "12345.0");
		record("gone", "title", "New");
		record("ghost", "title", "Nobody");

		assertTrue(new ColleagueUpdatesMain().mediate(context));

		assertEquals("Senior Clerk", value("jdoe", "title"));
		assertNull(value("jdoe", "department"));
		assertEquals("cn=boss," + BASE, value("jdoe", "manager"));
		assertEquals("12345", value("jdoe", "employeeNumber"));
		assertEquals("Old", value("gone", "title"));
		// Nothing unknown was met, so there is nothing to send.
		assertEquals("", context.getProperty("failedLocationIDs"));
		assertEquals("", context.getProperty("missingCountries"));
	}

	@Test
	public void fillsLocationAndCountryAndReportsUnknownOnes() throws Exception {
		LocationBean location = new LocationBean();
		location.setCity("Springfield");
		location.setOfficeName("Main Office");
		location.setState("IL");
		location.setZipcode("62701");
		location.setStAddress1("1 Main St");
		location.setStAddress2("Floor 2");
		// Map keys are lower case, yet the record's "NY1" must still find this entry.
		locationMap.put("ny1", location);
		CountryCodeBean country = new CountryCodeBean();
		country.setName("United States");
		country.setIsoCode("US");
		country.setCode("840");
		countryMap.put("united states", country);
		record("jdoe", "division", "NY1", "co", "UNITED STATES");
		record("boss", "division", "X9", "co", "Atlantis");

		assertTrue(new ColleagueUpdatesMain().mediate(context));

		assertEquals("Springfield", value("jdoe", "l"));
		assertEquals("Main Office", value("jdoe", "physicalDeliveryOfficeName"));
		assertEquals("IL", value("jdoe", "st"));
		assertEquals("62701", value("jdoe", "postalCode"));
		// streetAddress is the two street lines joined by CRLF.
		assertEquals("1 Main St\r\nFloor 2", value("jdoe", "streetAddress"));
		assertEquals("US", value("jdoe", "c"));
		assertEquals("840", value("jdoe", "countryCode"));
		assertEquals("United States", value("jdoe", "co"));
		// An unknown location ID leaves division as sent and fills no address attributes.
		assertEquals("X9", value("boss", "division"));
		assertNull(value("boss", "l"));
		String failed = (String) context.getProperty("failedLocationIDs");
		assertTrue(failed, failed.startsWith("CFactor To AD Colleague Updates ran on server : "));
		// The report starts with a fixed header and lists the unknown ID without list brackets.
		assertTrue(failed, failed.contains("X9") && !failed.contains("["));
		String missing = (String) context.getProperty("missingCountries");
		assertTrue(missing, missing.startsWith("CFactor To AD Colleague Updates ran on server : "));
		// Only the unmatched country is reported; the upper-case one that matched "united states"
		// is not.
		assertTrue(missing, missing.contains("Atlantis") && !missing.contains("UNITED"));
	}

	@Test
	public void usesTheAlternateUrlWhenThePrimaryIsDownAndFailsWhenBothAre() throws Exception {
		// A port just released by freePort has no listener, so the primary connection fails and
		// the alternate URL is used.
		context.setProperty("ldap.url", url(freePort()));
		record("jdoe", "title", "Manager");

		assertTrue(new ColleagueUpdatesMain().mediate(context));
		assertEquals("Manager", value("jdoe", "title"));

		context.setProperty("ldap.alt.url", url(freePort()));
		// With both URLs dead, mediate reports the failure by returning false rather than
		// throwing.
		assertFalse(new ColleagueUpdatesMain().mediate(context));
	}

	@Test
	public void keepsValuesThatNoRuleChanges() throws Exception {
		// jdoe gets a manager first so the test can see that an unknown manager name keeps it.
		server.modify("cn=jdoe," + BASE, new Modification(ModificationType.ADD, "manager", "cn=boss," + BASE));
		// A differing case, an unreadable employee number and an unknown manager change nothing,
		// and the wildcard in "ab*" must not reach "abc".
		record("jdoe", "title", "CLERK", "employeeNumber", "n/a", "manager", "nobody", "department", "Ops");
		record("ab*", "title", "Wildcard");

		assertTrue(new ColleagueUpdatesMain().mediate(context));

		assertEquals("Clerk", value("jdoe", "title"));
		assertEquals("777", value("jdoe", "employeeNumber"));
		assertEquals("cn=boss," + BASE, value("jdoe", "manager"));
		assertEquals("Ops", value("jdoe", "department"));
		assertEquals("Clerk", value("abc", "title"));
	}

	private void addColleague(String account, String accountControl, String... attributes) throws Exception {
		String dn = "cn=" + account + "," + BASE;
		// Five fixed LDIF lines come first, then the extras, which must already be in "name:
		// value" form.
		String[] lines = new String[5 + attributes.length];
		lines[0] = "dn: " + dn;
		lines[1] = "objectClass: user";
		lines[2] = "sAMAccountName: " + account;
		lines[3] = "distinguishedName: " + dn;
		lines[4] = "userAccountControl: " + accountControl;
		System.arraycopy(attributes, 0, lines, 5, attributes.length);
		server.add(lines);
	}

	/**
	 * Arguments alternate name then value; an odd count throws ArrayIndexOutOfBoundsException on
	 * the last name.
	 */
	private void record(String account, String... namesAndValues) {
		HashMap<String, String> record = new HashMap<String, String>();
		// Records carry the account under this key, spelled differently from the directory's
		// sAMAccountName.
		record.put("samAccountName", account);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			record.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		records.add(record);
	}

	private String value(String account, String attribute) throws Exception {
		// Gives null when the attribute is absent, which the tests use to check removal; a missing
		// entry makes getEntry return null and this line throw.
		return server.getEntry("cn=" + account + "," + BASE).getAttributeValue(attribute);
	}

	private static String url(int port) {
		return "ldap://localhost:" + port;
	}

	private static int freePort() throws Exception {
		// Binding port 0 yields a free port, which is closed at once, so connections to it are
		// refused unless another process takes it in the meantime.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}
