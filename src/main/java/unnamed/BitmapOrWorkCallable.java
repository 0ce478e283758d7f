/*
 * Wraps one of two deferred jobs as a Callable, chosen by an integer selector; the three Object
 * fields hold that job's receiver and arguments, and call casts them back by selector.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.media3.datasource.DataSourceBitmapLoader;
import androidx.work.impl.Processor;
import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class BitmapOrWorkCallable implements Callable {
    public final int type;
    public final Object owner;
    public final Object argument;
    public final Object extra;

    public BitmapOrWorkCallable(Object owner, int i, Object argument, Object extra) {
        this.type = i;
        this.owner = owner;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final Object call() {
        switch (this.type) {
            case 0:
                // Selector 0 passes the loader, Uri and decoding options to
                // DataSourceBitmapLoader.a and returns its result unchanged.
                return DataSourceBitmapLoader.a((DataSourceBitmapLoader) this.owner, (Uri) this.argument, (BitmapFactory.Options) this.extra);
            default:
                Processor processor = (Processor) this.owner;
                ArrayList arrayList = (ArrayList) this.argument;
                String workSpecId = (String) this.extra;
                WorkDatabase workDatabase = processor.e;
                // Any other selector fills the given list before D().k is queried, so the caller
                // sees the added items once call returns.
                arrayList.addAll(workDatabase.E().a(workSpecId));
                return workDatabase.D().k(workSpecId);
        }
    }
}
