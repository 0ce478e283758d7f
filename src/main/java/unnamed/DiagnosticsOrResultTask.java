/*
 * A background job with two modes chosen by kind. Kind 0 packs device details and a logcat dump
 * into log.zip in the cache folder and returns a FileProvider content Uri for it, or null. Any
 * other kind runs ResultInfo.applyLastResult and wraps the outcome as a StatedData success or
 * error. Failures inside each mode's work are caught, so they come back as null or as an error
 * state.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.jvm.functions.Function0;

public final class DiagnosticsOrResultTask implements Function0<Object> {
	public final int kind;
	public final Object arg;

	public DiagnosticsOrResultTask(Object arg, int kind) {
		this.kind = kind;
		this.arg = arg;
	}

	@Override
	public final Object invoke() {
		switch (kind) {
			case 0: {
				Context context = (Context)arg;
				InputStream is = null;
				FileOutputStream fos = null;
				ZipOutputStream zos = null;
				Uri data = null;
				try {
					// The -d flag makes logcat dump its current buffer and exit, so the copy loop
					// below ends when the process output does.
					Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
					is = process.getInputStream();

					File cacheDir = context.getCacheDir();
					// A missing or uncreatable cache folder becomes an IOException, which the
					// catch below records, so the method returns a null Uri.
					if (cacheDir == null || (!cacheDir.isDirectory() && !cacheDir.mkdirs())) {
						throw new IOException("The cache folder can't be created!");
					}

					File dir = new File(cacheDir.getAbsolutePath());
					File log = new File(dir, "log.zip");
					// FileOutputStream truncates the file, so each run replaces the previous
					// log.zip.
					fos = new FileOutputStream(log);

					zos = new ZipOutputStream(fos);

					ZipEntry ze = new ZipEntry("log.txt");
					zos.putNextEntry(ze);
					// Header lines are written as "key value", one per device info entry, followed
					// by an apk_hash line, all ahead of the logcat text in the single log.txt
					// entry.
					Map deviceInfo = AnalyticsDeviceInfo.getInstance(context, null).toParamMap(context, false);
					StringBuilder sb = new StringBuilder();
					Iterator iterator = deviceInfo.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry)iterator.next();
						sb.append((String)entry.getKey());
						sb.append(' ');
						sb.append((String)entry.getValue());
						sb.append('\n');
					}
					sb.append("apk_hash");
					sb.append(' ');
					sb.append(AnalyticsUtils.getApkHash(context));
					sb.append('\n');
					// Only a nonzero global setting adds this line, and a missing setting reads as
					// the default 0.
					if (Settings.Global.getInt(context.getContentResolver(), "always_finish_activities", 0) != 0) {
						sb.append("always_finish_activities 1\n");
					}
					zos.write(sb.toString().getBytes(Utils.utf8Charset));
					byte[] bytes = new byte[10*1024];
					int read;
					// Copies the output in 10 KiB chunks until read() returns -1 at the end of the
					// stream.
					while ((read = is.read(bytes)) > 0) {
						zos.write(bytes, 0, read);
					}
					zos.closeEntry();

					data = FileProvider.getUriForFile(context, UtilsCommon.FILE_PROVIDER_AUTHORITY, log);
				} catch (Throwable t) {
					t.printStackTrace();
					AnalyticsUtils.recordCrash(context, null, t);
				} finally {
					// The zip stream closes first so that its trailing directory is written before
					// the file stream beneath it closes.
					UtilsCommon.closeQuietly(zos);
					UtilsCommon.closeQuietly(fos);
					UtilsCommon.closeQuietly(is);
				}
				return data;
			}
			default: {
				ResultInfo resultInfo = (ResultInfo)arg;
				StatedData statedData;
				try {
					StatedData.Companion companion = StatedData.Companion;
					statedData = companion.success(resultInfo.applyLastResult());
				} catch (Throwable t) {
					StatedData.Companion companion2 = StatedData.Companion;
					statedData = companion2.error(t);
				}
				return statedData;
			}
		}
	}
}
