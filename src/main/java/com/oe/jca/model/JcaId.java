/*
 * Wraps the path string that identifies one node of the question tree: a one-character path is a
 * root, such as the constants A to E, and each further character adds one step, which getPrev
 * removes again. The path serves as the XML attribute "key", as the suffix of the resource key for
 * the display text, and as the lookup key into TerminalType.
 */
package com.oe.jca.model;

import com.oe.common.framework.IO;
import com.oe.jca.bundles.JcaRes;

import java.util.MissingResourceException;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.transform.Transform;

/**
 * Representaion of the unique id of a JCA Question path.
 */
public class JcaId {
  public static JcaId A = byPath("A");
  public static JcaId B = byPath("B");
  public static JcaId C = byPath("C");
  public static JcaId D = byPath("D");
  public static JcaId E = byPath("E");
  
  private String path;

  public JcaId() {
    // Every constructor registers the XML transform again, so it is in place once any JcaId
    // exists, including the static constants built when the class loads.
    IO.registerTransform(getClass(), new JcaIDTransform());
  }

  private JcaId(String path) {
    IO.registerTransform(getClass(), new JcaIDTransform());
    this.path = path;
  }

  public JcaId(JcaId src) {
    this(src.getPath());
  }

  public String getId() {
    return "jcaid." + path;
  }

  @Attribute(name = "key")
  public String getPath() {
    return path;
  }

  @Attribute(name = "key")
  public void setPath(String path) {
    this.path = path;
  }

  public String getText() {
    try {
      // A missing resource yields an empty string instead of an exception.
      return JcaRes.get(getId());
    } catch (MissingResourceException ex) {
      return "";
    }
  }

  public boolean isQuestion() {
    // A path is a question exactly when TerminalType has no outcome for it: "AY" maps to an
    // outcome and is not a question, while "A" is one.
    return TerminalType.get(path) == TerminalType.NONE;
  }

  public static JcaId byPath(String key) {
    return new JcaId(key);
  }

  public boolean isRoot() {
    return path.length() == 1;
  }

  public JcaId getPrev() {
    // Drops the last character, so "ANY" gives "AN"; a root gives an empty path, and an empty path
    // makes substring throw.
    return byPath(getPath().substring(0, getPath().length() - 1));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    JcaId jcaId = (JcaId) o;

    return path != null ? path.equals(jcaId.path) : jcaId.path == null;
  }

  @Override
  public int hashCode() {
    return path != null ? path.hashCode() : 0;
  }

  public static class JcaIDTransform implements Transform<JcaId> {
    @Override
    public JcaId read(String value) throws Exception {
      return JcaId.byPath(value);
    }

    @Override
    public String write(JcaId value) throws Exception {
      return value.getPath();
    }
  }

}
