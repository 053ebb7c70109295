/*
 * Offers the same printer bridge operations to script code as synchronous _sync methods, whose
 * result is returned directly in a ModuleResult instead of through callbacks. Bridge methods that
 * normally take a response object receive null here, so only their immediate boolean is returned.
 * Void operations such as drawing, cancelling and closing return nothing. Each module instance has
 * its own bridge field, and job steps issued here go through that one object in call order.
 */
package com.syrovia.lpapimodule;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class LPAPISyncModule extends UZModule {

	/**
	 * This is a separate bridge object from the one held by LPAPIModule; sync calls see only this
	 * instance's state.
	 */
	private LPAPIBridge mBridge = new LPAPIBridge();

	public LPAPISyncModule(UZWebView webView) {
		super(webView);
	}

	public ModuleResult jsmethod_getAllPrinters_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mBridge.getAllPrinters(moduleContext.get()));
	}
	
	public ModuleResult jsmethod_getFirstPrinter_sync(UZModuleContext moduleContext) {
		JSONObject printer = mBridge.getFirstPrinter(moduleContext.get());
		// Returns only the shownName field of the first printer rather than the whole object, or
		// an empty string when the bridge returns null.
		return new ModuleResult(null == printer ? "" : printer.optString("shownName"));
	}
		
	public ModuleResult jsmethod_openPrinter_sync(UZModuleContext moduleContext) {
		// Passing null as the response means nothing is reported later; the value returned is only
		// the bridge's immediate boolean answer.
		return new ModuleResult(mBridge.openPrinter(moduleContext.get(), null));
	}
	
	public ModuleResult jsmethod_openPrinterSync_sync(UZModuleContext moduleContext) {
		// Uses the bridge's openPrinterSync, which takes no response object, instead of
		// openPrinter with a null one.
		return new ModuleResult(mBridge.openPrinterSync(moduleContext.get()));
	}
	
	public ModuleResult jsmethod_getPrinterName_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mBridge.getPrinterName());
	}

	public ModuleResult jsmethod_getPrinterAddress_sync(UZModuleContext moduleContext) {
		// Reads the address from the bridge's LPAPI object directly; a null api and null printer
		// info both give an empty string.
		LPAPI api = mBridge.getApi();
		IDzPrinter.PrinterInfo printerInfo = api==null?null:api.getPrinterInfo();
    	return new ModuleResult(printerInfo==null?"":printerInfo.deviceAddress);
	}
	
	public ModuleResult jsmethod_getPrinterAddressType_sync(UZModuleContext moduleContext) {
		// Returns -1 when there is no api or no printer info; otherwise it returns the printer's
		// deviceAddrType.
		LPAPI api = mBridge.getApi();
		IDzPrinter.PrinterInfo printerInfo = api==null?null:api.getPrinterInfo();
    	return new ModuleResult(printerInfo==null?-1:printerInfo.deviceAddrType);
	}
	
	public ModuleResult jsmethod_isPrinterOpened_sync(UZModuleContext moduleContext) {
    	return new ModuleResult(mBridge.isPrinterOpened());
	}
	
	public void jsmethod_cancel_sync(UZModuleContext moduleContext) {
    	// Void methods like this give script code no return value, so it cannot tell whether the
    	// call succeeded.
    	mBridge.cancel();
	}
	
	public void jsmethod_closePrinter_sync(UZModuleContext moduleContext) {
		mBridge.closePrinter();
	}
	
	public ModuleResult jsmethod_reopenPrinter_sync(UZModuleContext moduleContext) {
		// As in openPrinter_sync, only the immediate boolean from reopenPrinter is returned.
		return new ModuleResult(mBridge.reopenPrinter(null));
	}

	public ModuleResult jsmethod_reopenPrinterSync_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mBridge.reopenPrinterSync());
	}
	
	public ModuleResult jsmethod_startJob_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mBridge.startJob(moduleContext.get()));
	}
	
	public void jsmethod_abortJob_sync(UZModuleContext moduleContext) {
		mBridge.abortJob();
	}
	
	public ModuleResult jsmethod_commitJob_sync(UZModuleContext moduleContext) {
		// commitJob gets no response object here, so only its boolean acceptance reaches script
		// code; the string the async module delivers through success is not available.
		return new ModuleResult(mBridge.commitJob(moduleContext.get(), null));
    }
	
	public ModuleResult jsmethod_startPage_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mBridge.startPage());
	}
	
	public void jsmethod_endPage_sync(UZModuleContext moduleContext) {
		mBridge.endPage();
    }
	
	public void jsmethod_endJob_sync(UZModuleContext moduleContext) {
		mBridge.endJob();
    }
	
	public ModuleResult jsmethod_getItemOrientation_sync(UZModuleContext moduleContext) {
    	// Getters return the bridge's value unconverted, unlike the async module, which sends it
    	// as text via String.valueOf.
    	return new ModuleResult(mBridge.getItemOrientation());
	}
	
	public ModuleResult jsmethod_setItemOrientation_sync(UZModuleContext moduleContext) {
    	return new ModuleResult(mBridge.setItemOrientation(moduleContext.get()));
	}
	
	public ModuleResult jsmethod_getItemHorizontalAlignment_sync(UZModuleContext moduleContext) {
    	return new ModuleResult(mBridge.getItemHorizontalAlignment());
	}
	
	public ModuleResult jsmethod_setItemHorizontalAlignment_sync(UZModuleContext moduleContext) {
    	return new ModuleResult(mBridge.setItemHorizontalAlignment(moduleContext.get()));
	}
	
	public ModuleResult jsmethod_getItemVerticalAlignment_sync(UZModuleContext moduleContext) {
    	return new ModuleResult(mBridge.getItemVerticalAlignment());
	}
	
	public ModuleResult jsmethod_setItemVerticalAlignment_sync(UZModuleContext moduleContext) {
    	return new ModuleResult(mBridge.setItemVerticalAlignment(moduleContext.get()));
	}
	
	public ModuleResult jsmethod_getItemPenAlignment_sync(UZModuleContext moduleContext) {
    	return new ModuleResult(mBridge.getItemPenAlignment());
	}
	
	public ModuleResult jsmethod_setItemPenAlignment_sync(UZModuleContext moduleContext) {
    	return new ModuleResult(mBridge.setItemPenAlignment(moduleContext.get()));
	}
	
	public void jsmethod_drawText_sync(UZModuleContext moduleContext) {
		// Drawing methods forward the parameter object and return nothing. The remaining draw and
		// fill methods below follow this pattern.
		mBridge.drawText(moduleContext.get());
	}
	
	public void jsmethod_drawRichText_sync(UZModuleContext moduleContext) {
    	mBridge.drawRichText(moduleContext.get());
	}
	
	public void jsmethod_draw1DBarcode_sync(UZModuleContext moduleContext) {
    	mBridge.draw1DBarcode(moduleContext.get());
	}
	
	public void jsmethod_draw2DQRCode_sync(UZModuleContext moduleContext) {
    	mBridge.draw2DQRCode(moduleContext.get());
	}
	
	public void jsmethod_draw2DPdf417_sync(UZModuleContext moduleContext) {
    	mBridge.draw2DPdf417(moduleContext.get());
	}
	
	public void jsmethod_drawRectangle_sync(UZModuleContext moduleContext) {
    	mBridge.drawRectangle(moduleContext.get());
	}
	
	public void jsmethod_fillRectangle_sync(UZModuleContext moduleContext) {
    	mBridge.fillRectangle(moduleContext.get());
	}
	
	public void jsmethod_drawRoundRectangle_sync(UZModuleContext moduleContext) {
    	mBridge.drawRoundRectangle(moduleContext.get());
	}
	
	public void jsmethod_fillRoundRectangle_sync(UZModuleContext moduleContext) {
    	mBridge.fillRoundRectangle(moduleContext.get());
	}
	
	public void jsmethod_drawEllipse_sync(UZModuleContext moduleContext) {
    	mBridge.drawEllipse(moduleContext.get());
	}
	
	public void jsmethod_fillEllipse_sync(UZModuleContext moduleContext) {
    	mBridge.fillEllipse(moduleContext.get());
	}
	
	public void jsmethod_drawCircle_sync(UZModuleContext moduleContext) {
    	mBridge.drawCircle(moduleContext.get());
	}
	
	public void jsmethod_fillCircle_sync(UZModuleContext moduleContext) {
    	mBridge.fillCircle(moduleContext.get());
	}

	public void jsmethod_drawLine_sync(UZModuleContext moduleContext) {
    	mBridge.drawLine(moduleContext.get());
	}
	
	public void jsmethod_drawDashLine_sync(UZModuleContext moduleContext) {
    	mBridge.drawDashLine(moduleContext.get());
	}
	
	public void jsmethod_drawImage_sync(UZModuleContext moduleContext) {
    	mBridge.drawImage(moduleContext.get());
	}
}
