/*
 * Passes every class event on unchanged while folding the header, the fields, the methods and,
 * through MethodSignatureVisitor, each method's instructions into one shared StringBuilder.
 * "$digits" suffixes are normalized, so classes whose numbering differs still produce the same
 * text. Inner-class and outer-class attributes are watched to find the enclosing class, and
 * visitEnd turns the gathered data into a ClassInfo holding an MD5 of the text. ASM calls visit
 * first, and it must, because later callbacks read _className.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

public final class ClassSignatureVisitor extends ClassAdapter {

  /**
   * Shared with every MethodSignatureVisitor created in visitMethod, so instruction text lands
   * right after its method header in visiting order; it is hashed once, in visitEnd.
   */
  private final StringBuilder _signature;
  
  private String _className;
  private String _superName;

  private String[] _interfaces;
  
  private final List<String> _constructorDescriptors = new ArrayList<String>();
  
  private String _outerClassName;
  private final List<String> _innerClassNames = new ArrayList<String>();
  
  private String enclosingClassName;
  
  /**
   * Null until visitEnd, and set back to null there when neither an enclosing class nor a
   * "$$Lambda$" name was found.
   */
  public ClassInfo info;
  
  public ClassSignatureVisitor(ClassVisitor cv) {
    super(cv);
    this._signature = new StringBuilder();
  }

  @Override public final void visitInnerClass(String name, String outerName, String innerName, int access) {
    if (name != null) {
      // Entries with no outer name, which are anonymous or local classes, are recorded, including
      // an entry that describes this class itself.
      if (outerName == null) {
        _innerClassNames.add(name);
      }
      
      // For the entry describing this class, the first enclosing name found wins; with no outer
      // name the part before the last '$' is used, so "a/B$1" gives "a.B".
      if (name.equals(Conventions.originalClassName(_className))) {
        if (enclosingClassName != null) {
          super.visitInnerClass(name, outerName, innerName, access);
          return;
        }
        
        if (outerName == null && name.contains("$")) {
          outerName = StringUtils.substringBeforeLast(name, "$");
        }
        
        if (outerName != null) {
          this.enclosingClassName = outerName.replace('/', '.');
        }
      }
    }
    
    super.visitInnerClass(name, outerName, innerName, access);
  }

  @Override public final void visitOuterClass(String owner, String name, String desc) {
    if (name != null) {
      // Enclosing method name plus descriptor, such as "run()V", or empty when no method encloses
      // the class; an owner here overrides an enclosing name taken from an inner-class entry.
      this._outerClassName = name + desc;
    } else {
      _outerClassName = "";
    }
    
    if (owner != null) {
      this.enclosingClassName = owner.replace('/', '.');
    }
    
    super.visitOuterClass(owner, name, desc);
  }

  @Override
  public final void visit(int version, int access, String name, String sig, String superName, String[] interfaces) {
    this._signature.append(version).append(access).append(HashUtil.stripNumericSuffixes(name)).append(HashUtil.stripNumericSuffixes(superName));
    for (String interfaceName: interfaces) {
      this._signature.append(HashUtil.stripNumericSuffixes(interfaceName));
    }
    
    this._className = name;
    this._superName = superName;
    this._interfaces = Arrays.copyOf(interfaces, interfaces.length);
    
    super.visit(version, access, name, sig, superName, interfaces);
  }
  
  @Override
  public final MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
    this._signature.append(access).append(HashUtil.stripNumericSuffixes(name)).append(HashUtil.stripNumericSuffixes(desc));
    
    if (Conventions.isConstructor(name)) {
      this._constructorDescriptors.add(desc);
    }
    
    MethodVisitor methodVisitor = super.visitMethod(access, name, desc, sig, exceptions);
    return new MethodSignatureVisitor(methodVisitor, this._signature);
  }
  
  @Override
  public final FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
    // Long fields named serialVersionUID or _jr$$SID are kept out of the hash, so adding or
    // changing them leaves it unchanged.
    if (!(desc.equals("J") && (name.equals("serialVersionUID") || name.equals("_jr$$SID")))) {
      _signature.append(access).append(HashUtil.stripNumericSuffixes(name)).append(HashUtil.stripNumericSuffixes(desc));
    }
    
    return super.visitField(access, name, desc, sig, value);
  }
  
  @Override public final void visitEnd() {
    // A ClassInfo is built only when an enclosing class is known or the name contains "$$Lambda$";
    // for "a/Main$$Lambda$3" the enclosing name becomes "a.Main".
    if (this.enclosingClassName != null || this._className.contains("$$Lambda$")) {
      if (this.enclosingClassName == null) {
        if (!this._className.contains("$$Lambda$")) {
          super.visitEnd();
          return;
        }
        this.enclosingClassName = this._className.substring(0, this._className.indexOf("$$Lambda$")).replace('/', '.');
      }
      
      String superName = this._superName;
      // When the super class is Object but interfaces exist, the first interface is recorded as
      // the super name instead.
      if (superName.equals(ClassConventions.OBJECT_CLASS) && _interfaces.length > 0) {
        superName = _interfaces[0];
      }
      
      String md5Sig = HashUtil.md5Hex(_signature);
      
      this.info = new ClassInfo(md5Sig, superName, _className);
      this.info.outerName = this._outerClassName;
      
      this.info.constructorDescriptors = this._constructorDescriptors;
      this.info.innerClassNames = this._innerClassNames;
      
      this.info.superName = this._className;
      this.info.enclosingName = this.enclosingClassName;
    } else {
      this.info = null;
    }
    
    super.visitEnd();
  }
}
