package com.bralevan.wso2.dkc.adcolleague.bean;

/**
 * One country, keyed by its name (lower case) in the "countryMap" property.
 */
public class CountryCodeBean {

	private String name;
	private String isoCode;
	private String code;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIsoCode() {
		return isoCode;
	}
	public void setIsoCode(String isoCode) {
		this.isoCode = isoCode;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
