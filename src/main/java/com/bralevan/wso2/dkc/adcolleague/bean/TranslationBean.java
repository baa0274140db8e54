/*
 * One translation rule: when a record's value for attributeName equals importValue, ignoring case,
 * ActiveDirectoryUtil.getTranslation replaces it with translatedValue. attributeName and
 * importValue must be non-null, because getTranslation calls equalsIgnoreCase on them.
 */
package com.bralevan.wso2.dkc.adcolleague.bean;

import java.text.MessageFormat;

public class TranslationBean {

	private String attributeName;
	private String importValue;
	private String translatedValue;
	
	@Override
	public String toString() {
		return MessageFormat.format("TranslationBean [attributeName={0}, importValue={1}, translatedValue={2}]",attributeName, importValue, translatedValue);
	}
	
	public String getAttributeName() {
		return attributeName;
	}
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	public String getImportValue() {
		return importValue;
	}
	public void setImportValue(String importValue) {
		this.importValue = importValue;
	}
	public String getTranslatedValue() {
		return translatedValue;
	}
	public void setTranslatedValue(String translatedValue) {
		this.translatedValue = translatedValue;
	}
}
