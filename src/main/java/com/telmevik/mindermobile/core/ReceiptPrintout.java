/*
 * Lays out a receipt as a white bitmap. Callers queue text, labelled pairs, blank lines and images
 * as Item entries, then getBitmap turns them into positioned DrawingItem entries and paints them.
 * Layout runs top to bottom from the top padding. Each item's indent level picks its x column and
 * decides whether it shares the previous row. The per-type paints, paper size, spacing and indent
 * columns are set in the constructor and shared by every layout pass. Text wraps before the next
 * column or the paper edge, and images are scaled to the usable width.
 */
package com.telmevik.mindermobile.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;

public class ReceiptPrintout {
	/**
	 * Centre items are drawn with a centre-aligned paint copy at half the paper width.
	 */
	public enum HorizontalAlignment {
		Left, Centre
	};
	
	/**
	 * Picks the Paint from _paints for an item. An item made by addImage or addBlankLine keeps the
	 * default Content.
	 */
	public enum ItemType {
		Title, Image, Label, Delimiter, Content, Footer 
	}
	
	/**
	 * One positioned element to draw. For text, Y is the baseline passed to drawText. For an
	 * image, ImageDestRect holds the drawn area.
	 */
	private class DrawingItem {
		int X, Y;
		Paint Paint = null;
		String Text = "";
		
		String ImageBase64Encoded = null;
		Rect ImageSourceRect = null;
		Rect ImageDestRect = null;
		
		DrawingItem(int x, int y, Paint paint) {
			X = x; Y = y; Paint = paint;
		}
		
		/**
		 * Shares the Paint and Rect references with the source rather than copying them.
		 */
		DrawingItem(DrawingItem source) {
			X = source.X; Y = source.Y; 
			Paint = source.Paint;
			Text = source.Text;
			ImageBase64Encoded = source.ImageBase64Encoded;
			ImageSourceRect = source.ImageSourceRect;
			ImageDestRect = source.ImageDestRect;
		}
		
		boolean IsImage() {
			return ImageBase64Encoded != null;
		}
		
		/**
		 * Text height comes from the bounds of the first character only. Blank text is measured as
		 * "A", so an empty line still takes up height.
		 */
		private int getHeight() {
			int height;
			
			if (!IsImage()) {
				Rect bounds = new Rect();
				String text = Text;
				if (text != null) {
					if (text.trim().isEmpty())
						text = "A";
				}
				Paint.getTextBounds(text, 0, 1, bounds);
				height = bounds.height();
			}
			else
				height = ImageDestRect.height();
			
			return height;
		}
		
		private float getTextWidth(String text) {
			return Paint.measureText(text);
		}
		
		int getEndY() {
			return Y + getHeight();
		}
		
		/**
		 * Splits Text into lines that fit between X and the given right edge. Each further line starts
		 * lineGap below the end of the one before. Only continuation lines are trimmed.
		 */
		ArrayList<DrawingItem> wrapLines(int rightEdge, int lineGap) {
			// Example: with X 0 and rightEdge 260, text wider than 260 is cut back to the last
			// space that fits. The rest starts the next line, lineGap below this line's end.
			int availableWidth = rightEdge - X;
			
			String remainder = Text;
			ArrayList<DrawingItem> wrappedLines = new ArrayList<DrawingItem>();
			
			String visiblePart = truncateStringToFit(remainder, availableWidth);
			DrawingItem lineItem = new DrawingItem(this);
			lineItem.Text = visiblePart;
			wrappedLines.add(lineItem);
			
			// Stops once a pass keeps the whole remainder. The untrimmed length is used to
			// advance, so no characters are skipped.
			while (visiblePart.length() < remainder.length()) {
				int lineY = lineItem.getEndY() + lineGap;
				remainder = remainder.substring(visiblePart.length());
				
				visiblePart = truncateStringToFit(remainder, availableWidth);
				
				lineItem = new DrawingItem(this);
				lineItem.Y = lineY;
				// Trimming drops the space left at the front of the remainder where the cut was
				// made.
				lineItem.Text = visiblePart.trim();
				wrappedLines.add(lineItem);
			}
			
			return wrappedLines;
		}
		
		private String truncateStringToFit(String original, int availableWidth) {
			String working = original;
			float valueLength = getTextWidth(working);
			
			// Drops words from the end while any remain after the first character; otherwise it
			// drops one character. Each cut is measured again.
			while (valueLength > availableWidth) {
				int lastSpace = working.lastIndexOf(" ");
				if (lastSpace >= 1) working = working.substring(0, lastSpace);
				else working = working.substring(0, working.length() - 1); //Just chop one!!
				valueLength = getTextWidth(working);
			}
			
			return working;
		}
	}
	//############################################################################
	
	public class Item {
		/**
		 * Text is ignored when ImageBase64Encoded is set. IndentLevel indexes _indentXPositions.
		 */
		String Text = "";
		String ImageBase64Encoded = null;
		ItemType Type = ItemType.Content;
		HorizontalAlignment HAlign = HorizontalAlignment.Left;
		int IndentLevel = 0;
		
		private Item() {}
	}
	//############################################################################
	
	private ArrayList<Integer> _indentXPositions;
	private ArrayList<Item> _items = new ArrayList<Item>();
	private int _paperWidth, _topPadding, _bottomPadding, _lineSpacing;
	private HashMap<ItemType,Paint> _paints;
	
	//############################################################################
	//PUBLIC METHODS
	//############################################################################
	
	/**
	 * Create a new instance of ReceiptPrintout.
	 * @param indentCount Number of indent levels supported.
	 */
	public ReceiptPrintout(int indentCount) {
		setDefaultPaints(); //NB. Subsequent additions to the _paints property are fine.
		setDefaultPaper();
		setDefaultLineSpacing();
		// Only counts 2 and 3 add columns beyond x 0. Any other count leaves a single column.
		setdefaultIndents(indentCount);
	}
	
	public Bitmap getBitmap() {
		ArrayList<DrawingItem> drawingItems = createDrawingItems();
		return createBitmap(drawingItems);
	}
	
	public Item addText(ItemType type, String text) {
		return addText(type, text, HorizontalAlignment.Left);
	}
	
	public Item addText(ItemType type, String text, HorizontalAlignment hAlign) {
		return addText(type, text, hAlign, 0);	
	}
	
	/**
	 * Label at indent 0 and content at indent 1, so both share a row, with the label wrapping
	 * before column 1.
	 */
	public ArrayList<Item> addLabelledText(String label, String content) {
		return addLabelledText(label, content, null);
	}
	
	/**
	 * An empty Content item, which advances one line of default text height.
	 */
	public Item addBlankLine() {
		Item item = new Item();
		_items.add(item); return item;
	}
	
	public Item addImage(String resourceName) {
		Item item = new Item();
		
		// Items whose data does not decode to a Bitmap are dropped when the layout is built.
		item.ImageBase64Encoded = ImageUtils.GetBitmapBase64StringDynamic(resourceName);
		
		_items.add(item); return item;
	}
	
	//############################################################################
	//PRIVATE METHODS
	//############################################################################
	
	private Item addText(ItemType type, String text, HorizontalAlignment hAlign, int indent) {
		Item item = new Item();
		
		item.Type = type;
		item.Text = text;
		item.IndentLevel = indent;
		item.HAlign = hAlign;
		
		_items.add(item); return item;
	}
	
	/**
	 * With a delimiter the content moves to indent 2. This needs three indent columns, or get()
	 * fails during layout.
	 */
	private ArrayList<Item> addLabelledText(String label, String value, String delimiter) {
		ArrayList<Item> items = new ArrayList<Item>();
		int indent = 0;
		
		items.add(addText(ItemType.Label, label, HorizontalAlignment.Left, indent));
		indent = 1;
		
		if (delimiter != null) {
			items.add(addText(ItemType.Delimiter, delimiter, HorizontalAlignment.Left, indent));
			indent++;
		}
		
		items.add(addText(ItemType.Content, value, HorizontalAlignment.Left, indent));
		
		return items;
	}
	
	private void setDefaultPaints() {
		float fontSize = 26;
		_paints = new HashMap<ItemType,Paint>();
		Paint paint;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK); //NB. Color ignored in drawing of images...
		_paints.put(ItemType.Image, paint);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
		_paints.put(ItemType.Label, paint);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
		_paints.put(ItemType.Content, paint);
		
		// A separate Paint, so changes to the Delimiter paint leave Content untouched.
		paint = new Paint(paint); //NB. Copy constructor..
		_paints.put(ItemType.Delimiter, paint);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(fontSize + 14);
		paint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
		_paints.put(ItemType.Title, paint);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(fontSize - 4);
		paint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
		_paints.put(ItemType.Footer, paint);
	}
	
	private void setDefaultPaper() {
		_paperWidth = 520;
		_topPadding = 40;
		_bottomPadding = 60;
	}
	
	private void setDefaultLineSpacing() {
		_lineSpacing = 16;
	}
	
	/**
	 * Example: a count of 2 gives columns [0, 260], and a count of 3 gives [0, 230, 260].
	 */
	private void setdefaultIndents(int indentLevels) {
		_indentXPositions = new ArrayList<Integer>();
		int indent;
		
		indent = 0;
		_indentXPositions.add(indent);
		indent = 260;
		
		if (indentLevels == 2) _indentXPositions.add(indent);
		if (indentLevels == 3) {
			_indentXPositions.add(230);
			_indentXPositions.add(indent);
		}
	}
	
	private ArrayList<DrawingItem> createDrawingItems() {
		ArrayList<DrawingItem> drawingItems = new ArrayList<DrawingItem>();
		ArrayList<DrawingItem> lineItems = new ArrayList<DrawingItem>();
		
		int lastLineY, nextLineY, lastIndentLevel, imageEndY;
		// imageEndY starts at Integer.MIN_VALUE so that, before any image, the minimum-baseline
		// sum stays far negative and never moves text. Adding positive values to it cannot
		// overflow.
		lastLineY = _topPadding; nextLineY = lastLineY; lastIndentLevel = 0; imageEndY = Integer.MIN_VALUE;
		DrawingItem drawingItem;
		
		//1.Create lines of drawing items based on indent levels...
		for (Item item  : _items) {
			//A deeper indent stays on the current line, otherwise start a new one.
			if (item.IndentLevel <= lastIndentLevel) nextLineY = lastLineY + _lineSpacing;
			
			lineItems.clear();
			// Throws if IndentLevel has no column for the count given to the constructor.
			int xPos = _indentXPositions.get(item.IndentLevel);
			Paint use = _paints.get(item.Type);
			
			if (item.HAlign == HorizontalAlignment.Centre) {
				// Copied so the shared paint in _paints keeps its left alignment.
				use = new Paint(use);
				use.setTextAlign(Paint.Align.CENTER);
			}
			
			drawingItem = new DrawingItem(xPos, nextLineY, use);
			
			if (item.ImageBase64Encoded != null) {
				drawingItem.ImageBase64Encoded = item.ImageBase64Encoded;
				Bitmap image = ImageUtils.GetBitmapFromBase64String(drawingItem.ImageBase64Encoded);
				if (image != null) {
					drawingItems.add(drawingItem);
					int imageWidth = image.getWidth();
					int imageHeight = image.getHeight();
					// Example: a 200x100 image at x 0 gives a ratio of 0.5. The usable width is
					// 520 - 0 = 520, so the scaled height is 260 and the rect runs from Y to Y +
					// 260.
					double imageHeightToWidthRatio = imageHeight / (double) imageWidth;
					int availableWidth = _paperWidth - (xPos * 2);
					double scaledImageHeight = availableWidth * imageHeightToWidthRatio;
					drawingItem.ImageSourceRect = new Rect(0, 0, imageWidth, imageHeight);
					drawingItem.ImageDestRect = new Rect (xPos, nextLineY, availableWidth, nextLineY + (int) scaledImageHeight);
					// Text placed after this point is pushed below the image.
					imageEndY = drawingItem.ImageDestRect.bottom;
					lineItems.add(drawingItem);
				}
			}
			else {
				drawingItem.Text = item.Text;
				drawingItem.Paint = use;
				// Keeps the tops of the glyphs a line spacing below the last image.
				int minBaseline = imageEndY + _lineSpacing + (int) Math.ceil(-use.ascent());
				if (drawingItem.Y < minBaseline) drawingItem.Y = minBaseline;
				// Text followed by a deeper item on the same row wraps before that item's column.
				int wrapWidth = _paperWidth;
				// Position of this item in the queue. Item does not override equals, so this is
				// found by identity.
				int nextIndex = _items.indexOf(item) + 1;
				if (nextIndex < _items.size() && _items.get(nextIndex).IndentLevel > item.IndentLevel)
					wrapWidth = _indentXPositions.get(_items.get(nextIndex).IndentLevel);
				ArrayList<DrawingItem> wrappedLines = drawingItem.wrapLines(wrapWidth, _lineSpacing);
				
				for(DrawingItem wrappedItem : wrappedLines) {
					// Every wrapped line of centred text is centred on x = 260 with the default
					// 520 width.
					if (item.HAlign == HorizontalAlignment.Centre)
						wrappedItem.X = _paperWidth / 2;
					
					drawingItems.add(wrappedItem);
					lineItems.add(wrappedItem);
				}
			}
			
			lastIndentLevel = item.IndentLevel;
			
			// The row ends at the lowest item placed, so the next shallower item starts one line
			// spacing below it.
			for(DrawingItem lineItem : lineItems) {
				int endY = lineItem.getEndY();
				if (endY > lastLineY) lastLineY = endY;
			}
			//NB. LINES can be sub-lined if starting Y is the same... until the first line is startY of overrun...
		}
		
		return drawingItems;
	}
	
	private Bitmap createBitmap(ArrayList<DrawingItem> drawingItems) {
		Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
		background.setColor(Color.WHITE);
		int maxY = 0;
		
		for (DrawingItem drawingItem : drawingItems) {
			int endY = drawingItem.getEndY();
			if (endY > maxY) maxY = endY;
		}
		
		// Example: if the lowest item ends at 300, the bitmap is 520 by 360.
		maxY += _bottomPadding;
		
		Bitmap bitmap = Bitmap.createBitmap(_paperWidth, maxY, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		canvas.drawRect(0, 0, _paperWidth, maxY, background);
		
		for (DrawingItem drawingItem : drawingItems) {
			if (drawingItem.IsImage()) {
				// The image is decoded again here. Failed decodes were already dropped during
				// layout.
				Bitmap image = ImageUtils.GetBitmapFromBase64String(drawingItem.ImageBase64Encoded);
				if (image != null)
					canvas.drawBitmap(image, drawingItem.ImageSourceRect, drawingItem.ImageDestRect, drawingItem.Paint);
			}
			else
				canvas.drawText(drawingItem.Text, drawingItem.X, drawingItem.Y, drawingItem.Paint);
		}
		
		return bitmap;
	}
}
