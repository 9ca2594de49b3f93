/*
 * Supplies the RxFileFragment that FilePicker talks to. It creates or finds the fragment on the
 * first request and returns the cached one afterwards.
 */
package app.filebrowser;

import androidx.fragment.app.FragmentManager;

import com.realsil.sdk.support.file.RxFileFragment;

import java.util.Objects;

public class LazyFragmentHolder implements FilePicker.Provider<RxFileFragment> {
    public final FilePicker host;
    public final FragmentManager manager;
    public RxFileFragment fragment;

    public LazyFragmentHolder(FilePicker host, FragmentManager manager) {
        this.host = host;
        this.manager = manager;
    }

    public Object get() {
        // The lock makes concurrent first calls share one fragment instead of each adding its own.
        synchronized (this) {
            if (fragment == null) {
                Objects.requireNonNull(host);
                // Reuse the fragment already attached under the tag, or attach a new one
                RxFileFragment found = (RxFileFragment) manager.findFragmentByTag("RxFiles");
                if (found == null) {
                    found = new RxFileFragment();
                    // commitNow adds the fragment synchronously, so it is attached under the tag
                    // before get returns. It throws IllegalStateException if the activity's state
                    // has already been saved.
                    manager.beginTransaction().add(found, "RxFiles").commitNow();
                }
                fragment = found;
            }
            return fragment;
        }
    }
}
