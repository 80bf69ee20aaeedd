package app.sound;

/**
 * Shared playback contract; getState reports load state, with 0 meaning unloaded.
 */
public interface MediaControl {
    void close();

    long setMediaTime(long position);

    int getState();

    /**
     * @param loops 0 or 1 plays once; any other value loops
     */
    void setRepeatMode(int loops);

    void start();

    void stop();

    void prefetch();

    void reset();
}
