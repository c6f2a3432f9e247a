package com.intellij.execution.application;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.JavaCommandLineState;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.compiler.CompilerPaths;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Stand-in for IntelliJ IDEA's Application run configuration: a module's main class (the first source file of the
 * module that declares main), run with the module's classes (PROJECT/out/production/MODULE) on the class path.
 */
public class ApplicationConfiguration implements RunConfiguration, ModuleRunProfile, ConfigurationType {
  public String MAIN_CLASS_NAME;
  private final Module module;

  public ApplicationConfiguration(Module module) throws IOException {
    this.module = module;
    for (VirtualFile root : ModuleRootManager.getInstance(module).getSourceRoots()) {
      Path dir = Paths.get(root.getPath());
      try (Stream<Path> files = Files.walk(dir)) {
        for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java")).sorted()::iterator) {
          if (MAIN_CLASS_NAME == null && new String(Files.readAllBytes(file), "UTF-8").contains("static void main(")) {
            MAIN_CLASS_NAME = dir.relativize(file).toString().replaceAll("\\.java$", "").replace(File.separatorChar, '.');
          }
        }
      }
    }
  }

  @Override
  public RunProfileState getState(Executor executor, ExecutionEnvironment env) {
    return new JavaCommandLineState(env) {
      @Override
      protected JavaParameters createJavaParameters() {
        JavaParameters parameters = new JavaParameters();
        parameters.setMainClass(MAIN_CLASS_NAME);
        parameters.getClassPath().add(CompilerPaths.getModuleOutputDirectory(module, false).getPath());
        return parameters;
      }
    };
  }

  @Override
  public String getName() {
    return MAIN_CLASS_NAME;
  }

  @Override
  public Project getProject() {
    return module.getProject();
  }

  @Override
  public ConfigurationType getType() {
    return this;
  }

  @Override
  public String getId() {
    return "Application";
  }
}
