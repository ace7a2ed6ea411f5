/*
 * Splits URL patterns into a base path and a parameter map, cutting at "?" in getUrl and
 * getParamMap and at the literal "?{param}" marker in the resource variants.
 */
package com.iflytek.sc.ssp.uc.client.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UrlParamUtil {

	public static String getUrl(String urlPattern) {
		// Returns the whole string when it has no "?".
		return urlPattern.split("\\?")[0];
	}
	
	public static String getResourceUrl(String urlPattern) {
		return urlPattern.split("\\?\\{param\\}")[0];
	}
	
	public static Map<String, String> getParamMap(String urlPattern){
		Map<String, String> params= new HashMap<>();
		String[]  sp = urlPattern.split("\\?");
		// Only a single "?" yields parameters, and a trailing "?" yields none; e.g. "a?x=1&y"
		// gives {x="1", y=""}.
		if (sp.length==2){
			String paramStr = sp[1];
			String[] paramArray = paramStr.split("&");
			for(int i=0,l=paramArray.length;i<l;i++){
				// The value is all text after the first "=", empty if there is none. A repeated key
				// keeps its last value.
				params.put(paramArray[i].split("=")[0], StringUtils.substringAfter(paramArray[i], "="));
			}
		}
		return params;
	}
	
	public static Map<String, String> getResourceParamMap(String urlPattern){
		Map<String, String> params= new HashMap<>();
		// Same rules with the marker, e.g. "/r?{param}id=5" gives {id="5"}.
		String[]  sp = urlPattern.split("\\?\\{param\\}");
		if (sp.length==2){
			String paramStr = sp[1];
			String[] paramArray = paramStr.split("&");
			for(int i=0,l=paramArray.length;i<l;i++){
				params.put(paramArray[i].split("=")[0], StringUtils.substringAfter(paramArray[i], "="));
			}
		}
		return params;
	}
	
}
