package fri.end.smodd5.viuhi;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pager over a fixed fragment list. The list holds the instances that are shown, including those
 * restored after the activity is recreated, so their public methods can be called from outside.
 */
public class Dba_PagerAdapter extends FragmentStatePagerAdapter {

    ArrayList< Fragment > dba_fragments;

    public Dba_PagerAdapter(FragmentManager frgmnt, ArrayList< Fragment > fragments ){
        super(frgmnt);
        dba_fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return dba_fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment shown = (Fragment) super.instantiateItem(container, position);
        dba_fragments.set(position, shown);
        return shown;
    }

    @Override
    public int getCount() {
        return dba_fragments.size();
    }

    /**
     * The same as getItem, kept for callers outside the pager. An out-of-range position throws.
     */
    public Fragment getCurrentFragment( int position ){ // <- for getting fragment and use it's public methods
        return dba_fragments.get( position );
    }

}
