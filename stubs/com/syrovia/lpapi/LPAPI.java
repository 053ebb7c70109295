package com.syrovia.lpapi;

import com.google.zxing.*;
import com.google.zxing.common.BitMatrix;
import com.syrovia.printer.IDzPrinter.PrinterInfo;
import com.syrovia.printer.IDzPrinter.PrinterState;

import java.awt.*;
import java.awt.font.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.text.AttributedString;
import java.util.*;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the label-printer SDK, which drives a Bluetooth label printer that is not here.
 * The paired printers come from the setting lpapi.printers ("name@address,..."). The folder
 * <setting lpapi.out, default printed>/<printer name> stands for the printer: printing writes each
 * page, once a copy, into it as PNG. Pages are drawn at 8 dots per millimetre.
 */
public class LPAPI {

	// Hears how a connect or print ended: error is null on success.
	public interface Callback {
		void onResult(int pages, String error);
	}

	private interface Item {
		void draw(Graphics2D g, double width, double height);
	}

	private static final int DOTS = 8;

	private volatile PrinterState mState = PrinterState.Disconnected;
	private volatile PrinterInfo mPrinter;
	private PrinterInfo mLastPrinter;
	private volatile boolean mCancelled;
	private double mJobWidth;
	private double mJobHeight;
	private int mJobOrientation;
	// The ended pages of the job, null when there is no job; mGraphics draws on the open page.
	private List<BufferedImage> mPages;
	private BufferedImage mPage;
	private Graphics2D mGraphics;
	private int mHorizontalAlignment;
	private int mVerticalAlignment;
	private int mOrientation;
	private int mPenAlignment;

	// The paired printers whose name starts with the given one, case ignored.
	public List<PrinterInfo> getAllPrinters(String name) {
		List<PrinterInfo> printers = new ArrayList<>();
		for (String printer : System.getProperty("lpapi.printers", "").split(",")) {
			String[] parts = printer.trim().split("@", 2);
			if (parts.length == 2 && parts[0].regionMatches(true, 0, name, 0, name.length()))
				printers.add(new PrinterInfo(parts[0], parts[1]));
		}
		return printers;
	}

	// Connects to the printer of that name or address (empty: the first) on a thread of its own,
	// or with a null callback before returning.
	public boolean openPrinter(String name, Callback callback) {
		return open(find(name), callback);
	}

	public boolean reopenPrinter(Callback callback) {
		return open(mLastPrinter, callback);
	}

	public void closePrinter() {
		mPrinter = null;
		mState = PrinterState.Disconnected;
	}

	public PrinterState getPrinterState() {
		return mState;
	}

	public PrinterInfo getPrinterInfo() {
		return mPrinter;
	}

	private PrinterInfo find(String name) {
		for (PrinterInfo printer : getAllPrinters(""))
			if (name.isEmpty() || name.equalsIgnoreCase(printer.shownName) || name.equalsIgnoreCase(printer.deviceAddress))
				return printer;
		return null;
	}

	private boolean open(PrinterInfo printer, Callback callback) {
		if (null == printer)
			return false;
		closePrinter();
		mLastPrinter = printer;
		mState = PrinterState.Connecting;
		if (null == callback)
			return connect(printer, (pages, error) -> {});
		new Thread(() -> connect(printer, callback)).start();
		return true;
	}

	private boolean connect(PrinterInfo printer, Callback callback) {
		File folder = folder(printer);
		boolean connected = folder.mkdirs() || folder.isDirectory();
		mPrinter = connected ? printer : null;
		mState = connected ? PrinterState.Connected : PrinterState.Disconnected;
		callback.onResult(0, connected ? null : "cannot reach " + printer.shownName);
		return connected;
	}

	private static File folder(PrinterInfo printer) {
		return new File(System.getProperty("lpapi.out", "printed"), printer.shownName);
	}

	// Starts a job of that size, turned by orientation degrees, with its first page open.
	public boolean startJob(double width, double height, int orientation) {
		if (width <= 0 || height <= 0)
			return false;
		abortJob();
		mJobWidth = width;
		mJobHeight = height;
		mJobOrientation = orientation;
		mPages = new ArrayList<>();
		return startPage();
	}

	// Opens a page unless one is open.
	public boolean startPage() {
		if (null == mPages)
			return false;
		if (null == mGraphics) {
			boolean side = mJobOrientation % 180 != 0;
			double width = side ? mJobHeight : mJobWidth, height = side ? mJobWidth : mJobHeight;
			mPage = new BufferedImage((int) Math.round(width * DOTS), (int) Math.round(height * DOTS), BufferedImage.TYPE_BYTE_BINARY);
			mGraphics = mPage.createGraphics();
			mGraphics.setColor(Color.WHITE);
			mGraphics.fillRect(0, 0, mPage.getWidth(), mPage.getHeight());
			mGraphics.setColor(Color.BLACK);
			mGraphics.scale(DOTS, DOTS);
			turn(mGraphics, width / 2, height / 2, mJobOrientation, mJobWidth, mJobHeight);
		}
		return true;
	}

	public void endPage() {
		if (null == mGraphics)
			return;
		mGraphics.dispose();
		mGraphics = null;
		mPages.add(mPage);
	}

	public void endJob() {
		endPage();
	}

	public void abortJob() {
		endPage();
		mPages = null;
	}

	public void cancel() {
		mCancelled = true;
		abortJob();
	}

	public List<byte[]> getJobPages() {
		List<byte[]> pages = new ArrayList<>();
		if (null != mPages)
			for (BufferedImage page : mPages) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				try {
					ImageIO.write(page, "png", png);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				pages.add(png.toByteArray());
			}
		return pages;
	}

	public boolean commitJob(int copies, Callback callback) {
		endJob();
		return print(mPages, copies, callback);
	}

	public boolean printImage(byte[] png, int copies, Callback callback) {
		BufferedImage image = read(png);
		return null != image && print(List.of(image), copies, callback);
	}

	private boolean print(List<BufferedImage> pages, int copies, Callback callback) {
		if (mState != PrinterState.Connected || null == pages || pages.isEmpty())
			return false;
		File folder = folder(mPrinter);
		mState = PrinterState.Printing;
		mCancelled = false;
		new Thread(() -> {
			int printed = 0;
			String error = null;
			try {
				int number = folder.list().length;
				for (int copy = 0; copy < copies; copy++)
					for (BufferedImage page : pages) {
						if (mCancelled)
							throw new IOException("cancelled");
						ImageIO.write(page, "png", new File(folder, ++number + ".png"));
						printed++;
					}
			} catch (IOException e) {
				error = e.getMessage();
			}
			if (mState == PrinterState.Printing)
				mState = PrinterState.Connected;
			callback.onResult(printed, error);
		}).start();
		return true;
	}

	private static BufferedImage read(byte[] png) {
		try {
			return ImageIO.read(new ByteArrayInputStream(png));
		} catch (IOException e) {
			return null;
		}
	}

	public int getItemHorizontalAlignment() {
		return mHorizontalAlignment;
	}

	public boolean setItemHorizontalAlignment(int alignment) {
		if (alignment < 0 || alignment > 2)
			return false;
		mHorizontalAlignment = alignment;
		return true;
	}

	public int getItemVerticalAlignment() {
		return mVerticalAlignment;
	}

	public boolean setItemVerticalAlignment(int alignment) {
		if (alignment < 0 || alignment > 2)
			return false;
		mVerticalAlignment = alignment;
		return true;
	}

	public int getItemOrientation() {
		return mOrientation;
	}

	public boolean setItemOrientation(int orientation) {
		if (orientation < 0 || orientation > 270 || orientation % 90 != 0)
			return false;
		mOrientation = orientation;
		return true;
	}

	public int getItemPenAlignment() {
		return mPenAlignment;
	}

	public boolean setItemPenAlignment(int alignment) {
		if (alignment < 0 || alignment > 1)
			return false;
		mPenAlignment = alignment;
		return true;
	}

	// wrap: the text is wrapped into lines inside the box. fontStyle: 1 bold, 2 italic.
	public boolean drawText(String text, double x, double y, double width, double height, double fontHeight, int fontStyle, boolean wrap) {
		return item(x, y, width, height, (g, w, h) -> text(g, text, font(fontHeight, fontStyle), w, h, wrap, mHorizontalAlignment, mVerticalAlignment));
	}

	// CODE 128, with the text printed under the bars unless textHeight is 0.
	public boolean draw1DBarcode(String text, double x, double y, double width, double height, double textHeight) {
		return code(text, BarcodeFormat.CODE_128, x, y, width, height, textHeight);
	}

	public boolean draw2DQRCode(String text, double x, double y, double width) {
		return code(text, BarcodeFormat.QR_CODE, x, y, width, width, 0);
	}

	public boolean draw2DPdf417(String text, double x, double y, double width, double height) {
		return code(text, BarcodeFormat.PDF_417, x, y, width, height, 0);
	}

	public boolean drawImage(byte[] png, double x, double y, double width, double height) {
		BufferedImage image = read(png);
		return null != image && item(x, y, width, height, (g, w, h) -> g.drawImage(image, AffineTransform.getScaleInstance(w / image.getWidth(), h / image.getHeight()), null));
	}

	public boolean drawLine(double x1, double y1, double x2, double y2, double lineWidth, double dashLen) {
		float[] dash = dashLen > 0 ? new float[] {(float) dashLen} : null;
		return shape(new Line2D.Double(x1, y1, x2, y2), new BasicStroke((float) lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0));
	}

	public boolean drawRectangle(double x, double y, double width, double height, double lineWidth, boolean fill) {
		return outline(new Rectangle2D.Double(), x, y, width, height, lineWidth, fill);
	}

	public boolean drawRoundRectangle(double x, double y, double width, double height, double cornerWidth, double cornerHeight, double lineWidth, boolean fill) {
		return outline(new RoundRectangle2D.Double(0, 0, 0, 0, 2 * cornerWidth, 2 * cornerHeight), x, y, width, height, lineWidth, fill);
	}

	public boolean drawEllipse(double x, double y, double width, double height, double lineWidth, boolean fill) {
		return outline(new Ellipse2D.Double(), x, y, width, height, lineWidth, fill);
	}

	// Pen alignment 1 draws the outline inside the edge.
	private boolean outline(RectangularShape shape, double x, double y, double width, double height, double lineWidth, boolean fill) {
		double inset = fill ? 0 : mPenAlignment * lineWidth / 2;
		shape.setFrame(x + inset, y + inset, width - 2 * inset, height - 2 * inset);
		return shape(shape, fill ? null : new BasicStroke((float) lineWidth));
	}

	// A null stroke fills the shape.
	private boolean shape(Shape shape, Stroke stroke) {
		if (null == mGraphics)
			return false;
		if (null == stroke) {
			mGraphics.fill(shape);
		} else {
			mGraphics.setStroke(stroke);
			mGraphics.draw(shape);
		}
		return true;
	}

	// A code of whole dots a module, as large as fits the box; CODE 128's bars fill its height.
	private boolean code(String text, BarcodeFormat format, double x, double y, double width, double height, double textHeight) {
		BitMatrix matrix;
		try {
			matrix = new MultiFormatWriter().encode(text, format, 0, 0, Map.of(EncodeHintType.MARGIN, 0));
		} catch (WriterException | IllegalArgumentException e) {
			return false;
		}
		boolean bars = format == BarcodeFormat.CODE_128;
		return item(x, y, width, height, (g, w, h) -> {
			double codeHeight = h - textHeight;
			double unit = Math.max(1, Math.floor(DOTS * Math.min(w / matrix.getWidth(), bars ? w : codeHeight / matrix.getHeight()))) / DOTS;
			double moduleHeight = bars ? codeHeight : unit;
			double left = offset(w, unit * matrix.getWidth(), mHorizontalAlignment);
			double top = bars ? 0 : offset(codeHeight, moduleHeight * matrix.getHeight(), mVerticalAlignment);
			for (int i = 0; i < matrix.getWidth(); i++)
				for (int j = 0; j < matrix.getHeight(); j++)
					if (matrix.get(i, j))
						g.fill(new Rectangle2D.Double(left + i * unit, top + j * moduleHeight, unit, moduleHeight));
			if (textHeight > 0) {
				g.translate(left, codeHeight);
				text(g, text, font(textHeight, 0), unit * matrix.getWidth(), textHeight, false, 1, 0);
			}
		});
	}

	// Draws an item in the box, turned by the item orientation about the box's centre.
	private boolean item(double x, double y, double width, double height, Item item) {
		if (null == mGraphics)
			return false;
		Graphics2D g = (Graphics2D) mGraphics.create();
		boolean side = mOrientation % 180 != 0;
		double w = side ? height : width, h = side ? width : height;
		turn(g, x + width / 2, y + height / 2, mOrientation, w, h);
		item.draw(g, w, h);
		g.dispose();
		return true;
	}

	// Moves g so that an area of width by height drawn at 0, 0 stands turned about x, y.
	private static void turn(Graphics2D g, double x, double y, int degrees, double width, double height) {
		g.translate(x, y);
		g.rotate(Math.toRadians(degrees));
		g.translate(-width / 2, -height / 2);
	}

	private static Font font(double height, int style) {
		return new Font(Font.SANS_SERIF, style & (Font.BOLD | Font.ITALIC), 1).deriveFont((float) height);
	}

	// Lays the text out in one line, or in lines of at most width.
	private static void text(Graphics2D g, String text, Font font, double width, double height, boolean wrap, int horizontal, int vertical) {
		if (text.isEmpty())
			return;
		LineBreakMeasurer measurer = new LineBreakMeasurer(new AttributedString(text, Map.of(TextAttribute.FONT, font)).getIterator(), g.getFontRenderContext());
		List<TextLayout> lines = new ArrayList<>();
		double total = 0;
		while (measurer.getPosition() < text.length()) {
			TextLayout line = measurer.nextLayout(wrap ? (float) width : Float.MAX_VALUE);
			lines.add(line);
			total += line.getAscent() + line.getDescent() + line.getLeading();
		}
		double top = offset(height, total, vertical);
		for (TextLayout line : lines) {
			top += line.getAscent();
			line.draw(g, (float) offset(width, line.getAdvance(), horizontal), (float) top);
			top += line.getDescent() + line.getLeading();
		}
	}

	// Alignment 0 puts the item at the start of the box, 1 in the middle, 2 at the end.
	private static double offset(double box, double size, int alignment) {
		return (box - size) * alignment / 2;
	}
}
