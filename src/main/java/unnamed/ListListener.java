package unnamed;

/** Told when the user picks another item of a ListBox that has it as its listener. */
interface ListListener {
    void listChanged(ListBox list, int reason);
}
