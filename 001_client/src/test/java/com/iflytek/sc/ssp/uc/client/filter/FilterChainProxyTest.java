package com.iflytek.sc.ssp.uc.client.filter;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FilterChainProxyTest extends FilterChainProxyCases {

	@Test
	public void mainMatchesOnlyTheRegexPattern() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			FilterChainProxy.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("123123123123123" + System.lineSeparator(), printed.toString());
	}
}
