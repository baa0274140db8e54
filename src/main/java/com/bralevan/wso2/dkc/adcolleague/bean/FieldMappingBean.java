/*
 * Holds a pair of names, an import field and a directory attribute name, with a toString that
 * renders both through MessageFormat for logging.
 */
package com.bralevan.wso2.dkc.adcolleague.bean;

import java.text.MessageFormat;

public class FieldMappingBean {

	private String importField;
	private String attrName;

	@Override
	public String toString() {
		return MessageFormat.format("FieldMappingBean [importField={0}, attrName={1}]",importField, attrName);
	}
	
	public String getImportField() {
		return importField;
	}

	public void setImportField(String importField) {
		this.importField = importField;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}
	
	
}
