/*
 * Moves profile writing off the calling thread in two steps. Step 0 creates a single-thread
 * executor and queues a step-1 copy of this task on it. Any other step calls
 * ProfileInstaller.writeProfile with the context.
 */
package unnamed;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ProfileInstallTask implements Runnable {
    public final int step;
    public final Context context;

    public ProfileInstallTask(Context context, int i) {
        this.step = i;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        final Context context = this.context;
        switch (this.step) {
            case 0:
                // A core size of 0 with a keep-alive of 0 lets the single worker thread end once
                // the queue is empty.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new ProfileInstallTask(context, 1));
                return;
            default:
                ProfileInstaller.writeProfile(context);
                return;
        }
    }
}
