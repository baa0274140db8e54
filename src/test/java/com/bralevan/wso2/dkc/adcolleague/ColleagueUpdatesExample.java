/*
 * Parses FOLDER/sequence.xml into one mediator through Synapse's factory lookup, then fills a
 * fresh message context with four properties taken from the CSV files: the raw records, locations
 * and countries as beans in maps keyed by lower-cased ID or name, and translations as a list.
 * readCsv turns each file into a list of header-keyed maps, which main copies into beans. All four
 * properties are set before mediate runs, because the sequence reads them from the context;
 * afterwards the two report properties it leaves behind are printed.
 */
package com.bralevan.wso2.dkc.adcolleague;

import com.bralevan.wso2.dkc.adcolleague.bean.CountryCodeBean;
import com.bralevan.wso2.dkc.adcolleague.bean.LocationBean;
import com.bralevan.wso2.dkc.adcolleague.bean.TranslationBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.MediatorFactoryFinder;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Does the ESB's part: builds the sequence in FOLDER/sequence.xml with Synapse's own factories,
 * sets the inputs an earlier step would have set from the CSV files beside it, and runs it.
 * Usage: ColleagueUpdatesExample [FOLDER], FOLDER defaults to "example".
 */
public class ColleagueUpdatesExample {

	public static void main(String[] args) throws Exception {
		// Relative paths resolve against the working directory; a missing sequence.xml or CSV file
		// ends the run with an exception.
		File folder = new File(args.length > 0 ? args[0] : "example");

		Mediator sequence;
		// The stream is closed in finally, so a parse error still releases the file.
		InputStream in = new FileInputStream(new File(folder, "sequence.xml"));
		try {
			sequence = MediatorFactoryFinder.getInstance().getMediator(
					OMXMLBuilderFactory.createOMBuilder(in).getDocumentElement(), new Properties());
		} finally {
			in.close();
		}

		// A bare Axis2 context with an empty Synapse configuration is enough to carry properties;
		// the null is the Synapse environment, which is not needed here.
		MessageContext context = new Axis2MessageContext(new org.apache.axis2.context.MessageContext(), new SynapseConfiguration(), null);
		context.setProperty("listOfRecords", readCsv(new File(folder, "records.csv")));

		HashMap<String, LocationBean> locationMap = new HashMap<String, LocationBean>();
		for (HashMap<String, String> row : readCsv(new File(folder, "locations.csv"))) {
			LocationBean bean = new LocationBean();
			bean.setCity(row.get("city"));
			bean.setOfficeName(row.get("officeName"));
			bean.setState(row.get("state"));
			bean.setZipcode(row.get("zipcode"));
			bean.setStAddress1(row.get("stAddress1"));
			bean.setStAddress2(row.get("stAddress2"));
			// Keys are lower-cased so lookups can ignore case; a later row with the same ID
			// replaces an earlier one, and a file without an id column gives a null key and a
			// NullPointerException here.
			locationMap.put(row.get("id").toLowerCase(), bean);
		}
		context.setProperty("locationMap", locationMap);

		HashMap<String, CountryCodeBean> countryMap = new HashMap<String, CountryCodeBean>();
		for (HashMap<String, String> row : readCsv(new File(folder, "countries.csv"))) {
			CountryCodeBean bean = new CountryCodeBean();
			bean.setName(row.get("name"));
			bean.setIsoCode(row.get("isoCode"));
			bean.setCode(row.get("code"));
			// Same keying as locations, by lower-cased country name; a later duplicate name wins.
			countryMap.put(row.get("name").toLowerCase(), bean);
		}
		context.setProperty("countryMap", countryMap);

		ArrayList<TranslationBean> translations = new ArrayList<TranslationBean>();
		for (HashMap<String, String> row : readCsv(new File(folder, "translations.csv"))) {
			TranslationBean bean = new TranslationBean();
			bean.setAttributeName(row.get("attributeName"));
			bean.setImportValue(row.get("importValue"));
			bean.setTranslatedValue(row.get("translatedValue"));
			translations.add(bean);
		}
		context.setProperty("listOfTranslation", translations);

		// The two properties printed below are whatever the sequence left in the context; one it
		// never set prints as null.
		boolean result = sequence.mediate(context);

		System.out.println(MessageFormat.format("mediate returned: {0}", result));
		System.out.println(MessageFormat.format("failedLocationIDs: {0}", context.getProperty("failedLocationIDs")));
		System.out.println(MessageFormat.format("missingCountries: {0}", context.getProperty("missingCountries")));
	}

	/**
	 * One map a line, keyed by the names in the first line. No quoting; trailing empty cells stay.
	 */
	private static List<HashMap<String, String>> readCsv(File file) throws Exception {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		String[] names = lines.get(0).split(",", -1);
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (String line : lines.subList(1, lines.size())) {
			// With limit -1, "a,b," gives three cells, the last one empty; a blank line gives one
			// empty cell, so every column of that row becomes "".
			String[] cells = line.split(",", -1);
			HashMap<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < names.length; i++) {
				// Missing cells become "", and cells beyond the header's length are dropped.
				row.put(names[i], i < cells.length ? cells[i] : "");
			}
			rows.add(row);
		}
		return rows;
	}
}
