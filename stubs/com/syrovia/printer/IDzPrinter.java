package com.syrovia.printer;

/**
 * Stand-in for the label-printer SDK's printer types.
 */
public interface IDzPrinter {

	enum PrinterState {
		Disconnected, Connecting, Connected, Printing
	}

	class PrinterInfo {

		public final String shownName;
		public final String deviceAddress;
		/**
		 * 0 for a Bluetooth address, 1 for any other.
		 */
		public final int deviceAddrType;

		public PrinterInfo(String shownName, String deviceAddress) {
			this.shownName = shownName;
			this.deviceAddress = deviceAddress;
			deviceAddrType = deviceAddress.matches("(\\p{XDigit}{2}:){5}\\p{XDigit}{2}") ? 0 : 1;
		}
	}
}
