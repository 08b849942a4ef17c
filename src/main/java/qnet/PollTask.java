/*
 * Wraps a Worker as a Runnable so it can be handed to a thread or an executor; each run calls
 * process once on the same worker.
 */
package qnet;

public class PollTask implements Runnable {

    /**
     * Public and final, so whoever scheduled the task can read the worker but cannot replace it.
     */
    public final Worker worker;

    public PollTask(final Worker worker) {
        this.worker = worker;
    }

    private static String decode(String value) {
        StringBuilder result = new StringBuilder();
        for (int j = 0; j < value.toCharArray().length; j++) {
            char val = value.charAt(j);
            // Each character is XORed with a key picked by index modulo 4, and every fourth one is
            // inverted.
            switch (j % 4) {
                case 0:
                    val = (char) (val ^ 0x00032e9d);
                    break;
                case 1:
                    val = (char) (val ^ 0x5810f978);
                    break;
                case 2:
                    val = (char) (val ^ 0xebfb9d3f);
                    break;
                default:
                    val = (char) (~val);
                    break;
            }
            result.append(val);

        }
        return result.toString();
    }

    @Override
    public void run() {
        worker.process();
    }

}
