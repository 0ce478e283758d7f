/*
 * A Callable whose type picks one of three tasks run against target: 0 delegates to IdGenerator.b,
 * 1 calls the RemoteConfigComponent's c with "firebase", and any other value reads a
 * ConfigStorageClient's file back into a ConfigContainer.
 */
package unnamed;

import androidx.work.impl.utils.IdGenerator;

import com.google.firebase.remoteconfig.RemoteConfigComponent;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigStorageClient;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigCallable implements Callable {
    public final int type;
    public final Object target;

    public ConfigCallable(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final Object call() throws IOException {
        switch (this.type) {
            case 0:
                return IdGenerator.b((IdGenerator) this.target);
            case 1:
                return ((RemoteConfigComponent) this.target).c("firebase");
            default:
                ConfigStorageClient configStorageClient = (ConfigStorageClient) this.target;
                // Locking on the storage client keeps this read from interleaving with other code
                // that synchronizes on the same client.
                synchronized (configStorageClient) {
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = configStorageClient.context.openFileInput(configStorageClient.fileName);
                        // The buffer is sized from available(), and that whole buffer is decoded
                        // as UTF-8, parsed as JSON and copied into a ConfigContainer.
                        int available = fileInputStream.available();
                        byte[] bArr = new byte[available];
                        fileInputStream.read(bArr, 0, available);
                        return ConfigContainer.copyOf(new JSONObject(new String(bArr, "UTF-8")));
                    } catch (JSONException | FileNotFoundException unused) {
                        return null;
                    } finally {
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                    }
                }
        }
    }
}
