/*
 * Passes script calls to a single LPAPI instance and turns its answers into strings, booleans,
 * JSON objects and arrays. Parameters come in as a JSONObject and are read with org.json's opt
 * methods, so a missing key falls back to a default and never throws. Calls whose outcome comes
 * later take an IResponse, which answer wraps into an LPAPI.Callback. The Sync variants pass a
 * null callback and return only LPAPI's boolean. Job, page and drawing calls all act on the state
 * that mApi holds, so the script decides the order of calls and keeps it.
 */
package com.syrovia.lpapimodule;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter.PrinterInfo;
import com.syrovia.printer.IDzPrinter.PrinterState;

import java.util.Base64;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the script calls of LPAPIModule and LPAPISyncModule to LPAPI: reads the params and
 * answers in the types the modules expect. Lengths are millimetres, images base64 PNG.
 */
public class LPAPIBridge {

	// Hears the later outcome of an accepted open, reopen, print or commit.
	public abstract static class IResponse {

		/**
		 * The methods are package-private no-ops. A subclass overrides only the outcomes it needs,
		 * and it must be in this package to override them at all.
		 */
		void success(JSONObject data) {
		}

		void success(String data) {
		}

		void fail(String data) {
		}
	}

	/**
	 * Every call on this bridge, and every caller of getApi, works on this one instance and so
	 * shares its open printer, job and item settings.
	 */
	private LPAPI mApi = new LPAPI();

	public LPAPI getApi() {
		return mApi;
	}

	public String getAllPrinters(JSONObject param) {
		// A missing "name" is passed on as the empty string. The shown names are joined with
		// commas, so no match gives "" and two matches give, for example, "DT20,DT30".
		return mApi.getAllPrinters(param.optString("name")).stream().map(printer -> printer.shownName).collect(Collectors.joining(","));
	}

	public JSONArray getAllPrinterAddresses(JSONObject param) {
		// The addresses keep LPAPI's order and become a JSON array of strings.
		return new JSONArray(mApi.getAllPrinters(param.optString("name")).stream().map(printer -> printer.deviceAddress).toList());
	}

	public JSONObject getFirstPrinter(JSONObject param) {
		// If no printer matches, findFirst is empty and toJson passes the null through, so the
		// caller gets null and not an empty object.
		return toJson(mApi.getAllPrinters(param.optString("name")).stream().findFirst().orElse(null));
	}

	public JSONObject getPrinterInfo() {
		return toJson(mApi.getPrinterInfo());
	}

	private static JSONObject toJson(PrinterInfo printer) {
		// org.json reads only the three public fields named here, and it leaves out a field whose
		// value is null.
		return null == printer ? null : new JSONObject(printer, "shownName", "deviceAddress", "deviceAddrType");
	}

	public String getPrinterName() {
		PrinterInfo printer = mApi.getPrinterInfo();
		// This gives an empty string, not null, when nothing is open, the same as
		// getPrinterAddress and getPrinterState.
		return null == printer ? "" : printer.shownName;
	}

	public String getPrinterAddress() {
		PrinterInfo printer = mApi.getPrinterInfo();
		return null == printer ? "" : printer.deviceAddress;
	}

	public String getPrinterState() {
		PrinterState state = mApi.getPrinterState();
		// A Disconnected state reads as an empty string, so a script can test every one of these
		// getters for emptiness. Any other state gives its toString.
		return PrinterState.Disconnected == state ? "" : state.toString();
	}

	public boolean isPrinterOpened() {
		// Whether a printer is open is judged only by the printer info and not by getPrinterState.
		return null != mApi.getPrinterInfo();
	}

	public boolean openPrinter(JSONObject param, IResponse response) {
		// answer always returns a non-null callback, even for a null response. The boolean here
		// only says whether LPAPI took the request, and the outcome arrives later through
		// response.
		return mApi.openPrinter(param.optString("name"), answer(response, false));
	}

	public boolean openPrinterSync(JSONObject param) {
		// A null callback is the only difference from openPrinter. The caller learns the result
		// from the returned boolean alone.
		return mApi.openPrinter(param.optString("name"), null);
	}

	public boolean reopenPrinter(IResponse response) {
		return mApi.reopenPrinter(answer(response, false));
	}

	public boolean reopenPrinterSync() {
		return mApi.reopenPrinter(null);
	}

	public void closePrinter() {
		mApi.closePrinter();
	}

	// Answers a connect with the printer's JSON, a print with the count of pages, or a failure.
	private LPAPI.Callback answer(IResponse response, boolean print) {
		// The lambda reads getPrinterInfo when the outcome arrives and not when it is built, so
		// the JSON shows the printer as it is after connecting. An error wins over pages. A print
		// outcome of 6 pages reaches success(String) as "6".
		return (pages, error) -> {
			if (null == response)
				return;
			if (null != error)
				response.fail(error);
			else if (print)
				response.success(String.valueOf(pages));
			else
				response.success(getPrinterInfo());
		};
	}

	public boolean printImage(JSONObject param, IResponse response) {
		// copies defaults to 1. An image that does not decode still reaches LPAPI, as an empty
		// array, rather than being refused here.
		return mApi.printImage(image(param), param.optInt("copies", 1), answer(response, true));
	}

	public boolean startJob(JSONObject param) {
		// A missing width or height reaches LPAPI as 0, and a missing orientation as 0.
		return mApi.startJob(mm(param, "width"), mm(param, "height"), param.optInt("orientation"));
	}

	public boolean startPage() {
		return mApi.startPage();
	}

	public void endPage() {
		mApi.endPage();
	}

	public void endJob() {
		mApi.endJob();
	}

	public void abortJob() {
		mApi.abortJob();
	}

	public void cancel() {
		mApi.cancel();
	}

	public boolean commitJob(JSONObject param, IResponse response) {
		return mApi.commitJob(param.optInt("copies", 1), answer(response, true));
	}

	public JSONArray getJobPages() {
		// The basic encoder writes no line breaks. image decodes with the MIME decoder, so these
		// strings can be passed back as an "image" param.
		return new JSONArray(mApi.getJobPages().stream().map(Base64.getEncoder()::encodeToString).toList());
	}

	public int getItemHorizontalAlignment() {
		return mApi.getItemHorizontalAlignment();
	}

	public int getItemVerticalAlignment() {
		return mApi.getItemVerticalAlignment();
	}

	public int getItemOrientation() {
		return mApi.getItemOrientation();
	}

	public int getItemPenAlignment() {
		return mApi.getItemPenAlignment();
	}

	// A missing value reads as -1, which every setter refuses.
	public boolean setItemHorizontalAlignment(JSONObject param) {
		return mApi.setItemHorizontalAlignment(param.optInt("alignment", -1));
	}

	public boolean setItemVerticalAlignment(JSONObject param) {
		return mApi.setItemVerticalAlignment(param.optInt("alignment", -1));
	}

	public boolean setItemOrientation(JSONObject param) {
		return mApi.setItemOrientation(param.optInt("orientation", -1));
	}

	public boolean setItemPenAlignment(JSONObject param) {
		return mApi.setItemPenAlignment(param.optInt("alignment", -1));
	}

	public boolean drawText(JSONObject param) {
		return text(param, false);
	}

	public boolean drawRichText(JSONObject param) {
		return text(param, true);
	}

	private boolean text(JSONObject param, boolean wrap) {
		// wrap is the only difference between drawText and drawRichText. A missing fontStyle reads
		// as 0, and a missing text as "".
		return mApi.drawText(param.optString("text"), mm(param, "x"), mm(param, "y"), mm(param, "width"), mm(param, "height"), mm(param, "fontHeight"), param.optInt("fontStyle"), wrap);
	}

	public boolean draw1DBarcode(JSONObject param) {
		return mApi.draw1DBarcode(param.optString("text"), mm(param, "x"), mm(param, "y"), mm(param, "width"), mm(param, "height"), mm(param, "textHeight"));
	}

	public boolean draw2DQRCode(JSONObject param) {
		return mApi.draw2DQRCode(param.optString("text"), mm(param, "x"), mm(param, "y"), mm(param, "width"));
	}

	public boolean draw2DPdf417(JSONObject param) {
		return mApi.draw2DPdf417(param.optString("text"), mm(param, "x"), mm(param, "y"), mm(param, "width"), mm(param, "height"));
	}

	public boolean drawImage(JSONObject param) {
		return mApi.drawImage(image(param), mm(param, "x"), mm(param, "y"), mm(param, "width"), mm(param, "height"));
	}

	public boolean drawLine(JSONObject param) {
		// The last argument, 0, is the dash length. drawDashLine passes dashLen instead, which
		// reads 0 when the key is missing, the same value drawLine passes.
		return mApi.drawLine(mm(param, "x1"), mm(param, "y1"), mm(param, "x2"), mm(param, "y2"), mm(param, "lineWidth"), 0);
	}

	public boolean drawDashLine(JSONObject param) {
		return mApi.drawLine(mm(param, "x1"), mm(param, "y1"), mm(param, "x2"), mm(param, "y2"), mm(param, "lineWidth"), mm(param, "dashLen"));
	}

	public boolean drawRectangle(JSONObject param) {
		return mApi.drawRectangle(mm(param, "x"), mm(param, "y"), mm(param, "width"), mm(param, "height"), mm(param, "lineWidth"), false);
	}

	public boolean fillRectangle(JSONObject param) {
		// Fill variants pass lineWidth 0 and true, so any lineWidth param is ignored.
		return mApi.drawRectangle(mm(param, "x"), mm(param, "y"), mm(param, "width"), mm(param, "height"), 0, true);
	}

	public boolean drawRoundRectangle(JSONObject param) {
		return mApi.drawRoundRectangle(mm(param, "x"), mm(param, "y"), mm(param, "width"), mm(param, "height"), mm(param, "cornerWidth"), mm(param, "cornerHeight"), mm(param, "lineWidth"), false);
	}

	public boolean fillRoundRectangle(JSONObject param) {
		return mApi.drawRoundRectangle(mm(param, "x"), mm(param, "y"), mm(param, "width"), mm(param, "height"), mm(param, "cornerWidth"), mm(param, "cornerHeight"), 0, true);
	}

	public boolean drawEllipse(JSONObject param) {
		return mApi.drawEllipse(mm(param, "x"), mm(param, "y"), mm(param, "width"), mm(param, "height"), mm(param, "lineWidth"), false);
	}

	public boolean fillEllipse(JSONObject param) {
		return mApi.drawEllipse(mm(param, "x"), mm(param, "y"), mm(param, "width"), mm(param, "height"), 0, true);
	}

	public boolean drawCircle(JSONObject param) {
		return circle(param, false);
	}

	public boolean fillCircle(JSONObject param) {
		return circle(param, true);
	}

	// x and y are the centre.
	private boolean circle(JSONObject param, boolean fill) {
		// The bounding box is built from the centre and the radius. For x 30, y 10 and radius 5,
		// the box starts at 25, 5 and is 10 by 10.
		double radius = mm(param, "radius");
		return mApi.drawEllipse(mm(param, "x") - radius, mm(param, "y") - radius, 2 * radius, 2 * radius, mm(param, "lineWidth"), fill);
	}

	private static double mm(JSONObject param, String key) {
		// A missing or non-numeric value gives 0. No range is checked here.
		return param.optDouble(key, 0);
	}

	// An image that is no base64 is no image.
	private static byte[] image(JSONObject param) {
		try {
			// The MIME decoder skips characters outside the base64 alphabet, such as line breaks.
			// A missing "image" reads as "" and decodes to an empty array without throwing.
			return Base64.getMimeDecoder().decode(param.optString("image"));
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
