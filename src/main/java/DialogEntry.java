/**
 * An entry of an option dialog. The dialog is itself an entry: its entries are the first of its
 * rows, each row leads to the next, and count gives the rows from this one on.
 */
final class DialogEntry {
    final int textId;
    DialogEntry entries;
    DialogEntry next;

    DialogEntry(int textId) {
        this.textId = textId;
    }

    int count() {
        int n = 0;
        for (DialogEntry e = this; e != null; e = e.next) {
            n++;
        }
        return n;
    }
}
