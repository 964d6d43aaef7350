package fri.end.smodd5;

import static org.junit.Assert.assertEquals;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Test
    public void opensWithTwoPages() {
        waterflood activity = Robolectric.buildActivity(waterflood.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.dba_pager);
        assertEquals(2, pager.getAdapter().getCount());
    }
}
