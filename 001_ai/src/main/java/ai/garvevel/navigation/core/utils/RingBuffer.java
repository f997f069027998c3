package ai.garvevel.navigation.core.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A deque holding at most maxSize elements: adding to a full buffer drops the oldest (first)
 * element. peek, peekFirst and getFirst read the oldest element, peekLast and getLast the newest.
 */
public class RingBuffer<T> extends ArrayDeque<T> {

  private final int maxSize;

  public RingBuffer(int maxSize) {
    super(maxSize);
    this.maxSize = maxSize;
  }

  @Override
  public boolean add(T item) {
    addLast(item);
    return true;
  }

  @Override
  public void addLast(T item) {
    if (size() >= maxSize) {
      pollFirst();
    }
    super.addLast(item);
  }

  @Override
  public void addFirst(T item) {
    if (size() >= maxSize) {
      pollLast();
    }
    super.addFirst(item);
  }

  /**
   * The elements from oldest to newest, as a new list.
   */
  public List<T> toList() {
    return new ArrayList<>(this);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof RingBuffer)) {
      return false;
    }
    RingBuffer<?> other = (RingBuffer<?>) o;
    return maxSize == other.maxSize && toList().equals(other.toList());
  }

  @Override
  public int hashCode() {
    return 31 * maxSize + toList().hashCode();
  }
}
