/*
 * Holds a fixed HTML fragment, with padding styles and a link to a warnings page, saying warnings
 * data is unavailable.
 */
package com.lanvolix.snow;

public final class WarningsHtml {

	public static String unavailableWarningsHtml = "<p style='padding:10px'>Warnings data is not currently available.</p>" + 
			"<p style='padding:10px'><a href='http://m.forecast.example/warnings'>Please check the Forecast website for up-to-date warnings.</a>";

}
