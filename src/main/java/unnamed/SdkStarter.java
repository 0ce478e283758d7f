/*
 * Calls a on the given task object and does nothing else.
 */
package unnamed;

public final class SdkStarter
{
    public static void startSdk(com.applovin.impl.sdk.utils.n task) {
        task.a();
    }
}
