/**
 * Repeats the canvas's last key press on its own thread for as long as repeatIdle stays false and
 * keyTime still equals the stamp given at start.
 */
public class KeyRepeater implements Runnable {

    public void run() {
        // The first press is sent at once; the first five pauses last 150 ms, and from the sixth
        // press on they drop to 100 ms.
        int i = 0, del = 150;

        while (!target.repeatIdle && stamp == target.keyTime) {
            target.keyPressed(target.lastKeyCode);
            i++;
            if (i > 5) {
                del = 100;
            }
            try {
                Thread.sleep(del);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The thread starts inside the constructor, so the first repeat can run before the caller's
     * next statement.
     */
    public KeyRepeater(FileBrowserCanvas canVas, long stamp) {

        this.target = canVas;
        this.stamp = stamp;
        thread = new Thread(this);
        thread.start();
    }

    Thread thread;
    public FileBrowserCanvas target;
    long stamp;
}
