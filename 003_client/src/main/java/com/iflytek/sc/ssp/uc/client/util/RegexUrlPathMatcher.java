package com.iflytek.sc.ssp.uc.client.util;

import java.util.regex.Pattern;

/**
 * 正则表达式url匹配器，匹配式须匹配整个路径
 */
public class RegexUrlPathMatcher implements UrlMatcher {

	@Override
	public Object compile(String path) {
		return Pattern.compile(path);
	}

	@Override
	public boolean pathMatchesUrl(Object compiledPattern, String url) {
		return ((Pattern) compiledPattern).matcher(url).matches();
	}

	@Override
	public String getUniversalMatchPattern() {
		return ".*";
	}

	@Override
	public boolean requiresLowerCaseUrl() {
		return false;
	}
}
