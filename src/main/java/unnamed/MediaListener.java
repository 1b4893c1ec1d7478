package unnamed;

/** Told when a media player starts (1) or stops (0). */
interface MediaListener {
    void stateChanged(int playing);
}
