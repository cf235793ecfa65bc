/*
 * Arranges child views left to right in rows, wrapping to a new row when the next child would pass
 * the available width, and can create its own children as clickable TextViews from a tag list.
 * onMeasure groups the measured children into Line objects kept in lines and sizes the height from
 * them. onLayout then places each Line, so it depends on the rows from the latest measure pass.
 */
package io.cymeria.hd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.cymeria.app.R;
import io.cymeria.hd.model.TagList;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends RelativeLayout {
	
	private int itemBackground;
	/**
	 * Pixel gaps between items in a row and between rows; field initialisers run after the
	 * superclass constructor, so dpToPx can already reach resources.
	 */
	private int horizontalSpacing = dpToPx(10);
	private int verticalSpacing = dpToPx(10);
	private int textColor;
	
	private int textSize;
	private int itemPaddingH;
	private int itemPaddingV;
	private List<Line> lines = new ArrayList<Line>();
	private Line currentLine;
	private int currentLineWidth = 0;

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {		
		super(context, attrs, defStyle);

		// Defaults are set first so attributes missing from the XML keep them; the loop visits
		// only attributes that were given.
		textSize = spToPx(15);
		textColor = Color.BLACK;
		itemBackground=R.drawable.bg_frame;
		itemPaddingH=dpToPx(7);
		itemPaddingV=dpToPx(4);
		
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.FlowLayoutAttrs, defStyle, 0);
		
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = a.getIndex(i);
			// indices within R.styleable.FlowLayoutAttrs
			switch (attr) {
			case R.styleable.FlowLayoutAttrs_itemBackground:
				itemBackground = a.getResourceId(attr, R.drawable.bg_frame);
				break;
			case R.styleable.FlowLayoutAttrs_horizontalSpacing:
				horizontalSpacing = a.getDimensionPixelSize(attr,
						dpToPx(10));
				break;
			case R.styleable.FlowLayoutAttrs_verticalSpacing:
				verticalSpacing = a.getDimensionPixelSize(attr,
						dpToPx(10));
				break;
			case R.styleable.FlowLayoutAttrs_itemTextColor:
				textColor = a.getColor(attr, Color.BLACK);
				break;
			case R.styleable.FlowLayoutAttrs_itemTextSize:
				textSize = a.getDimensionPixelSize(attr,
						spToPx(15));
				break;
			case R.styleable.FlowLayoutAttrs_itemPaddingH:
				itemPaddingH = a.getDimensionPixelSize(attr,
						dpToPx(7));
				break;
			case R.styleable.FlowLayoutAttrs_itemPaddingV:
				itemPaddingV = a.getDimensionPixelSize(attr,
						dpToPx(4));
				break;
			}
		}
		a.recycle();
	}
	
	public interface ItemClickListener<T>{
		public void onItemSelected(T item);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		resetLines();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// EXACTLY is relaxed to AT_MOST so each child may be smaller than the content size
			// instead of being forced to it; other modes pass through.
			child.measure(MeasureSpec.makeMeasureSpec(width, widthMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : widthMode),
					MeasureSpec.makeMeasureSpec(height, heightMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : heightMode));
			if (currentLine == null) {
				currentLine = new Line();
			}
			// The child's width is added before the test, so it fits if it ends within width.
			// Example with width 300 and spacing 10: widths 120, 150 and 60 give totals 120, 280
			// and 350, so the third opens a second row, whose total becomes 70.
			currentLineWidth += child.getMeasuredWidth();
			if (currentLineWidth <= width) {
				currentLine.addView(child);
				currentLineWidth += horizontalSpacing;
			} else {
				startNewLine();
				currentLine.addView(child);
				currentLineWidth += child.getMeasuredWidth();
				currentLineWidth += horizontalSpacing;
			}
		}
		// currentLine is never in lines at this point, so the last row is always added and lines
		// holds at least one Line even with no children.
		if (currentLine != null && !lines.contains(currentLine)) {
			lines.add(currentLine);
		}
		
		int selfHeight = 0;
		for (int i = 0; i < lines.size(); i++) {
			selfHeight += lines.get(i).getLineHeight();
		}
		// Row heights plus one verticalSpacing between each pair of rows plus padding; resolveSize
		// applies the height spec, while the width always takes the full spec size.
		int heightTotal = selfHeight + verticalSpacing * (lines.size() - 1) + getPaddingBottom() + getPaddingTop();
		int expectedWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(expectedWidth, resolveSize(heightTotal, heightMeasureSpec));
	}
	
	private void resetLines() {
		lines.clear();
		currentLine = new Line();
		currentLineWidth = 0;
	}
	
	private void startNewLine() {
		if(currentLine!=null){
			lines.add(currentLine);
		}
		currentLine = new Line();
		currentLineWidth = 0;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// RelativeLayout places children first; the positions set through each Line afterwards
		// replace that placement.
		super.onLayout(changed, l, t, r, b);
		int left = getPaddingLeft();
		int top = getPaddingTop();
		for (int i = 0; i < lines.size(); i++) {
			Line line = lines.get(i);
			line.layoutViews(left, top);
			top += line.getLineHeight() + verticalSpacing;
		}
	}
	
	class Line {

		private List<View> views = new ArrayList<View>();
		int lineHeight;

		/**
		 * The row height is its tallest child, so shorter children sit at the row's top.
		 */
		public void addView(View view) {
			views.add(view);
			if (lineHeight < view.getMeasuredHeight()) {
				lineHeight = view.getMeasuredHeight();
			}
		}

		/**
		 * Views go left to right from the given edge at their measured sizes, each followed by
		 * horizontalSpacing.
		 */
		public void layoutViews(int left, int top) {
			int width = FlowLayout.this.getMeasuredWidth()
					- FlowLayout.this.getPaddingLeft()
					- FlowLayout.this.getPaddingRight();
			for (int i = 0; i < views.size(); i++) {
				View view = views.get(i);
				view.layout(left, top, left + view.getMeasuredWidth(),
						top + view.getMeasuredHeight());
				left += view.getMeasuredWidth();
				left += horizontalSpacing;
			}
		}

		public int getLineHeight() {
			return lineHeight;
		}
	}
	
	public void setItems(ArrayList<TagList> items,final ItemClickListener listener){
		// A null or empty list returns at once and keeps the current children; otherwise all
		// children are replaced.
		if(items==null||items.size()==0){
			return;
		}
		if(getChildCount()!=0){
			this.removeAllViews();
		}
		for(int i=0;i<items.size();i++){
			TextView item = new TextView(getContext());
			final TagList itm = items.get(i);
			item.setText(itm.tag);
			item.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			item.setTextColor(textColor);
			item.setGravity(Gravity.CENTER);
			item.setPadding(itemPaddingH, itemPaddingV, itemPaddingH, itemPaddingV);
			item.setClickable(true);
			item.setBackgroundResource(itemBackground);
			ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.addView(item, params);
			item.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Each click passes the TagList that produced this TextView, captured per
					// iteration in itm.
					listener.onItemSelected(itm);					
				}
			});
		}
	}
	
	/**
	 * Use setItems to make child view
	 */
	@Override
	public void setBackgroundResource(int resId) {
		// The resource is kept for items made by later setItems calls; the layout's own background
		// is not set and existing items keep theirs.
		this.itemBackground=resId;
	}
	
	private int dpToPx(float dp){
		DisplayMetrics metrics =  this.getResources().getDisplayMetrics();
		// The cast truncates, so 7 dp at density 1.5 gives 10 px, not 10.5.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		return px;
	}
	private int spToPx(float sp){
		DisplayMetrics metrics =  this.getResources().getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
		return px;
	}
}
