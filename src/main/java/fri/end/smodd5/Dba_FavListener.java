/*
 * Callback interface with a single no-argument method and no return value.
 */
package fri.end.smodd5;

public interface Dba_FavListener {
    void dba_onChanged();
}
