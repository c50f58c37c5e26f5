package org.dorridex.util;

public class TimeWatch {

    private long startTimeMillis;
    private boolean running;

    public void start() throws IllegalStateException {
        if (running) throw new IllegalStateException("Can't start TimeWatch: it's already running");
        this.startTimeMillis = System.currentTimeMillis();
        this.running = true;
    }

    public void stop() throws IllegalStateException {
        if (!running) throw new IllegalStateException("Can't stop TimeWatch: it's not running");
        this.startTimeMillis = 0;
        this.running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public long getRunnerTimeMillis() {
        return System.currentTimeMillis() - startTimeMillis;
    }

    public double getRunnerTimeSeconds() {
        return getRunnerTimeMillis() / 1000d;
    }
}
