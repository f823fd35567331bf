/*
 * Runs a game operation on a new thread per launch: action 1 calls the canvas's process, action 2
 * executes its session, and other values do nothing.
 */
package game;

final class ActionTask implements Runnable {
    private GameMidlet midlet;
    private int        action;

    public ActionTask(GameMidlet midlet, int action) {
        this.midlet = midlet;
        this.action = action;
    }

    public final void launch() {
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        switch (action) {
        case 1:
            midlet.canvas.process();
            break;

        case 2:
            midlet.canvas.session.execute();
            break;
        default:
            break;
        }
    }

}
