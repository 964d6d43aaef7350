/*
 * Fragment that lists only favorite items, taken from Dba_Helper.dba_getFavs, and opens the
 * falling activity with the clicked item's title. Unstarring a row has to make it disappear, so a
 * star change rebuilds the whole list through dba_updateFavs. That rebuild loads fresh favorites,
 * makes a new adapter with the same listener and restores the scroll position. The listener then
 * tells the waterflood host to refresh the other tab through updateFrg1Favs, and the host also
 * calls dba_updateFavs and dba_resume directly.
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

public class Dba_Fav extends Fragment {

    Activity activity;

    /**
     * Replaced on each rebuild; the click listener reads this field and not a captured list, so
     * positions index the current favorites.
     */
    ArrayList< JSONObject > objects = new ArrayList <> ();

    ListView dba_list;
    Dba_Adapter dbaAdapter;

    /**
     * First visible row, saved before a rebuild and restored with setSelection after it, so the
     * list does not jump back to the top.
     */
    int firstPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itmView = inflater.inflate( R.layout.dba_fragment_favs, container, false );

        activity = getActivity();

        dba_list = itmView.findViewById( R.id.dba_list );
        objects = Dba_Helper.getInstance( activity ).dba_getFavs(); // <- get favs
        // Rows and the adapter's favorite cache both come from dba_getFavs, so the title match
        // marks each row as a favorite.
        dbaAdapter = new Dba_Adapter( activity, objects );

        dba_list.setAdapter( dbaAdapter );

        dba_list.setOnItemClickListener(new AdapterView.OnItemClickListener() { // <- item clicking
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the footer has no entry in the list
                if( position >= objects.size() ){
                    return;
                }
                try {
                    // Stays disabled until the host calls dba_resume, so rapid taps open only one
                    // activity.
                    dba_list.setEnabled( false );
                    Intent dbaIntent = new Intent(activity, falling.class);
                    dbaIntent.putExtra("title", objects.get(position).getString("title"));
                    startActivity(dbaIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Like the adapters created in dba_updateFavs(), the first one rebuilds this page and
        // notifies the all-items tab.
        dbaAdapter.addFavListener(new Dba_FavListener() { // <- listen if some fav will be un-fav and updating
            @Override
            public void dba_onChanged() {
                dba_updateFavs();

                ((waterflood) activity).updateFrg1Favs();
            }
        });

        View dba_footer = inflater.inflate(R.layout.dba_footer, null, false); // <- footer for space below listview
        dba_list.addFooterView( dba_footer );

        return itmView;
    }

    public void dba_updateFavs(){ // <- call for update fav fragment
        // If the view has not been created, dba_list is null, the first call throws, and the catch
        // leaves every field unchanged.
        try {
            // Saved before the adapter is replaced; e.g. if row 7 was first visible,
            // setSelection(7) brings it back to the top.
            firstPosition = dba_list.getFirstVisiblePosition();
            objects = Dba_Helper.getInstance(activity).dba_getFavs();
            // The new adapter loads its own favorite cache and starts with no listener, so one has
            // to be attached before it is shown.
            dbaAdapter = new Dba_Adapter(activity, objects);

            dbaAdapter.addFavListener(new Dba_FavListener() { // <- listen if some fav will be un-fav and updating
                @Override
                public void dba_onChanged() {
                    dba_updateFavs();

                    ((waterflood) activity).updateFrg1Favs();
                }
            });

            dba_list.setAdapter(dbaAdapter);
            dba_list.setSelection(firstPosition);
        }catch( Exception e ){}
    }

    public void dba_resume(){ // <- fragment resuming calling
        dba_list.setEnabled( true );
    }

}
