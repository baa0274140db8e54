/*
 * Holds one office's address as six independent strings with plain getters and setters and no
 * checks, so any field may be null; the example runner and the tests fill one per location and
 * store it in a map under the lower-cased location ID.
 */
package com.bralevan.wso2.dkc.adcolleague.bean;

/**
 * One office location, keyed by its location ID (lower case) in the "locationMap" property.
 */
public class LocationBean {

	private String city;
	private String officeName;
	private String state;
	private String zipcode;
	/**
	 * Two street lines kept apart; the main test expects them joined with CRLF into streetAddress.
	 */
	private String stAddress1;
	private String stAddress2;

	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getOfficeName() {
		return officeName;
	}
	public void setOfficeName(String officeName) {
		this.officeName = officeName;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getZipcode() {
		return zipcode;
	}
	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}
	public String getStAddress1() {
		return stAddress1;
	}
	public void setStAddress1(String stAddress1) {
		this.stAddress1 = stAddress1;
	}
	public String getStAddress2() {
		return stAddress2;
	}
	public void setStAddress2(String stAddress2) {
		this.stAddress2 = stAddress2;
	}
}
