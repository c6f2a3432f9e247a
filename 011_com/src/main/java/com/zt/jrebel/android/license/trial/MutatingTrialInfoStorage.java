/*
 * Keeps several trial-info stores agreeing on one last-opened date and one version. reconcile
 * loads every store in order, picks a pair, writes that pair to each store that is empty or
 * disagrees, and returns it. save writes the given info to every store in order.
 */
package com.zt.jrebel.android.license.trial;

import com.talnolio.jrebel.android.TrialInfo;
import com.talnolio.jrebel.android.TrialInfoStore;
import com.talnolio.jrebel.android.DateStamp;

import java.io.IOException;

/**
 * Keeps trial info in multiple storages in sync.
 */
public class MutatingTrialInfoStorage {
    private TrialInfoStore[] storages;

    /**
     * @param storages storages of trial info
     */
    public MutatingTrialInfoStorage(TrialInfoStore... storages) {
        this.storages = storages;
    }

    public TrialInfo reconcile() throws IOException {
        // Picks one version and date from all storages and writes them back
        // to every storage whose stored info differs.
        TrialInfo[] infos = new TrialInfo[storages.length];

        DateStamp mostRecentLastOpened = null;
        TrialInfo.Version oldestVersion = null;
        // A store's version replaces the pick whenever the pick is not older than it by
        // isOlderThan, bringing that store's date with it. A later date from another store is
        // adopted only when its version is also not newer than the pick.
        for (int i = 0; i < storages.length; i++) {
            infos[i] = storages[i].load();
            if (infos[i] != null) {
                if (oldestVersion == null || !oldestVersion.isOlderThan(infos[i].version)) {
                    oldestVersion = infos[i].version;
                    mostRecentLastOpened = infos[i].lastOpened;
                }
                if (mostRecentLastOpened == null || mostRecentLastOpened.isBefore(infos[i].lastOpened)) {
                    if (!oldestVersion.isOlderThan(infos[i].version)) {
                        mostRecentLastOpened = infos[i].lastOpened;
                    }
                }
            }
        }
        // When every store is empty, the defaults are the normalized current date and
        // ONE_OH_RELEASE, and the loop below writes them to each store.
        if (mostRecentLastOpened == null) {
            mostRecentLastOpened = DateStamp.now().normalized();
        }
        if (oldestVersion == null) {
            oldestVersion = TrialInfo.Version.ONE_OH_RELEASE;
        }

        for (int i = 0; i < infos.length; i++) {
            // A store is rewritten when it is empty, when its date is not the same by isSameAs, or
            // when its version is a different instance.
            if (infos[i] == null || !mostRecentLastOpened.isSameAs(infos[i].lastOpened) || oldestVersion != infos[i].version) {
                storages[i].save(new TrialInfo(mostRecentLastOpened, oldestVersion));
            }
        }

        return new TrialInfo(mostRecentLastOpened, oldestVersion);
    }

    public void save(TrialInfo info) throws IOException {
        // An IOException from one store stops the loop, leaving the earlier stores updated and the
        // later ones untouched.
        for (TrialInfoStore storage : storages) {
            storage.save(info);
        }
    }
}
