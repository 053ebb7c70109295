/*
 * Exposes printer operations to APICloud script code as asynchronous jsmethod_ entry points. Each
 * one forwards the call's parameter object from moduleContext.get() to a single LPAPIBridge
 * instance and turns the bridge's result into a success or error callback. All calls on a module
 * instance share that bridge, so opening a printer, starting a job and page, drawing, ending the
 * page and committing the job all act on one state, in the order script code issues them. Queries
 * return strings or JSON, boolean operations map to success or error with no payload, and void
 * drawing and teardown calls end with interrupt() instead of a callback.
 */
package com.syrovia.lpapimodule;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class LPAPIModule extends UZModule {

	/**
	 * Holds the printer connection and job state for every call made through this module instance;
	 * it is created with the module and not reassigned anywhere in this class.
	 */
	private LPAPIBridge mBridge = new LPAPIBridge();

	public LPAPIModule(UZWebView webView) {
		super(webView);
	}

	/**
	 * Sends the bridge's result straight through as a non-JSON string and drops the callback
	 * afterwards; the text is whatever getAllPrinters builds from the request parameters.
	 */
	public void jsmethod_getAllPrinters(UZModuleContext moduleContext) {
		moduleContext.success(mBridge.getAllPrinters(moduleContext.get()), false, true);
	}
	
	public void jsmethod_getAllPrinterAddresses(UZModuleContext moduleContext) {
		JSONArray addresses = mBridge.getAllPrinterAddresses(moduleContext.get());
    	// A null or empty array becomes an empty non-JSON string rather than "[]", so script code
    	// must check for an empty value before parsing; a non-empty array is sent as JSON text.
    	if (null != addresses && addresses.length() > 0) {
    		moduleContext.success(addresses.toString(), true, true);
    	} else {
    		moduleContext.success("", false, true);
    	}
	}
	
	/**
	 * getFirstPrinter yields a JSONObject, the same one whose shownName field the sync module
	 * reads, and it is delivered here whole as the callback data.
	 */
	public void jsmethod_getFirstPrinter(UZModuleContext moduleContext) {
		moduleContext.success(mBridge.getFirstPrinter(moduleContext.get()), true);
	}

	public void jsmethod_getPrinterInfo(UZModuleContext moduleContext) {
		moduleContext.success(mBridge.getPrinterInfo(), true);
	}
	
	public void jsmethod_getPrinterName(UZModuleContext moduleContext) {
		moduleContext.success(mBridge.getPrinterName(), false, true);
	}

	public void jsmethod_getPrinterAddress(UZModuleContext moduleContext) {
		moduleContext.success(mBridge.getPrinterAddress(), false, true);
	}

	public void jsmethod_getPrinterState(UZModuleContext moduleContext) {
		moduleContext.success(mBridge.getPrinterState(), false, true);
	}

	/**
	 * Reports the open state through which callback fires rather than through a value: success
	 * with no data when open, otherwise error with no code or message.
	 */
	public void jsmethod_isPrinterOpened(UZModuleContext moduleContext) {
    	if (mBridge.isPrinterOpened()) {
    		moduleContext.success((JSONObject)null, true);
    	} else {
    		moduleContext.error(null, null, true);
    	}
	}

	public void jsmethod_openPrinter(UZModuleContext moduleContext) {
    	// Two paths lead to the same empty error: openPrinter returning false, or the bridge
    	// invoking fail. On success the callback receives the JSONObject the bridge supplies.
    	if (!mBridge.openPrinter(moduleContext.get(), new LPAPIBridge.IResponse() {
			
			@Override
			void success(JSONObject data) {
				moduleContext.success(data, true);
			}
			
			@Override
			void fail(String data) {
				moduleContext.error(null, null, true);
			}
		}))
    		moduleContext.error(null, null, true);
	}

	/**
	 * Unlike openPrinter, the success payload is turned into text with toString and sent flagged
	 * as JSON, rather than being passed as an object.
	 */
	public void jsmethod_reopenPrinter(UZModuleContext moduleContext) {
    	if (!mBridge.reopenPrinter(new LPAPIBridge.IResponse() {
			
			@Override
			void success(JSONObject data) {
				moduleContext.success(data.toString(), true, true);
			}
			
			@Override
			void fail(String data) {
				moduleContext.error(null, null, true);
			}
		}))
    		moduleContext.error(null, null, true);
	}

	/**
	 * No success or error fires for closing; the context is only interrupted, so script code gets
	 * no confirmation.
	 */
	public void jsmethod_closePrinter(UZModuleContext moduleContext) {
    	mBridge.closePrinter();
    	moduleContext.interrupt();
	}

	public void jsmethod_printImage(UZModuleContext moduleContext) {
    	// When printImage accepts the request, a success with null data and false as its last
    	// argument is sent, which leaves the callback registered so the bridge's success string or
    	// fail can still be delivered through it. A refused request sends a single error instead.
    	if (mBridge.printImage(moduleContext.get(), new LPAPIBridge.IResponse() {
			
			@Override
			void success(String data) {
				moduleContext.success(data, false, true);
			}
			
			@Override
			void fail(String data) {
				moduleContext.error(null, null, true);
			}
		}))
    		moduleContext.success((JSONObject)null, false);
    	else
    		moduleContext.error(null, null, true);
	}

	public void jsmethod_startJob(UZModuleContext moduleContext) {
    	// startJob reads its settings from the request parameters; the outcome is only a success
    	// or error signal with no data.
    	if (mBridge.startJob(moduleContext.get()))
    		moduleContext.success((JSONObject)null, true);
    	else
    		moduleContext.error(null, null, true);
	}

	public void jsmethod_startPage(UZModuleContext moduleContext) {
    	if (mBridge.startPage())
    		moduleContext.success((JSONObject)null, true);
    	else
    		moduleContext.error(null, null, true);
	}

	public void jsmethod_abortJob(UZModuleContext moduleContext) {
    	mBridge.abortJob();
    	moduleContext.interrupt();
	}

	public void jsmethod_cancel(UZModuleContext moduleContext) {
    	mBridge.cancel();
    	moduleContext.interrupt();
	}

	public void jsmethod_endPage(UZModuleContext moduleContext) {
    	mBridge.endPage();
    	moduleContext.interrupt();
	}

	public void jsmethod_endJob(UZModuleContext moduleContext) {
    	mBridge.endJob();
    	moduleContext.interrupt();
	}

	public void jsmethod_commitJob(UZModuleContext moduleContext) {
    	// Uses the same two-stage pattern as printImage: an immediate data-less success if
    	// commitJob accepts the job, followed by a string from the bridge's success or an error
    	// from fail.
    	if (mBridge.commitJob(moduleContext.get(), new LPAPIBridge.IResponse() {
			
			@Override
			void success(String data) {
				moduleContext.success(data, false, true);
			}
			
			@Override
			void fail(String data) {
				moduleContext.error(null, null, true);
			}
		}))
    		moduleContext.success((JSONObject)null, false);
    	else
    		moduleContext.error(null, null, true);
	}

	public void jsmethod_getJobPages(UZModuleContext moduleContext) {
    	JSONArray jobPages = mBridge.getJobPages();
    	// Unlike getAllPrinterAddresses, a null or empty page list becomes the JSON text "[]", so
    	// this result always parses as an array.
    	if (null != jobPages && jobPages.length() > 0) {
    		moduleContext.success(jobPages.toString(), true, true);
    	} else {
    		moduleContext.success("[]", true, true);
    	}
	}

	public void jsmethod_getItemHorizontalAlignment(UZModuleContext moduleContext) {
		// The getters convert the bridge's value with String.valueOf and send it as plain text, so
		// an int 2 arrives in script code as "2".
		moduleContext.success(String.valueOf(mBridge.getItemHorizontalAlignment()), false, true);
	}

	public void jsmethod_getItemVerticalAlignment(UZModuleContext moduleContext) {
		moduleContext.success(String.valueOf(mBridge.getItemVerticalAlignment()), false, true);
	}

	public void jsmethod_getItemOrientation(UZModuleContext moduleContext) {
		moduleContext.success(String.valueOf(mBridge.getItemOrientation()), false, true);
	}

	public void jsmethod_getItemPenAlignment(UZModuleContext moduleContext) {
		moduleContext.success(String.valueOf(mBridge.getItemPenAlignment()), false, true);
	}

	public void jsmethod_setItemHorizontalAlignment(UZModuleContext moduleContext) {
    	// Setters take the new value from the request parameters; false from the bridge yields an
    	// error with no code or message.
    	if (mBridge.setItemHorizontalAlignment(moduleContext.get()))
    		moduleContext.success((JSONObject)null, true);
		else
			moduleContext.error(null, null, true);
	}

	public void jsmethod_setItemVerticalAlignment(UZModuleContext moduleContext) {
    	if (mBridge.setItemVerticalAlignment(moduleContext.get()))
    		moduleContext.success((JSONObject)null, true);
		else
			moduleContext.error(null, null, true);
	}

	public void jsmethod_setItemOrientation(UZModuleContext moduleContext) {
    	if (mBridge.setItemOrientation(moduleContext.get()))
    		moduleContext.success((JSONObject)null, true);
		else
			moduleContext.error(null, null, true);
	}

	public void jsmethod_setItemPenAlignment(UZModuleContext moduleContext) {
    	if (mBridge.setItemPenAlignment(moduleContext.get()))
    		moduleContext.success((JSONObject)null, true);
		else
			moduleContext.error(null, null, true);
	}

	public void jsmethod_drawText(UZModuleContext moduleContext) {
    	// Drawing calls pass their parameters to the bridge and fire no callback. Every draw and
    	// fill method below follows this pattern, differing only in which bridge method it calls.
    	mBridge.drawText(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_drawRichText(UZModuleContext moduleContext) {
    	mBridge.drawRichText(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_draw1DBarcode(UZModuleContext moduleContext) {
    	mBridge.draw1DBarcode(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_draw2DPdf417(UZModuleContext moduleContext) {
    	mBridge.draw2DPdf417(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_draw2DQRCode(UZModuleContext moduleContext) {
    	mBridge.draw2DQRCode(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_drawImage(UZModuleContext moduleContext) {
    	mBridge.drawImage(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_drawLine(UZModuleContext moduleContext) {
    	mBridge.drawLine(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_drawDashLine(UZModuleContext moduleContext) {
    	mBridge.drawDashLine(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_drawCircle(UZModuleContext moduleContext) {
    	mBridge.drawCircle(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_drawEllipse(UZModuleContext moduleContext) {
    	mBridge.drawEllipse(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_drawRectangle(UZModuleContext moduleContext) {
    	mBridge.drawRectangle(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_drawRoundRectangle(UZModuleContext moduleContext) {
    	mBridge.drawRoundRectangle(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_fillCircle(UZModuleContext moduleContext) {
    	mBridge.fillCircle(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_fillEllipse(UZModuleContext moduleContext) {
    	mBridge.fillEllipse(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_fillRectangle(UZModuleContext moduleContext) {
    	mBridge.fillRectangle(moduleContext.get());
    	moduleContext.interrupt();
	}

	public void jsmethod_fillRoundRectangle(UZModuleContext moduleContext) {
    	mBridge.fillRoundRectangle(moduleContext.get());
    	moduleContext.interrupt();
	}
}
