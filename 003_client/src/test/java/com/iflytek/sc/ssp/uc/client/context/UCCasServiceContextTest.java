package com.iflytek.sc.ssp.uc.client.context;

public class UCCasServiceContextTest extends UCCasServiceContextCases {
}
