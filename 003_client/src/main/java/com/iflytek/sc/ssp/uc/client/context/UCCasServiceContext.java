/*
 * Keeps one UCConstant in static state and builds a single UCService from it the first time one is
 * asked for. init must run before the first getUcService call, because the service takes whatever
 * constant is set at that moment and is never rebuilt.
 */
package com.iflytek.sc.ssp.uc.client.context;

import com.iflytek.sc.ssp.uc.client.constant.UCConstant;
import com.iflytek.sc.ssp.uc.client.service.UCService;
import com.iflytek.sc.ssp.uc.client.service.impl.UCServiceImpl;

/**
 * 类名称：UCCasServiceContext
 * <p>
 * 类描述：保存uc配置并懒加载UCService
 */
public class UCCasServiceContext {
	private static UCConstant ucConstant; 
	private static UCService ucService;
	public static void init(UCConstant ucConstant) {
		UCCasServiceContext.ucConstant = ucConstant;
	}

	public static UCConstant getUcConstant() {
		return ucConstant;
	}

	public static void setUcConstant(UCConstant ucConstant) {
		UCCasServiceContext.ucConstant = ucConstant;
	}

	public static UCService getUcService() {
		if(ucService==null){
			UCServiceImpl ucServiceImpl = new UCServiceImpl();
			ucServiceImpl.setUcConstant(ucConstant);
			ucService = ucServiceImpl;
		}
		return ucService;
	}
}
