package app.util;

/**
 * Node that can be stored in a {@link BinaryHeap}.
 */
public interface HeapNode {
    /**
     * Sets the index of this node in the heap.
     *
     * @param index The new index, or {@code -1} if removed.
     */
    void setIndex(int index);

    /**
     * Sets the heap that this node belongs to.
     *
     * @param heap The heap to set, or {@code null} when removed.
     */
    void setHeap(BinaryHeap<?> heap);
}
