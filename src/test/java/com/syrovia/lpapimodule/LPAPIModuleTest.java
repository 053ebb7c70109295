/*
 * Drives LPAPIModule and LPAPISyncModule the way a script would. Each call builds a Calls context
 * from a params string written without braces, invokes the module's jsmethod_ method by
 * reflection, and reads back the lines the module sends through callback. Before each test, setUp
 * points the printer list at three fixed entries and the print output at a fresh temporary folder.
 * Pages are fetched through getJobPages, decoded from base64 PNG, and then either sampled with
 * black at 8 dots per millimetre or read back with ZXing.
 */
package com.syrovia.lpapimodule;

import static org.junit.Assert.assertEquals;

import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LPAPIModuleTest {

	// A black PNG of one pixel.
	private static final String PNG = "image:'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABAQAAAAA3bvkkAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg=='";

	@Rule
	public TemporaryFolder mOut = new TemporaryFolder();
	private LPAPIModule mModule = new LPAPIModule(new UZWebView());
	private LPAPISyncModule mSync = new LPAPISyncModule(new UZWebView());

	// Records the callbacks of one call, whose params are written without braces.
	static class Calls extends UZModuleContext {

		LinkedBlockingQueue<String> mLines = new LinkedBlockingQueue<>();

		Calls(String params) {
			// org.json's parser accepts unquoted keys and single-quoted strings. A value with
			// colons, such as an address, must be quoted, as in name:'00:11:22:aa:bb:cd'.
			super("", new JSONObject("{" + params + "}"));
		}

		@Override
		protected void callback(String line) {
			mLines.add(line.trim());
		}

		String next() throws Exception {
			// Callbacks may come from another thread after the call returns. poll waits up to 5
			// seconds and gives null, so a missing callback fails the assertion instead of
			// hanging.
			return mLines.poll(5, TimeUnit.SECONDS);
		}
	}

	@Before
	public void setUp() {
		// The space before B21 is kept, and findsPrintersByTheStartOfTheirName expects B21 to be
		// found despite it.
		System.setProperty("lpapi.printers", "DT20@00:11:22:AA:BB:CC, B21@usb1,DT30@00:11:22:AA:BB:CD");
		// Each printer's output lands in a folder named after it under the temporary root, which
		// printsAnImageAndAJobAfterAnAcknowledgement counts.
		System.setProperty("lpapi.out", mOut.getRoot().getPath());
	}

	private Calls call(String method, String params) throws Exception {
		Calls calls = new Calls(params);
		LPAPIModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(mModule, calls);
		return calls;
	}

	private String sync(String method, String params) throws Exception {
		// String.valueOf turns a boolean result into "true" or "false" and a null result into
		// "null".
		return String.valueOf(LPAPISyncModule.class.getMethod("jsmethod_" + method + "_sync", UZModuleContext.class).invoke(mSync, new Calls(params)));
	}

	private List<BufferedImage> pages() throws Exception {
		List<BufferedImage> pages = new ArrayList<>();
		// substring(8) drops the eight characters of "success ", leaving the JSON array of base64
		// pages.
		for (Object page : new JSONArray(call("getJobPages", "").next().substring(8)))
			pages.add(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode((String) page))));
		return pages;
	}

	private static boolean black(BufferedImage page, double x, double y) {
		// Millimetres are scaled to dots, so 8.5 mm becomes dot 68. The mask drops alpha, so only
		// pure black RGB counts as ink.
		return (page.getRGB((int) (x * 8), (int) (y * 8)) & 0xffffff) == 0;
	}

	@Test
	public void findsPrintersByTheStartOfTheirName() throws Exception {
		assertEquals("success \"DT20,DT30\"", call("getAllPrinters", "name:dt").next());
		assertEquals("success [\"usb1\"]", call("getAllPrinterAddresses", "name:b").next());
		assertEquals("B21", sync("getFirstPrinter", "name:b2"));
	}

	@Test
	public void connectsClosesAndReconnects() throws Exception {
		// The address is given in lower case, so this checks that the match ignores case. Address
		// type 0 is expected for this colon-separated address.
		assertEquals("true", sync("openPrinterSync", "name:'00:11:22:aa:bb:cd'"));
		assertEquals("0", sync("getPrinterAddressType", ""));
		sync("closePrinter", "");
		assertEquals("false", sync("isPrinterOpened", ""));
		// Reopening after close is expected to reconnect to the last printer, DT30, without naming
		// it again.
		assertEquals("true", sync("reopenPrinterSync", ""));
		assertEquals("DT30", sync("getPrinterName", ""));
	}

	@Test
	public void printsAnImageAndAJobAfterAnAcknowledgement() throws Exception {
		assertEquals("success {\"deviceAddrType\":1,\"deviceAddress\":\"usb1\",\"shownName\":\"B21\"}", call("openPrinter", "name:b21").next());
		Calls print = call("printImage", "copies:2," + PNG);
		// The first line is the immediate acceptance, and the second is the later outcome: 2
		// copies of one image give "2".
		assertEquals("success null", print.next());
		assertEquals("success \"2\"", print.next());
		call("startJob", "width:20,height:10");
		call("endPage", "");
		call("startPage", "");
		Calls commit = call("commitJob", "copies:3");
		assertEquals("success null", commit.next());
		// Two pages, the one opened by startJob and the one after endPage, times 3 copies give
		// "6".
		assertEquals("success \"6\"", commit.next());
		// 8 files are expected: 2 from printImage and 6 from commitJob.
		assertEquals(8, new File(mOut.getRoot(), "B21").list().length);
	}

	@Test
	public void composesTurnedPagesAndDropsThem() throws Exception {
		assertEquals("success null", call("startJob", "width:20,height:10,orientation:90").next());
		call("endPage", "");
		call("startPage", "");
		call("endJob", "");
		assertEquals(2, pages().size());
		// A 90-degree job swaps the sides, so the page is 10 mm wide, and 10 times 8 dots gives
		// 80.
		assertEquals(80, pages().get(1).getWidth());
		call("abortJob", "");
		assertEquals("success []", call("getJobPages", "").next());
	}

	@Test
	public void itemSettingsRefuseOtherValues() throws Exception {
		assertEquals("success null", call("setItemOrientation", "orientation:90").next());
		assertEquals("error null", call("setItemOrientation", "orientation:45").next());
		// The refused value 45 must leave the earlier 90 in place.
		assertEquals("success \"90\"", call("getItemOrientation", "").next());
		// No params means a missing alignment, which the bridge reads as -1.
		assertEquals("false", sync("setItemPenAlignment", ""));
	}

	@Test
	public void wrapsOnlyRichText() throws Exception {
		call("startJob", "width:20,height:20");
		call("drawText", "text:'wide wide wide',x:0,y:0,width:10,height:20,fontHeight:3");
		call("drawRichText", "text:'wide wide wide',x:10,y:0,width:10,height:20,fontHeight:3,fontStyle:1");
		call("endJob", "");
		boolean[] secondLine = new boolean[2];
		for (double x = 0; x < 20; x += 0.125)
			secondLine[(int) x / 10] |= black(pages().get(0), x, 5.5);
		assertEquals("[false, true]", Arrays.toString(secondLine));
	}

	@Test
	public void drawsCodesThatReadBack() throws Exception {
		call("startJob", "width:40,height:30");
		call("draw1DBarcode", "text:'LP-0042',x:2,y:2,width:36,height:12,textHeight:3");
		call("endPage", "");
		call("startPage", "");
		call("draw2DQRCode", "text:'qr text',x:5,y:2,width:25");
		call("endPage", "");
		call("startPage", "");
		call("draw2DPdf417", "text:'pdf text',x:2,y:2,width:36,height:26");
		call("endJob", "");
		List<String> texts = new ArrayList<>();
		for (BufferedImage page : pages()) {
			int width = page.getWidth(), height = page.getHeight();
			// MultiFormatReader tries its known formats on each whole page, so each page must
			// carry exactly one readable code.
			texts.add(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, page.getRGB(0, 0, width, height, null, 0, width))))).getText());
		}
		assertEquals(List.of("LP-0042", "qr text", "pdf text"), texts);
	}

	@Test
	public void drawsImagesLinesAndShapes() throws Exception {
		call("startJob", "width:40,height:20");
		call("drawImage", "x:1,y:1,width:8,height:8," + PNG);
		call("drawDashLine", "x1:10,y1:1,x2:20,y2:1,lineWidth:1,dashLen:2");
		call("setItemPenAlignment", "alignment:1");
		call("drawCircle", "x:30,y:10,radius:5,lineWidth:1");
		call("fillRoundRectangle", "x:10,y:10,width:8,height:8,cornerWidth:2,cornerHeight:2");
		call("endJob", "");
		BufferedImage page = pages().get(0);
		boolean[] ink = {black(page, 8.5, 8.5), black(page, 9.5, 8.5), black(page, 11, 1), black(page, 13, 1), black(page, 34.2, 10),
				black(page, 30, 10), black(page, 14, 14), black(page, 10.1, 10.1)};
		// Pairs of samples are checked in turn. Inside and just outside the 8 mm image. Inside the
		// first 2 mm dash and inside the following gap. Inside the 1 mm outline, drawn within
		// radius 5 because pen alignment is 1, and at the circle's empty centre. The middle of the
		// filled rectangle and a point cut off by its rounded corner.
		assertEquals("[true, false, true, false, true, false, true, false]", Arrays.toString(ink));
	}

	@Test
	public void refusesWhatCannotBeDone() throws Exception {
		assertEquals("error null", call("openPrinter", "name:XX").next());
		// A fresh module has never opened a printer, so there is nothing to reopen.
		assertEquals("false", sync("reopenPrinter", ""));
		assertEquals("error null", call("startJob", "width:0,height:10").next());
		// The test expects an empty string here, not an empty JSON array.
		assertEquals("success \"\"", call("getAllPrinterAddresses", "name:XX").next());
		assertEquals("success []", call("getJobPages", "").next());
		call("startJob", "width:20,height:10");
		// A job exists but no printer is connected, so the commit must fail.
		assertEquals("error null", call("commitJob", "").next());
		assertEquals("error null", call("printImage", PNG).next());
		call("cancel", "");
		// After cancel, no job remains for startPage to open a page in.
		assertEquals("error null", call("startPage", "").next());
	}
}
