/*
 * Adds density-scaled sizes and a draw filter to BaseItem: the constructor takes the context from
 * AppContext and converts 5, 1 and 2 dp into whole pixels for the margin, stroke width and corner
 * radius.
 */
package com.zaldezo.selfiecamera.ui;

import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import com.zaldezo.apps.DensityUtil;
import com.zaldezo.selfiecamera.util.AppContext;

public abstract class DensityItem extends BaseItem{
	
	public DensityItem(){
		context = AppContext.getInstance().getContext();
		margin = DensityUtil.dpToPx(context, 5f);
		strokeWidth = DensityUtil.dpToPx(context, 1f);
		cornerRadius = DensityUtil.dpToPx(context, 2f);
	}
	
	protected int minSize = 0;
	protected int maxSize = Integer.MAX_VALUE;
	
	/**
	 * Clears no paint flags and adds anti-aliasing, bitmap filtering and dithering on any canvas
	 * that installs this filter.
	 */
	protected DrawFilter drawFilter = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
					| Paint.DITHER_FLAG);

	protected int margin;
	protected int strokeWidth;
	protected int cornerRadius;

}
