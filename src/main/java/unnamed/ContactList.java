package unnamed;

/** Named only by FrameState; the chat client has no such part. */
class ContactList {
}
