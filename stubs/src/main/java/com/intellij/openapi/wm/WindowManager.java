package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.GraphicsEnvironment;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;

/** Stand-in for IntelliJ IDEA's WindowManager: one frame for each open project (none when headless). */
public class WindowManager {
  private static final WindowManager INSTANCE = new WindowManager();
  private final Map<Project, ProjectFrame> frames = new LinkedHashMap<Project, ProjectFrame>();

  public static WindowManager getInstance() {
    return INSTANCE;
  }

  public synchronized JFrame getFrame(Project project) {
    if (project == null || GraphicsEnvironment.isHeadless()) return null;
    ProjectFrame frame = frames.get(project);
    if (frame == null) frames.put(project, frame = new ProjectFrame(project));
    return frame;
  }

  /** The frame of an open project, a shown one first (a notification of no project goes there). */
  public synchronized JFrame findVisibleFrame() {
    for (ProjectFrame frame : frames.values()) if (frame.isVisible()) return frame;
    return frames.isEmpty() ? null : frames.values().iterator().next();
  }

  public synchronized IdeFrame[] getAllFrames() {
    return frames.values().toArray(new IdeFrame[0]);
  }

  /** Host side: disposes the frame of a closed project. */
  public synchronized void closeFrame(Project project) {
    ProjectFrame frame = frames.remove(project);
    if (frame != null) frame.dispose();
  }

  private static class ProjectFrame extends JFrame implements IdeFrame {
    private final Project project;

    ProjectFrame(Project project) {
      super(project.getName() + " - IntelliJ IDEA (stand-in)");
      this.project = project;
      setSize(900, 600);
    }

    public Project getProject() {
      return project;
    }
  }
}
