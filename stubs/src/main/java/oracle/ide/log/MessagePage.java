package oracle.ide.log;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.layout.ViewId;

/** Stand-in for JDeveloper's MessagePage: a tab of the Log window; its lines are kept and echoed to the standard output. */
public class MessagePage {
  private final ViewId viewId;
  private final List<String> lines = new ArrayList<String>();
  private boolean shown;

  public MessagePage(ViewId viewId, Object icon, boolean closable) {
    this.viewId = viewId;
  }

  public synchronized void log(Object message) {
    lines.add(message.toString());
    System.out.print("[" + viewId.getName() + "] " + message);
  }

  public void show() {
    shown = true;
  }

  public boolean isShown() {
    return shown;
  }

  public synchronized List<String> getLines() {
    return new ArrayList<String>(lines);
  }
}
