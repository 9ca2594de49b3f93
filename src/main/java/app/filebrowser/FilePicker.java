/*
 * Opens the system file picker through a headless RxFileFragment and returns the result as an
 * Observable. Each call creates a fresh PublishSubject, installs it as the fragment's
 * resultSubject, and then asks the fragment to open the picker. A result for an earlier call that
 * has not finished therefore goes to the newer subject. The fragment comes lazily from the
 * provider, which attaches it on first use.
 */
package app.filebrowser;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.realsil.sdk.support.file.RxFileFragment;

import app.rx.subject.Observable;
import app.rx.subject.PublishSubject;

import java.util.ArrayList;

public final class FilePicker {
    /**
     * Exposed for tests; the casts below require it to hold a LazyFragmentHolder.
     */
    @VisibleForTesting
    public Provider<RxFileFragment> provider;

    public FilePicker(@NonNull FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // Creating the holder attaches nothing yet; the fragment is added on the first get().
        provider = new LazyFragmentHolder(this, manager);
    }

    public Observable<String> pickFile(String key) {
        ArrayList<PublishSubject<String>> list = new ArrayList<>();
        // The subject is assigned before openFilePicker, so it is in place when the fragment
        // delivers a result.
        PublishSubject<String> subject = new PublishSubject<>();
        ((RxFileFragment) ((LazyFragmentHolder) provider).get()).resultSubject = subject;
        list.add(subject);
        ((RxFileFragment) ((LazyFragmentHolder) provider).get()).openFilePicker(key, "*/*");
        return subject;
    }

    public Observable<String> pickFileOfType(String key, String mimeType) {
        ArrayList<PublishSubject<String>> list = new ArrayList<>();
        PublishSubject<String> subject = new PublishSubject<>();
        ((RxFileFragment) ((LazyFragmentHolder) provider).get()).resultSubject = subject;
        list.add(subject);
        ((RxFileFragment) ((LazyFragmentHolder) provider).get()).openFilePicker(key, mimeType);
        return subject;
    }

    public interface Provider<V> {}
}
