package com.uzmap.pkg.uzcore;

/**
 * Stand-in for the app engine's web view, where the script runs.
 */
public class UZWebView {
}
