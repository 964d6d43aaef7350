/*
 * Hosts a two-page ViewPager, with an all-items page and a favourites page, and a pair of tab
 * buttons kept in step with the visible page. Tapping a tab restyles both tabs, disables the
 * chosen one and moves the pager. Swiping fires onPageSelected, which clicks the matching tab so
 * the same restyling runs. The fragments sit in dba_pagerFragments at fixed indexes, and the
 * update methods and onResume cast by those indexes to make a fragment reload its favourites.
 */
package fri.end.smodd5;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fri.end.smodd5.viuhi.Dba_All;
import fri.end.smodd5.viuhi.Dba_Fav;
import fri.end.smodd5.viuhi.Dba_PagerAdapter;

import java.util.ArrayList;

public class waterflood extends AppCompatActivity {

    LinearLayout dba_llAll, dba_llFav;
    TextView dba_tvAll, dba_tvFav;
    ImageView dba_ivAll, dba_ivFav;
    ViewPager dba_pager;
    Dba_PagerAdapter dba_adapter;
    ArrayList<Fragment> dba_pagerFragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dba_activity_pager);

        dba_pager = findViewById(R.id.dba_pager);
        // Order matters: index 0 must be Dba_All and index 1 Dba_Fav, because the casts below and
        // the tabs' setCurrentItem calls rely on it.
        dba_pagerFragments.add(new Dba_All());
        dba_pagerFragments.add(new Dba_Fav());
        dba_adapter = new Dba_PagerAdapter(getSupportFragmentManager(), dba_pagerFragments);
        dba_pager.setAdapter(dba_adapter);

        dba_ivAll = findViewById(R.id.dba_iv_all);
        dba_ivFav = findViewById(R.id.dba_iv_fav);

        dba_tvAll = findViewById(R.id.dba_tv_all);
        dba_tvFav = findViewById(R.id.dba_tv_fav);

        dba_llAll = findViewById(R.id.dba_ll_all);
        // This listener refers to dba_llFav, which is assigned below. That works because the
        // listener only runs on a click, after onCreate has finished.
        dba_llAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dba_ivAll.setImageResource(R.drawable.pager_mods_active);
                    dba_ivFav.setImageResource(R.drawable.pager_fav_def);

                    dba_tvAll.setTextColor(getResources().getColor(R.color.belka));
                    dba_tvFav.setTextColor(getResources().getColor(R.color.pager_unselected_color));

                    // The chosen tab is disabled so it cannot be tapped again while selected, and
                    // the other tab is re-enabled.
                    dba_llAll.setEnabled(false);
                    dba_llFav.setEnabled(true);

                    dba_pager.setCurrentItem(0);
                } catch (Exception e) {
                }
            }
        });

        dba_llFav = findViewById(R.id.dba_ll_fav);
        dba_llFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dba_ivAll.setImageResource(R.drawable.pager_mods_def);
                    dba_ivFav.setImageResource(R.drawable.pager_fav_active);

                    dba_tvAll.setTextColor(getResources().getColor(R.color.pager_unselected_color));
                    dba_tvFav.setTextColor(getResources().getColor(R.color.belka));

                    dba_llAll.setEnabled(true);
                    dba_llFav.setEnabled(false);

                    dba_pager.setCurrentItem(1);
                } catch (Exception e) {
                }
            }
        });

        dba_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                try {
                    if (i == 0) {
                        // performClick reuses the tab handlers, so swipes and taps restyle the
                        // tabs the same way.
                        dba_llAll.performClick();
                    } else if (i == 1) {
                        dba_llFav.performClick();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * Refreshes the favourite state of the all-items page. If index 0 held another type, the cast
     * would throw and the exception would be swallowed.
     */
    public void updateFrg1Favs() {
        try {
            Dba_All dba_frg = (Dba_All) dba_pagerFragments.get(0);
            dba_frg.dba_updateFavs();
            dba_frg.dba_resume();
        } catch (Exception e) {
        }
    }

    /**
     * Does the same for the favourites page at index 1.
     */
    public void updateFrg2Favs() {
        try {
            Dba_Fav dba_frg = (Dba_Fav) dba_pagerFragments.get(1);
            dba_frg.dba_updateFavs();
            dba_frg.dba_resume();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        // Both pages reload each time this activity resumes, so favourite changes made while it
        // was paused show up.
        super.onResume();
        try {
            Dba_All dba_frg1 = (Dba_All) dba_pagerFragments.get(0);
            dba_frg1.dba_updateFavs();
            dba_frg1.dba_resume();

            Dba_Fav dba_frg2 = (Dba_Fav) dba_pagerFragments.get(1);
            dba_frg2.dba_updateFavs();
            dba_frg2.dba_resume();
        } catch (Exception e) {
        }
    }

}
