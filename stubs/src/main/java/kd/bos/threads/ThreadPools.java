// Stand-in for the host platform (kd.bos): background work; here it runs at once on the calling thread,
// so its effects are there when the caller goes on.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
