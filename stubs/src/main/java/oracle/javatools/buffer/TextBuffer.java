package oracle.javatools.buffer;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Stand-in for JDeveloper's TextBuffer: the text of a document, written under its lock. */
public class TextBuffer {
  private final StringBuilder text = new StringBuilder();
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  public void writeLock() {
    lock.writeLock().lock();
  }

  public void writeUnlock() {
    lock.writeLock().unlock();
  }

  public void removeToEnd(int offset) {
    text.setLength(offset);
  }

  public void append(char[] chars) {
    text.append(chars);
  }

  public String getString() {
    return text.toString();
  }
}
