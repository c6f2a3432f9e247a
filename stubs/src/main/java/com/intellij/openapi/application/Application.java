package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.util.xmlb.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** Stand-in for IntelliJ IDEA's Application: the application components, their saved state and the write lock. */
public class Application extends ComponentManager {

  /** Runs the action later on the event dispatch thread. */
  public void invokeLater(Runnable action) {
    javax.swing.SwingUtilities.invokeLater(action);
  }

  public boolean isDispatchThread() {
    return javax.swing.SwingUtilities.isEventDispatchThread();
  }

  public void runWriteAction(Runnable action) {
    synchronized (this) {
      action.run();
    }
  }

  public static File getConfigDir() {
    return new File(System.getProperty("idea.config.path", System.getProperty("user.home") + "/.IntelliJIdea/config"));
  }

  private static File stateFile(Object component) {
    State state = component.getClass().getAnnotation(State.class);
    if (state == null || !(component instanceof PersistentStateComponent)) return null;
    return new File(state.storages()[0].file().replace("$APP_CONFIG$", getConfigDir().getPath()));
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void loaded(Object component) {
    File file = stateFile(component);
    if (file == null || !file.isFile()) return;
    try {
      PersistentStateComponent<Object> c = (PersistentStateComponent<Object>) component;
      Object state = c.getState();
      XmlSerializer.deserializeInto(state, new SAXBuilder().build(file).getRootElement().getChild("component"));
      c.loadState(state);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read " + file, e);
    }
  }

  /** Saves the state of the components and disposes them. */
  @Override
  public void dispose() {
    for (Object component : getComponents(PersistentStateComponent.class)) {
      File file = stateFile(component);
      if (file == null) continue;
      Element element = XmlSerializer.serialize(((PersistentStateComponent<?>) component).getState()).setName("component");
      element.setAttribute("name", component.getClass().getAnnotation(State.class).name());
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        new XMLOutputter(Format.getPrettyFormat()).output(new Document(new Element("application").addContent(element)), out);
      } catch (Exception e) {
        throw new IllegalStateException("Cannot write " + file, e);
      }
    }
    super.dispose();
  }
}
