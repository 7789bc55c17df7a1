/*
 * Converts between Java Date values and two JSON date text forms: the "/Date(millis)/" wrapper, in
 * both directions, and ISO 8601 text with a zone, which is only read.
 */
package com.bradavan.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Convert {

	public static Date JSONDateToJavaDate(String jsonDate) {
		
		// Stripping the wrapper turns "/Date(1500)/" into "1500"; any other leftover text makes
		// Long.valueOf throw NumberFormatException.
		String strMillis = jsonDate.replace("/Date(", "").replace(")/", "");
		Long timeInMillis = Long.valueOf(strMillis);
		return new Date(timeInMillis);

	}
	
	public static String DateToJSONString(Date date) {
        
		return "/Date(" + date.getTime() +  ")/";

	}
	
	public static Date JSONISO8601DateToJavaDate(String jsonDate) throws ParseException {
        
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
		
        String realDate;
        
        // The z pattern needs a "GMT" prefix, so a trailing "Z" becomes "GMT-00:00".
        if(jsonDate.endsWith("Z")){
            realDate = jsonDate.substring(0, jsonDate.length()-1) + "GMT-00:00";
        } else {
            // A numeric offset such as "+02:00" is the last six characters, so text ending
            // "05+02:00" becomes "05GMT+02:00".
            int inset = 6;
            String s0 = jsonDate.substring(0, jsonDate.length() - inset);
            String s1 = jsonDate.substring(jsonDate.length() - inset, jsonDate.length());

            realDate = s0 + "GMT" + s1;
        }

		Date date = format.parse(realDate);
		
		return date;

	}
	
}
