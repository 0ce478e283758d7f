package unnamed;

import android.content.SharedPreferences;

/**
 * Runnable that writes the stored preferences editor to disk, for the Settings calls that save
 * their flags on a separate thread. The kind tells those calls apart (1: on-launch pro banner
 * shown, 2: pro tutorial shown); both are written the same way.
 */
public final class EditorApplyTask implements Runnable {

    public final SharedPreferences.Editor editor;

    public final int kind;

    public EditorApplyTask(SharedPreferences.Editor editor, int kind) {
        this.editor = editor;
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // commit() writes synchronously, which is why the callers run this on its own thread.
        this.editor.commit();
    }
}
