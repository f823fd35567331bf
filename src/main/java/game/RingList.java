/*
 * Keeps sprites in two doubly linked chains built from their parent and child links: a pending
 * queue walked from head to tail by parent links, and a chain of handed-out sprites running from
 * cursor (oldest) to recent (newest). poll moves the head onto the handed-out chain and, once the
 * queue is empty, cycles through that chain with spare; add unlinks a sprite from wherever it sits
 * and appends it at the queue's tail.
 */
package game;

public final class RingList {

    private Sprite head;
    private Sprite tail;
    private Sprite cursor;
    private Sprite recent;

    private Sprite spare;

    /**
     * Fewer than two items leaves every pointer null; otherwise item i gets item i+1 as parent and
     * item i-1 as child.
     */
    public RingList(Sprite[] items) {
        if (items == null || items.length < 2) {
            return;
        }

        head = items[0];
        tail = items[items.length - 1];

        for (int i = 0; i < items.length; i++) {
            if (i < items.length - 1) {
                items[i].setParent(items[i + 1]);
            } else {
                items[i].setParent(null);
            }
            if (i > 0) {
                items[i].setChild(items[i - 1]);
            } else {
                items[i].setChild(null);
            }
        }
    }

    public final Sprite poll() {
        if (head != null) {
            if (head.getParent() != null) {
                head.getParent().setChild(null);
            }

            Sprite next = head.getParent();
            head.setParent(null);

            // Appending after recent means walking parent links from cursor visits sprites in the
            // order they were polled.
            if (recent != null) {
                head.setChild(recent);
                recent.setParent(head);
            }

            recent = head;

            if (spare == null) {
                spare = head;
            }

            if (cursor == null) {
                cursor = head;
            }

            if (tail == head) {
                tail = null;
            }

            Sprite tmp = head;
            head = next;

            return tmp;
        } else {
            // With the queue empty, spare walks from cursor toward recent and wraps after passing
            // it: after polling A then B, later calls return A, B, A, B.
            Sprite tmp = spare;
            if (spare == null) {
                spare = cursor;
                tmp = spare;
            }
            spare = spare.getParent();
            return tmp;
        }
    }

    public final void add(Sprite dro) {

        if (dro.getChild() != null) {
            dro.getChild().setParent(dro.getParent());
        }

        if (dro.getParent() != null) {
            dro.getParent().setChild(dro.getChild());
        }

        // Every pointer resting on the sprite moves to a neighbour before its own links are
        // cleared.
        if (spare == dro) {
            spare = dro.getParent();
        }

        if (cursor == dro) {
            cursor = dro.getParent();
        }

        if (recent == dro) {
            recent = dro.getChild();
        }

        if (head == dro) {
            head = dro.getParent();
        }

        if (tail == dro) {
            tail = dro.getChild();
        }

        dro.setParent(null);

        if (head == null) {
            head = dro;
            dro.setChild(null);
        }

        if (tail != null) {
            dro.setChild(tail);
            tail.setParent(dro);
        } else {
            dro.setChild(null);
        }

        tail = dro;
    }

    public final Sprite getCursor() {
        return cursor;
    }
}
