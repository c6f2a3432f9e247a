package com.intellij.psi;

/** Stand-in for IntelliJ IDEA's PsiFile (the stand-in has no PSI). */
public interface PsiFile {
}
