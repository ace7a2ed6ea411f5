/*
 * Abstracts URL pattern matching: compile turns a pattern into an opaque object, which
 * pathMatchesUrl then tests against each URL.
 */
package com.iflytek.sc.ssp.uc.client.util;

public interface UrlMatcher {

    /**
     * 编译一个url匹配式.
     */
    Object compile(String path);

    /**
     * 判断一个编译后的url是否匹配.
     */
    boolean pathMatchesUrl(Object compiledPattern, String url);

    /**
     * 获取通用的url匹配式.
     */
    String getUniversalMatchPattern();
    
    boolean requiresLowerCaseUrl();
}
