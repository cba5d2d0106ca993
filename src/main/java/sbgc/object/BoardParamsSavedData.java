/*
 * Pairs the global params with a single profile for XStream storage, because BoardParams omits its
 * profiles when it is serialized. apply merges such loaded data into the live params. It rebuilds
 * the profile array from the current one, with the loaded profile in the active slot. It then
 * takes the current arrays wherever a loaded array is missing or has a different size.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

@XStreamAlias("saved-configuration")
public class BoardParamsSavedData {
    @XStreamAlias("board-params")
    public BoardParams params = null;
    @XStreamAlias("profile")
    public BoardProfile profile = null;

    public BoardParamsSavedData(BoardParams params, BoardProfile profile){
        this.params = params;
        this.profile = profile;
    }

    public BoardParams apply(BoardParams current, int currentProfile) throws Exception {
        try {
            // apply profile
            params.curProfile = currentProfile;

            if (current.profiles.length < currentProfile+1)
                throw new Exception("Current board params implementation does not support more than " + current.profiles.length + " profiles!");
            // The new array holds the same BoardProfile objects as current, not copies, so the
            // other profiles stay shared with current.
            params.profiles = new BoardProfile[current.profiles.length];
            for (int i = 0; i < current.profiles.length; i++)
                params.profiles[i] = current.profiles[i];
            params.profiles[currentProfile] = profile; // replace the current profile with the loaded one

            // where array sizes differ or an array is absent, keep the arrays of the current params
            Object[] loaded = new Object[] {params, profile};
            Object[] cur = new Object[] {current, current.profiles[currentProfile]};
            // Pairs objects by position, params with current and the loaded profile with the
            // current active profile. For example, a saved rcMap of 4 entries checked against a
            // current one of 6 is replaced by the current 6-entry array, by reference.
            for (int i = 0; i < loaded.length; i++) {
                for (Field f : loaded[i].getClass().getFields()) {
                    if (f.getType().isArray()) {
                        Object obj = f.get(loaded[i]);
                        Object cur_obj = f.get(cur[i]);
                        if (obj == null || Array.getLength(obj) != Array.getLength(cur_obj))
                            f.set(loaded[i], cur_obj);
                    }
                }
            }

            return params;
        } catch (Exception e) {
            throw new Exception("Error applying loaded params: " + e.toString());
        }
    }
}
