/*
 * Builds GPUImage filter chains for the camera, along with the list of entries to choose a filter
 * from. createFilter maps a numeric id to one filter2 effect, giving most of them the shorter
 * image side and parameters converted by the range helpers. It then puts an exposure or brightness
 * stage first, adds optional smoothing and vignette stages, and returns everything in one
 * FilterGroup. loadFilterItems pairs the name and color string arrays from resources with a fixed
 * thumbnail table by position.
 */
package com.zaldezo.selfiecamera.filter;

import android.content.Context;
import android.graphics.Color;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.filter2.BlurFilter;
import com.zaldezo.selfiecamera.filter2.BrightFilter;
import com.zaldezo.selfiecamera.filter2.ContrastFilter;
import com.zaldezo.selfiecamera.filter2.CoolFilter;
import com.zaldezo.selfiecamera.filter2.DreamFilter;
import com.zaldezo.selfiecamera.filter2.ExposureFilter;
import com.zaldezo.selfiecamera.filter2.FilterGroup;
import com.zaldezo.selfiecamera.filter2.SmoothFilter;
import com.zaldezo.selfiecamera.filter2.GlowFilter;
import com.zaldezo.selfiecamera.filter2.GrainFilter;
import com.zaldezo.selfiecamera.filter2.HueFilter;
import com.zaldezo.selfiecamera.filter2.MorningFilter;
import com.zaldezo.selfiecamera.filter2.PinkFilter;
import com.zaldezo.selfiecamera.filter2.SaturationFilter;
import com.zaldezo.selfiecamera.filter2.SepiaFilter;
import com.zaldezo.selfiecamera.filter2.SharpenFilter;
import com.zaldezo.selfiecamera.filter2.SoftFilter;
import com.zaldezo.selfiecamera.filter2.StoryFilter;
import com.zaldezo.selfiecamera.filter2.TimeFilter;
import com.zaldezo.selfiecamera.filter2.VintageFilter;
import com.zaldezo.selfiecamera.filter2.VitalityFilter;
import com.zaldezo.selfiecamera.filter2.WarmFilter;
import com.zaldezo.selfiecamera.filter2.WhiteFilter;
import com.zaldezo.selfiecamera.filter.model.FilterItem;
import com.zaldezo.selfiecamera.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;

public class FilterFactory {

    // ======================================================================//
    // Fields
    // ======================================================================//

    private Context context;

    // ======================================================================//
    // Constructors
    // ======================================================================//

    public FilterFactory(Context context) {
        // Used to build filters, to decode the vignette bitmap and to read the resource arrays.
        this.context = context;
    }

    // ======================================================================//
    // Methods
    // ======================================================================//

    /**
     * Builds the filter chain: exposure, optional smoothing, optional vignette and the main filter.
     * @param vignette With vignette effect or not
     */
    public GPUImageFilter createFilter(byte filterId, int width, int height,
                                boolean vignette, boolean smooth,
                                float exposureValue, boolean forPreview) {
        // The switch has no default, so an id outside 0 to 20 leaves this null.
        GPUImageFilter mainFilter = null;
        // The shorter side of the frame, for example 720 for 720x1280; most effects receive it,
        // and it sizes the vignette decode.
        int radius = Math.min(width, height);

        // Each id from 0 to 20 picks one effect; integer arguments go through toZeroTwoRange or
        // toDegreeRange first.
        switch(filterId) {
            case 0:
                mainFilter = new GPUImageFilter();
                break;
            case 1:
                mainFilter = new WhiteFilter(context,
                        toZeroTwoRange(-30));
                break;
            case 2:
                mainFilter = new StoryFilter(context, radius);
                break;
            case 3:
                // Cases 3 and 4 pass their nine-element float arrays as written, with no range
                // conversion.
                mainFilter = new CoolFilter(context, radius,
                        new float[]{1.29F, -0.07F, -0.17F, 0.02F, 1.11F, 0.03F, -0.17F, 0.31F, 1.07F});
                break;
            case 4:
                mainFilter = new VitalityFilter(context, radius,
                        new float[]{1.4F, 0.08F, -0.44F, 0.0F, 1.0F, 0.08F, 0.0F, 0.0F, 1.05F});
                break;
            case 5:
                mainFilter = new DreamFilter(context, radius,
                        toZeroTwoRange(10));
                break;
            case 6:
                mainFilter = new MorningFilter(context, radius,
                        toZeroTwoRange(20));
                break;
            case 7:
                mainFilter = new GrainFilter(context, radius);
                break;
            case 8:
                mainFilter = new VintageFilter(context, radius,
                        toZeroTwoRange(30));
                break;
            case 9:
                mainFilter = new ContrastFilter(context, radius);
                break;
            case 10:
                // toDegreeRange leaves -7 as -7.0, and -35 maps to (65 / 200) * 2 = 0.65.
                mainFilter = new SaturationFilter(context, radius,
                        toDegreeRange(-7), toZeroTwoRange(-35));
                break;
            case 11:
                mainFilter = new HueFilter(context,
                        toDegreeRange(-3),
                        toZeroTwoRange(20));
                break;
            case 12:
                mainFilter = new WarmFilter(context, radius);
                break;
            case 13:
                mainFilter = new SepiaFilter(context, radius);
                break;
            case 14:
                mainFilter = new BrightFilter(context,
                        radius,
                        toDegreeRange(-5),
                        toZeroTwoRange(20));
                break;
            case 15:
                mainFilter = new TimeFilter(context,
                        toDegreeRange(-5),
                        toZeroTwoRange(20));
                break;
            case 16:
                // -100 is the bottom of the source range and maps to 0.0, as it does in cases 17,
                // 18 and 20.
                mainFilter = new BlurFilter(context, radius,
                        toZeroTwoRange(-100));
                break;
            case 17:
                mainFilter = new SharpenFilter(context, radius,
                        0.3F,
                        toZeroTwoRange(-100));
                break;
            case 18:
                mainFilter = new PinkFilter(context, radius,
                        toZeroTwoRange(-100));
                break;
            case 19:
                mainFilter = new SoftFilter(context,
                        toZeroTwoRange(-30));
                break;
            case 20:
                mainFilter = new GlowFilter(context, radius,
                        toZeroTwoRange(-100));
                break;
        }

        List<GPUImageFilter> filters
                = new ArrayList<GPUImageFilter>();
        // Values below 1e-8 (zero or negative) get the brightness filter instead of ExposureFilter, so a
        // negative exposure is never passed to ExposureFilter and the chain always starts with one
        // filter.
        if (exposureValue < 1e-8F) { // No exposure value
            GPUImageBrightnessFilter brightnessFilter
                    = new GPUImageBrightnessFilter();
            // The value is passed on as given, so 0 leaves brightness unchanged and a negative
            // value darkens.
            brightnessFilter.setBrightness(exposureValue);

            filters.add(brightnessFilter);
        } else {
            ExposureFilter
                    exposureFilter = new ExposureFilter();
            exposureFilter.setExposure(exposureValue);

            filters.add(exposureFilter);
        }
        if (smooth) {
            // The smoothing mode depends on forPreview: 1 when true, 2 when false.
            filters.add(new SmoothFilter(forPreview ? 1 : 2));
        }
        if (vignette) {
            GPUImageMultiplyBlendFilter vignetteFilter = new GPUImageMultiplyBlendFilter();
            // The dark-corner drawable is decoded with radius and radius * radius as its size
            // arguments, for example 720 and 518400, and then multiplied over the frame.
            vignetteFilter.setBitmap(BitmapUtil.decodeSampledResource(context, R.drawable.dark_corner, radius, radius * radius));
            filters.add(vignetteFilter);
        }
        // The plain filter for id 0 is never added, so the original look is just the first stage
        // plus any enabled smoothing or vignette.
        if (filterId != 0) {
            filters.add(mainFilter);
        }

        // Order in the group is exposure, smoothing, vignette, then the main filter; the main filter
        // sees the already smoothed and vignetted image.
        return new FilterGroup(filters);
    }

    /**
     * A linear map of value from [from1, to1] onto [from2, to2] with no clamping, so 150 through
     * toZeroTwoRange gives (250 / 200) * 2 = 2.5.
     */
    private float mapRange(float from1, float to1, float from2, float to2,
                           float value) {
        return (value - from1) / (to1 - from1) * (to2 - from2) + from2;
    }

    /**
     * Map [-100, 100] to [0, 2]
     */
    float toZeroTwoRange(int src) {
        // For example, -100 gives 0, 0 gives 1 and 100 gives 2.
        return mapRange(-100, 100, 0, 2, src);
    }

    /**
     * Map [-180, 180] to [-180, 180]
     */
    float toDegreeRange(int src) {
        // The identity up to float rounding: (v + 180) / 360 * 360 - 180 = v.
        return mapRange(-180, 180, -180, 180, src);
    }

    /**
     * Load filter items from resources
     */
    public List<FilterItem> loadFilterItems() {
        // Names, thumbnails and colors are matched by index, so filter_names may hold at most 21
        // entries and filter_colors at least as many as filter_names; otherwise indexing throws
        // ArrayIndexOutOfBoundsException.
        String[] filterNames
                = context.getResources().getStringArray(R.array.filter_names);
        int[] filterThumbnails = new int[] {
                R.drawable.thumbnail_orignal,
                R.drawable.thumbnail_bright,
                R.drawable.thumbnail_story,
                R.drawable.thumbnail_morning,
                R.drawable.thumbnail_vitality,
                R.drawable.thumbnail_natural,
                R.drawable.thumbnail_dew,
                R.drawable.thumbnail_grape,
                R.drawable.thumbnail_vintage,
                R.drawable.thumbnail_lomo,
                R.drawable.thumbnail_latte,
                R.drawable.thumbnail_harvest,
                R.drawable.thumbnail_warm,
                R.drawable.thumbnail_rmance,
                R.drawable.thumbnail_circus,
                R.drawable.thumbnail_time,
                R.drawable.thumbnail_dark,
                R.drawable.thumbnail_memo,
                R.drawable.thumbnail_antique,
                R.drawable.thumbnail_purple,
                R.drawable.thumbnail_cocoa,
        };
        String[] colorNames
                = context.getResources().getStringArray(R.array.filter_colors);
        List<FilterItem> filterItems
                = new ArrayList<FilterItem>(filterNames.length);
        Random rander
                = new Random();
        for (int i = 0; i < filterNames.length; i++) {
            FilterItem
                    filterItem = new FilterItem();
            // The index is the item's position in filter_names, starting at 0.
            filterItem.setIndex(i);
            filterItem.setName(filterNames[i]);
            filterItem.setIconRes(filterThumbnails[i]);
            // Color.parseColor throws IllegalArgumentException for a string that is neither a hex
            // color such as #RRGGBB or #AARRGGBB nor a color name it supports.
            filterItem.setColor(Color.parseColor(colorNames[i]));

            filterItems.add(filterItem);
        }

        return filterItems;
    }

}
