package com.uzmap.pkg.uzcore.uzmodule;

/**
 * Stand-in for the app engine's value that a _sync method returns to the script.
 */
public class ModuleResult {

	private final Object mValue;

	public ModuleResult(String value) {
		mValue = value;
	}

	public ModuleResult(boolean value) {
		mValue = value;
	}

	public ModuleResult(int value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return String.valueOf(mValue);
	}
}
