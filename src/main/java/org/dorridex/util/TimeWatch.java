/*
 * Measures elapsed wall-clock milliseconds between start and stop, rejecting a start while running
 * and a stop while idle.
 */
package org.dorridex.util;

public class TimeWatch {

    private long startTimeMillis;
    private long stopTimeMillis;
    private boolean running;

    public void start() throws IllegalStateException {
        if (running) throw new IllegalStateException("Can't start TimeWatch: it's already running");
        this.startTimeMillis = System.currentTimeMillis();
        this.running = true;
    }

    public void stop() throws IllegalStateException {
        if (!running) throw new IllegalStateException("Can't stop TimeWatch: it's not running");
        this.stopTimeMillis = System.currentTimeMillis();
        this.running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public long getRunnerTimeMillis() {
        // While running, this measures up to now; after stop it uses the frozen stop time, so a
        // start at 1000 and a stop at 3500 gives 2500.
        return (running ? System.currentTimeMillis() : stopTimeMillis) - startTimeMillis;
    }

    public double getRunnerTimeSeconds() {
        // Dividing by a double keeps the fraction, so 2500 ms gives 2.5.
        return getRunnerTimeMillis() / 1000d;
    }
}
