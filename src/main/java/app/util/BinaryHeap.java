package app.util;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * A binary heap data structure of elements of type {@code T}.
 *
 * @param <T> The type of elements stored in this heap.
 */
public class BinaryHeap<T extends HeapNode & Comparable<? super T>> {

    // Creates an updater for _size; the result is not kept
    static {
        AtomicIntegerFieldUpdater.newUpdater(BinaryHeap.class, "_size");
    }

    public T[] heap;
    private volatile int _size = 0;

    /**
     * Adds a node to the tail of the heap.
     * @param node The node to add to the heap.
     */
    public final void push(final T node) {
        // The node is tied to this heap before it gets a slot.
        node.setHeap(this);

        // Create the backing array, or double it when full
        HeapNode[] tmpHeap = heap;
        if (heap == null) {
            // Starts with four slots; later growth doubles, so 4 becomes 8, then 16.
            tmpHeap = new HeapNode[4];
            heap = (T[]) tmpHeap;
        } else {
            // Grows only when every slot is used, e.g. a fifth push into length 4.
            if (_size >= tmpHeap.length) {
                final Object[] copy = Arrays.copyOf(tmpHeap, _size * 2);
                tmpHeap = (HeapNode[]) copy;
                heap = (T[]) tmpHeap;
            }
        }

        // The new node goes to the tail, then climbs to restore the order.
        node.setIndex(_size);
        heap[_size++] = node;
        siftUp(_size - 1);
    }

    /**
     * Gets the node at the head of the heap or {@code null} if the heap is empty.
     */
    public final T peek() {
        // The last removal clears slot 0, so an emptied heap also yields null.
        return heap != null ? heap[0] : null;
    }

    /**
     * Returns whether the heap is empty or not.
     */
    public final boolean isEmpty() {
        return _size == 0;
    }

    /**
     * Removes the node at the given index and restores the heap order.
     * The removed node is detached from this heap and gets the index -1.
     *
     * @param nodeToRemove The index of the node to remove.
     * @return The removed node.
     */
    public final T removeAt(final int nodeToRemove) {
        T[] heap = this.heap;
        if (heap == null) throw new NullPointerException();
        // After the decrement, _size is the index of the last node.
        _size--;

        // When removing the last node, no node has to be moved or re-sifted.
        if (nodeToRemove < _size) {
            // Move the last node into the freed slot
            swap(nodeToRemove, _size);
            int curIdx = nodeToRemove;
            // Parent of index i is (i - 1) / 2, e.g. 5 and 6 both map to 2.
            int parIdx = (curIdx - 1) / 2;

            // Check whether we must move it up or down.
            boolean siftedUp = false;
            // The root has no parent, so it can only move down.
            if (nodeToRemove > 0) {
                final HeapNode t = heap[curIdx];
                if (t == null) throw new NullPointerException();
                final HeapNode p = heap[parIdx];
                if (p == null) throw new NullPointerException();
                // A node that moves up is never moved down in the same call.
                if (((Comparable<T>) t).compareTo((T) p) < 0) {
                    swap(curIdx, parIdx);
                    siftUp(parIdx);
                    siftedUp = true;
                }
            }

            // Skip performing siftDown if we have sifted up the element.
            while (!siftedUp && 2 * curIdx + 1 < _size) {
                // Children of i are 2i + 1 and 2i + 2, e.g. 2 has 5 and 6.
                int ci = 2 * curIdx + 1;
                if (ci + 1 < _size) { // has right child
                    final HeapNode rightChild = heap[ci + 1];
                    if (rightChild == null) throw new NullPointerException();
                    final HeapNode leftChild = heap[ci];
                    if (leftChild == null) throw new NullPointerException();
                    // Picks the smaller child; on a tie the left child is kept.
                    if (((Comparable<T>) rightChild).compareTo((T) leftChild) < 0) ci++;
                }
                final HeapNode a = heap[curIdx];
                if (a == null) throw new NullPointerException();
                final HeapNode b = heap[ci];
                if (b == null) throw new NullPointerException();
                // Stops once the node is no greater than its smaller child.
                if (((Comparable<T>) a).compareTo((T) b) > 0) {
                    swap(curIdx, ci);
                    curIdx = ci;
                } else break;
            }
        }
        // The swap put the removed node into the old last slot.
        final HeapNode removed = heap[_size];
        if (removed == null) throw new NullPointerException();
        removed.setHeap(null);
        removed.setIndex(-1);
        // Clearing the slot keeps peek and the null checks consistent with _size.
        heap[_size] = null;
        return (T) removed;
    }

    /**
     * Removes the head of the heap or returns {@code null} if the heap is empty.
     * @return The removed head of the heap.
     */
    public final T poll() {
        T result = null;
        // Only poll takes the lock on this heap; push and removeAt do not.
        synchronized (this) {
            if (_size > 0) {
                result = removeAt(0);
            }
        }
        return result;
    }

    /**
     * Moves the node at the given index up while its parent compares greater than it.
     *
     * @param index The index of the node to move.
     */
    public final void siftUp(int index) {
        while (index > 0) {
            final int parent = (index - 1) / 2;
            final HeapNode t = heap[parent];
            if (t == null) throw new NullPointerException();
            final HeapNode n = heap[index];
            if (n == null) throw new NullPointerException();
            // Equal nodes stop the climb, so ties are not swapped.
            if (((Comparable<T>) t).compareTo((T) n) <= 0) return;
            swap(index, parent);
            index = parent;
        }
    }

    /**
     * Swaps positions of nodes with [indexA] and [indexB].
     */
    public final void swap(int indexA, int indexB) {
        final T[] heap = this.heap;
        if (heap == null) throw new NullPointerException();
        final HeapNode b = heap[indexB];
        if (b == null) throw new NullPointerException();
        final HeapNode a = heap[indexA];
        if (a == null) throw new NullPointerException();
        heap[indexA] = (T) b;
        heap[indexB] = (T) a;
        // Indices are updated after the swap so each node reports its current slot.
        b.setIndex(indexA);
        a.setIndex(indexB);
    }
}
