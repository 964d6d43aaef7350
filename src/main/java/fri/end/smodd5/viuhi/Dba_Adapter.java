/*
 * Binds a list of JSON items to rows that show an image, a title and a favorite star, and lets the
 * star toggle whether an item is a favorite, with the state stored through Dba_Helper. The
 * constructor and updFavs load the favorite list from the helper. getView compares each row's
 * "title" against that list to pick the star drawable. A star click re-reads the stored favorites,
 * adds or removes the row's title, calls the registered Dba_FavListener, then reloads the
 * favorites and redraws the rows. Items and favorites are matched only by their "title" string.
 */
package fri.end.smodd5.viuhi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fri.end.smodd5.Dba_FavListener;
import fri.end.smodd5.R;
import fri.end.smodd5.bazka.Dba_Helper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Dba_Adapter extends BaseAdapter {

    Context dba_context;
    LayoutInflater itmInflater;
    ViewHolder itmHolder;
    /**
     * Rows to show, one per element; the caller's list reference is kept, so getCount follows any
     * change the caller makes to it.
     */
    ArrayList <JSONObject> dba_objects;
    /**
     * Cached favorites, replaced by the constructor, by each star click and by updFavs; getView
     * reads it to choose each row's star.
     */
    ArrayList <JSONObject> dba_favorites = new ArrayList <>();

    /**
     * Holds at most one listener, because addFavListener replaces any earlier one; while it is
     * null, star clicks notify no one.
     */
    Dba_FavListener dba_favListener = null;

    public Dba_Adapter( Context context, ArrayList<JSONObject> objects ){
        dba_context = context;
        dba_objects = objects;
        Dba_Helper dbaHelper = Dba_Helper.getInstance( context );
        dba_favorites = dbaHelper.dba_getFavs();

        itmInflater = (LayoutInflater) dba_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public int getCount() {
        return dba_objects.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent ) {

        // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
        // run only when a row is first inflated.
        if( convertView != null ){
            itmHolder = (ViewHolder) convertView.getTag();
        }else{
            convertView = itmInflater.inflate( R.layout.dba_itm, parent, false );
            itmHolder = new ViewHolder();
            itmHolder.itmTitle = convertView.findViewById(R.id.dba_itm_title);
            itmHolder.itmImage = convertView.findViewById(R.id.dba_itm_img);
            itmHolder.itmFav   = convertView.findViewById(R.id.dba_itm_fav);
            convertView.setTag( itmHolder );
        }

        try {
            String img = dba_objects.get( position ).getString( "image" );
            Picasso.get().load( "file:///android_asset/backorder/" + img ).into( itmHolder.itmImage );
        } catch (JSONException e) {e.printStackTrace();}

        try {
            itmHolder.itmTitle.setText(dba_objects.get(position).getString("title"));
        } catch (JSONException e) {e.printStackTrace();}


        boolean isFav = false;

        // Linear scan with no early exit: the row is a favorite if any stored favorite has an
        // equal "title", and an entry without a title throws and is skipped.
        for(int i = 0; i < dba_favorites.size(); i++){
            try{
                if( dba_favorites.get(i).getString( "title" ).equals( dba_objects.get(position).getString( "title" ) ) ){
                    isFav = true;
                }
            }catch( JSONException e ){e.printStackTrace();}
        }

        if( isFav ){
            itmHolder.itmFav.setImageResource( R.drawable.list_fav_active );
        }else{
            itmHolder.itmFav.setImageResource( R.drawable.list_fav_def );
        }

        // A new listener is set on every bind, replacing the one left from the row's previous
        // position, so the captured position matches the item now shown.
        itmHolder.itmFav.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dba_Helper dbaHelper1 = Dba_Helper.getInstance( dba_context );
                // Re-reads the stored favorites instead of trusting the cache, so the add or
                // remove choice follows the current stored state.
                dba_favorites = dbaHelper1.dba_getFavs();

                boolean isFav1 = false;

                for( int i = 0; i < dba_favorites.size(); i++ ){
                    try{
                        if( dba_favorites.get(i).getString( "title" ).equals( dba_objects.get(position).getString( "title" ) ) ){
                            isFav1 = true;
                        }
                    }catch( JSONException e ){e.printStackTrace();}
                }

                // Any exception from the title lookup or the helper call is swallowed, and the
                // listener and refresh below still run.
                try {
                    if( isFav1 ){
                        dbaHelper1.dba_removeFromFav( dba_objects.get(position).getString("title") );
                    }else{
                        dbaHelper1.dba_addToFav( dba_objects.get(position).getString("title") );
                    }
                }catch(Exception e){}

                // inform the listener that a fav was added or removed
                if( dba_favListener != null ){
                    dba_favListener.dba_onChanged();
                }

                // Runs after the listener: reloads the favorites so every visible star is redrawn
                // from the stored state.
                updFavs();
            }
        });

        return convertView;
    }

    static class ViewHolder{
        public TextView  itmTitle;
        public ImageView itmImage;
        public ImageView itmFav;
    }

    public void updFavs(){
        dba_favorites = Dba_Helper.getInstance( dba_context ).dba_getFavs();
        // Makes the list call getView again for the visible rows, which recomputes their stars
        // from the reloaded list.
        notifyDataSetChanged();
    }

    public void addFavListener( Dba_FavListener listener ){
        dba_favListener = listener;
    }

}
