/*
 * Runs after a remote config fetch task and the current activated-config task have both finished,
 * and decides whether listeners hear of an update. If either task failed, it returns a failed task
 * that wraps the cause. If the fetched config is older than targetVersion, it calls
 * configAutoFetch.a with the remaining attempts and the version. Otherwise it compares the
 * activated and fetched configs key by key and collects each key that differs. When that set is
 * not empty, each registered ConfigUpdateListener is called while holding the configAutoFetch
 * lock. Every other path returns a task with a null result.
 */
package unnamed;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigClientException;
import com.google.firebase.remoteconfig.internal.ConfigAutoFetch;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigUpdateContinuation implements Continuation {
    /**
     * Passed on unchanged to configAutoFetch.a when the fetched template has not reached the
     * target version.
     */
    public final int remainingAttempts;
    public final ConfigAutoFetch configAutoFetch;
    /**
     * The minimum version the fetch must reach, compared against the fetched container's f field.
     */
    public final long targetVersion;
    public final Task fetchTask;
    public final Task activatedTask;

    public ConfigUpdateContinuation(ConfigAutoFetch configAutoFetch, Task task, Task task2, long j, int i) {
        this.configAutoFetch = configAutoFetch;
        this.fetchTask = task;
        this.activatedTask = task2;
        this.targetVersion = j;
        this.remainingAttempts = i;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) throws JSONException {
        Task task2;
        ConfigAutoFetch configAutoFetch = this.configAutoFetch;
        Task task3 = this.fetchTask;
        Task task4 = this.activatedTask;
        long j = this.targetVersion;
        int i2 = this.remainingAttempts;
        configAutoFetch.getClass();
        if (!task3.isSuccessful()) {
            task2 = Tasks.forException(new FirebaseRemoteConfigClientException("Failed to auto-fetch config update.", task3.getException()));
        } else if (!task4.isSuccessful()) {
            task2 = Tasks.forException(new FirebaseRemoteConfigClientException("Failed to get activated config for auto-fetch", task4.getException()));
        } else {
            ConfigFetchHandler.FetchResponse fetchResponse = (ConfigFetchHandler.FetchResponse) task3.getResult();
            ConfigContainer configContainer = (ConfigContainer) task4.getResult();
            ConfigContainer configContainer2 = fetchResponse.b;
            // With a fetched container, it passes when f is at least targetVersion: f 12 with
            // target 12 passes, f 11 fails. With no container, it passes only when fetchResponse.a
            // equals 1.
            if (!(configContainer2 != null ? configContainer2.f >= j : fetchResponse.a == 1)) {
                configAutoFetch.a(i2, j);
                task2 = Tasks.forResult(null);
            } else {
                if (fetchResponse.b != null) {
                    // With no activated container, one built from a fresh Builder is compared
                    // against instead, so the loop below still has a non-null object to read.
                    if (configContainer == null) {
                        Date date = ConfigContainer.h;
                        ConfigContainer.Builder builder = new ConfigContainer.Builder();
                        configContainer = new ConfigContainer(builder.a, builder.b, builder.c, builder.d, builder.e, builder.f);
                    }
                    ConfigContainer configContainer3 = fetchResponse.b;
                    // Keys are later removed from fetchedCopy.b, while the fetched values
                    // themselves are read through configContainer3.
                    ConfigContainer fetchedCopy = ConfigContainer.copyOf(new JSONObject(configContainer3.a.toString()));
                    HashMap activeParams = configContainer.b();
                    HashMap fetchedParams = configContainer3.b();
                    HashSet hashSet = new HashSet();
                    JSONObject jSONObject = configContainer.b;
                    Iterator<String> keys = jSONObject.keys();
                    JSONObject jSONObject2;
                    // Walks each activated key and marks it changed if any of these hold: the
                    // fetched config lacks it; its value differs; its e entry exists on one side
                    // only or differs; its b() entry exists on one side only or differs. A key
                    // that passes every check is removed from fetchedCopy.b.
                    while (true) {
                        boolean hasNext = keys.hasNext();
                        jSONObject2 = fetchedCopy.b;
                        if (!hasNext) {
                            break;
                        }
                        String next = keys.next();
                        JSONObject jSONObject3 = configContainer3.b;
                        if (!jSONObject3.has(next)) {
                            hashSet.add(next);
                        } else if (!jSONObject.get(next).equals(jSONObject3.get(next))) {
                            hashSet.add(next);
                        } else {
                            JSONObject jSONObject4 = configContainer.e;
                            boolean has = jSONObject4.has(next);
                            JSONObject jSONObject5 = configContainer3.e;
                            if ((has && !jSONObject5.has(next)) || (!jSONObject4.has(next) && jSONObject5.has(next))) {
                                hashSet.add(next);
                            } else if (jSONObject4.has(next) && jSONObject5.has(next) && !jSONObject4.getJSONObject(next).toString().equals(jSONObject5.getJSONObject(next).toString())) {
                                hashSet.add(next);
                            } else if (activeParams.containsKey(next) != fetchedParams.containsKey(next)) {
                                hashSet.add(next);
                            } else if (activeParams.containsKey(next) && fetchedParams.containsKey(next) && !((Map) activeParams.get(next)).equals(fetchedParams.get(next))) {
                                hashSet.add(next);
                            } else {
                                jSONObject2.remove(next);
                            }
                        }
                    }
                    // What remains in fetchedCopy.b is keys new in the fetched config plus keys
                    // already marked changed, and the set drops repeats. Example: active
                    // {a:1,b:2}, fetched {a:1,c:3}, other checks equal: b is marked as missing, a
                    // is removed as unchanged, and c is added here, giving {b,c}.
                    Iterator<String> keys2 = jSONObject2.keys();
                    while (keys2.hasNext()) {
                        hashSet.add(keys2.next());
                    }
                    if (hashSet.isEmpty()) {
                        task2 = Tasks.forResult(null);
                    } else {
                        ConfigUpdate.create(hashSet);
                        // Holding the configAutoFetch monitor while looping keeps other code that
                        // also synchronises on it from changing the listener collection mid-loop.
                        synchronized (configAutoFetch) {
                            for (ConfigUpdateListener configUpdateListener : configAutoFetch.a) {
                                configUpdateListener.a();
                            }
                        }
                        task2 = Tasks.forResult(null);
                    }
                } else {
                    // Reached when there is no fetched container but fetchResponse.a is 1, leaving
                    // nothing to compare.
                    task2 = Tasks.forResult(null);
                }
            }
        }
        return task2;
    }
}
