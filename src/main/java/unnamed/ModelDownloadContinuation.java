/*
 * Two-stage Task continuation for model downloads; the constructor used fixes the stage, since
 * both take the same types in a different order. Stage 0 takes the custom model task, stops on
 * failure, else chains stage 1 onto the task from c.a on executor f. Stage 1 returns b(modelName)
 * on success, or calls f with one fewer retry.
 */
package unnamed;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.modeldownloader.CustomModel;
import com.google.firebase.ml.modeldownloader.CustomModelDownloadConditions;
import com.google.firebase.ml.modeldownloader.FirebaseModelDownloader;

public final class ModelDownloadContinuation implements Continuation {
    public final int type;
    public final FirebaseModelDownloader downloader;
    public final CustomModelDownloadConditions conditions;
    public final String modelName;
    public final Task customModelTask;
    public final int retriesLeft;

    /**
     * Conditions before the name selects stage 0; the other constructor takes the name first and
     * selects stage 1.
     */
    public ModelDownloadContinuation(FirebaseModelDownloader firebaseModelDownloader, CustomModelDownloadConditions customModelDownloadConditions, String modelName, Task task, int i) {
        this.type = 0;
        this.downloader = firebaseModelDownloader;
        this.conditions = customModelDownloadConditions;
        this.modelName = modelName;
        this.customModelTask = task;
        this.retriesLeft = i;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        switch (this.type) {
            case 0:
                this.downloader.getClass();
                if (!task.isSuccessful()) {
                    // A failed input yields a failed task carrying the same exception, so c.a is
                    // never reached.
                    return Tasks.forException(task.getException());
                }
                CustomModel customModel = (CustomModel) task.getResult();
                Task localModelTask = this.downloader.c.a(customModel, this.conditions);
                // Passing modelName before conditions picks the stage-1 constructor; task and
                // retriesLeft carry over unchanged.
                return localModelTask.continueWithTask(this.downloader.f, new ModelDownloadContinuation(this.downloader, this.modelName, this.conditions, this.customModelTask, this.retriesLeft));
            default:
                this.downloader.getClass();
                if (!task.isSuccessful()) {
                    // Each failed pass lowers the count by one, e.g. 3 becomes 2, reusing the same
                    // name, conditions and original task.
                    return this.downloader.f(this.modelName, this.conditions, this.customModelTask, this.retriesLeft - 1);
                }
                return this.downloader.b(this.modelName);
        }
    }

    public ModelDownloadContinuation(FirebaseModelDownloader firebaseModelDownloader, String modelName, CustomModelDownloadConditions customModelDownloadConditions, Task task, int i) {
        this.type = 1;
        this.downloader = firebaseModelDownloader;
        this.modelName = modelName;
        this.conditions = customModelDownloadConditions;
        this.customModelTask = task;
        this.retriesLeft = i;
    }
}
