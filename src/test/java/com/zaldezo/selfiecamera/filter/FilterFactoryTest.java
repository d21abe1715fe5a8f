/*
 * Tests FilterFactory on the application context. createFilter returns a FilterGroup whose parts
 * are read through getFilters, and loadFilterItems returns the filter items. chain and classes
 * turn a group into its list of filter classes. secondInput reads the private bitmap field of
 * GPUImageTwoInputFilter by reflection, to show that a blend or lookup filter received its image.
 */
package com.zaldezo.selfiecamera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.filter.model.FilterItem;
import com.zaldezo.selfiecamera.filter2.ExposureFilter;
import com.zaldezo.selfiecamera.filter2.FilterGroup;
import com.zaldezo.selfiecamera.filter2.SmoothFilter;
import com.zaldezo.selfiecamera.filter2.LutFilter;
import com.zaldezo.selfiecamera.filter2.StoryFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final FilterFactory factory = new FilterFactory(context);

    @Test
    public void chainRunsExposureFlipVignetteThenTheMainFilter() throws Exception {
        // With these arguments id 2 builds four parts in this order; the third, a multiply blend,
        // must have its second image.
        List<GPUImageFilter> chain = chain(factory.createFilter((byte) 2, 300, 400, true, true, 0.5f, true));
        assertEquals(Arrays.asList(ExposureFilter.class, SmoothFilter.class, GPUImageMultiplyBlendFilter.class, StoryFilter.class), classes(chain));
        assertNotNull(secondInput(chain.get(2)));
        // Id 0 with flags off and 0f gives a chain holding only a brightness filter.
        assertEquals(Arrays.<Class<?>>asList(GPUImageBrightnessFilter.class), classes(chain(factory.createFilter((byte) 0, 300, 400, false, false, 0f, true))));
    }

    @Test
    public void itemIdsMatchTheirNamesAndEveryIdBuildsItsLookupFilter() throws Exception {
        String[] names = context.getResources().getStringArray(R.array.filter_names);
        List<FilterItem> items = factory.loadFilterItems();
        // Exactly 21 items, each with its list position as index and the name at that position in
        // filter_names.
        assertEquals(21, items.size());
        for (int id = 0; id < items.size(); id++) {
            assertEquals(id, items.get(id).getIndex());
            assertEquals(names[id], items.get(id).getName());
        }
        for (String name : new String[] {"Story", "Vitality", "Vintage", "Warm", "Time"}) {
            int id = Arrays.asList(names).indexOf(name);
            // Each named filter's main part is a class named after it plus Filter, for example
            // Story gives StoryFilter.
            assertEquals(name + "Filter", mainFilter(id).getClass().getSimpleName());
        }
        // Id 0 is skipped: its chain is the single brightness filter checked above, so mainFilter
        // would fail its size check.
        for (int id = 1; id < items.size(); id++) {
            List<GPUImageFilter> parts = chain(mainFilter(id));
            // Each main filter is itself a FilterGroup whose last part must be a LutFilter holding
            // its lookup image.
            LutFilter lut = (LutFilter) parts.get(parts.size() - 1);
            assertNotNull("lookup image of id " + id, secondInput(lut));
        }
    }

    private GPUImageFilter mainFilter(int id) {
        List<GPUImageFilter> chain = chain(factory.createFilter((byte) id, 300, 400, false, false, 0f, true));
        // With flags off and 0f the chain must hold two parts; the main filter is the second.
        assertEquals(2, chain.size());
        return chain.get(1);
    }

    private static List<GPUImageFilter> chain(GPUImageFilter group) {
        return ((FilterGroup) group).getFilters();
    }

    private static List<Class<?>> classes(List<GPUImageFilter> chain) {
        List<Class<?>> result = new ArrayList<>();
        for (GPUImageFilter filter : chain) {
            result.add(filter.getClass());
        }
        return result;
    }

    /** The bitmap a two-input filter was given (the stand-in keeps it privately). */
    private static Object secondInput(GPUImageFilter filter) throws Exception {
        // Looked up on GPUImageTwoInputFilter, the class that declares it; field.get then accepts
        // any filter that is an instance of that class or a subclass.
        Field field = GPUImageTwoInputFilter.class.getDeclaredField("bitmap");
        field.setAccessible(true);
        return field.get(filter);
    }
}
