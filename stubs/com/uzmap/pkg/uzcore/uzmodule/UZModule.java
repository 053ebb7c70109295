package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the app engine's base class of a module.
 */
public class UZModule {

	public UZModule(UZWebView webView) {
	}
}
