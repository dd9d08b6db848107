/*
 * Converts a Date into the XML calendar form used in the messages, and passes null through as
 * null.
 */
package com.renriza.util;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Date conversions for the web service messages.
 */
public class DateUtil15 {

	/**
	 * @param date the date, or null
	 * @return the same instant as an XML date, or null for a null date
	 */
	public static XMLGregorianCalendar convertDateToXMLGregorianCalender(Date date) {
		if (date == null) {
			return null;
		}
		// The calendar takes the JVM's default time zone, so the result holds the same instant
		// with that zone's offset.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		try {
			// A new DatatypeFactory is obtained on every call, and a configuration failure is
			// rethrown unchecked.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
