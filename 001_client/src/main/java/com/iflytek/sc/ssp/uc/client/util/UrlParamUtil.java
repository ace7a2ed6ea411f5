/*
 * Splits a URL pattern into its base part and a map of its query parameters, using either a plain
 * "?" or the literal marker "?{param}" as the separator. Each getter pairs with the map builder
 * that uses the same separator.
 */
package com.iflytek.sc.ssp.uc.client.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UrlParamUtil {

    public static String getUrl(String urlPattern){
        // With "a/b?x=1" this gives "a/b"; without "?" it gives the whole string.
        return urlPattern.split("\\?")[0];
    }

    public static String getResourceUrl(String urlPattern){
        // A pattern with a "?" but no "?{param}" marker comes back unchanged.
        return urlPattern.split("\\?\\{param\\}")[0];
    }

    public static Map<String,String> getParamMap(String urlPattern){
        Map<String,String> params=new HashMap<String,String>();
        String[] sp=urlPattern.split("\\?");
        // An empty tail ("a?") or a second "?" ("a?b?c") leaves the map empty.
        if(sp.length==2){
            String paramStr=sp[1];
            String[] paramArray=paramStr.split("&");
            for (int i=0;i<paramArray.length;i++){
                // A bare "a" or "a=" gives an empty value; with "a=b=c", the value is "b=c". A
                // repeated key keeps its last value.
                params.put(paramArray[i].split("=")[0],StringUtils.substringAfter(paramArray[i],"="));
            }
            return params;
        }else{
            return params;
        }
    }

    public static Map<String,String> getResourceParamMap(String urlPattern){
        Map<String,String> params=new HashMap<String,String>();
        // Works like the "?" case, but only the full marker splits, so "res?{param}id=5" yields
        // {id=5}.
        String[] sp=urlPattern.split("\\?\\{param\\}");
        if(sp.length==2){
            String paramStr=sp[1];
            String[] paramArray=paramStr.split("&");
            for (int i=0;i<paramArray.length;i++){
                params.put(paramArray[i].split("=")[0],StringUtils.substringAfter(paramArray[i],"="));
            }
            return params;
        }else{
            return params;
        }
    }
}
