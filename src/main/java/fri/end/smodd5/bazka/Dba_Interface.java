/*
 * Declares the storage operations the SQLite helper implements: save a list, read all, read
 * favourites, and set or clear a favourite by title.
 */
package fri.end.smodd5.bazka;

import java.util.ArrayList;

import org.json.JSONObject;

public interface Dba_Interface {
    void dba_save(ArrayList<JSONObject> mods);

    ArrayList<JSONObject> dba_getAll();

    ArrayList<JSONObject> dba_getFavs();

    void dba_addToFav(String modName);

    void dba_removeFromFav(String modName);
}
