/*
 * One map shared by the whole process, from an idea's unique key to the idea last put under it,
 * used under the instance's lock.
 */
package ideacache;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;

import java.util.HashMap;

/** The ideas that the idea lists showed, by their unique key. */
public class IdeaCache {
    private static final IdeaCache sInstance = new IdeaCache();
    private final HashMap<String, LocalIdeaBean> mIdeas = new HashMap<>();

    public static IdeaCache getInstance() {
        return sInstance;
    }

    public synchronized void put(LocalIdeaBean bean) {
        // An idea with no key is skipped, and a later idea with the same key replaces the earlier
        // one.
        if (bean.unique != null) {
            mIdeas.put(bean.unique, bean);
        }
    }

    public synchronized LocalIdeaBean findByUnique(String unique) {
        return mIdeas.get(unique);
    }
}
