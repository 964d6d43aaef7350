/*
 * Fragment that lists every stored item through Dba_Adapter and opens the falling activity with
 * the clicked item's title. Star changes made here are passed to the hosting waterflood activity
 * through updateFrg2Favs. The host in turn calls dba_updateFavs when favorites change elsewhere
 * and dba_resume to re-enable the list after a click.
 */
package fri.end.smodd5.viuhi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import fri.end.smodd5.Dba_FavListener;
import fri.end.smodd5.R;
import fri.end.smodd5.bazka.Dba_Helper;
import fri.end.smodd5.falling;
import fri.end.smodd5.waterflood;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Dba_All extends Fragment {

    Activity dba_activity;

    ArrayList < JSONObject > dba_objects = new ArrayList <> ();

    ListView        dba_list;
    Dba_Adapter     dbaAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itmView = inflater.inflate( R.layout.dba_fragment_mods, container, false);

        dba_activity = getActivity();

        dba_list = itmView.findViewById( R.id.dba_list );
        // The same list object is given to the adapter, so a click position indexes the row that
        // was shown.
        dba_objects = Dba_Helper.getInstance( dba_activity ).dba_getAll(); // <- get all

        dbaAdapter = new Dba_Adapter( dba_activity, dba_objects );

        dbaAdapter.addFavListener(new Dba_FavListener() { // <- listening to favs changing
            // The host activity must be a waterflood, or this cast throws ClassCastException on
            // the first star click.
            @Override
            public void dba_onChanged() {
                ((waterflood) dba_activity).updateFrg2Favs();
            }
        });

        dba_list.setAdapter( dbaAdapter );

        dba_list.setOnItemClickListener(new AdapterView.OnItemClickListener() { // <- item clicking
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the footer has no entry in the list
                if( position >= dba_objects.size() ){
                    return;
                }
                try {
                    // Disabling the list blocks further clicks, so rapid taps start only one
                    // activity; the list stays disabled until dba_resume runs.
                    dba_list.setEnabled( false );

                    Intent dbaIntent = new Intent(dba_activity, falling.class);
                    dbaIntent.putExtra("title", dba_objects.get(position).getString("title"));
                    startActivity(dbaIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        View dba_footer = inflater.inflate(R.layout.dba_footer, null, false); // <- footer for space below listview
        // The footer takes position dba_objects.size(), e.g. position 5 with five items, which the
        // click check filters out.
        dba_list.addFooterView( dba_footer );

        return itmView;
    }

    public void dba_updateFavs(){ // <- favs update calling
        // If this is called before onCreateView, dbaAdapter is null and the exception is
        // swallowed, so nothing happens.
        try {
            dbaAdapter.updFavs();
        } catch( Exception e ){}
    }

    public void dba_resume(){ // <- fragment resuming calling
        dba_list.setEnabled( true );
    }

}
