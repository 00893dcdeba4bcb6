/*
 * Writes the app profile away from the calling thread. Variant 0 posts a variant-1 copy to a new
 * executor, and variant 1 calls ProfileInstaller.writeProfile with the context, a new offline.b
 * executor, ProfileInstaller.a and false.
 */
package androidx.profileinstaller;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class b implements Runnable {
    public final int h;
    public final Context i;

    public b(Context context, int variant) {
        this.h = variant;
        this.i = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.h) {
            case 0:
                // Hands the profile write to a single background thread.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new b(this.i, 1));
                return;
            default:
                androidx.media3.exoplayer.offline.b executor = new androidx.media3.exoplayer.offline.b();
                Context context = this.i;
                ProfileInstaller.DiagnosticsCallback diagnosticsCallback = ProfileInstaller.a;
                ProfileInstaller.writeProfile(context, executor, diagnosticsCallback, false);
                return;
        }
    }
}
