/*
 * Classifies question-tree paths. The static table maps each path that ends the questioning to an
 * outcome, and get returns NONE for any other path, which JcaId treats as a node still holding a
 * question.
 */
package com.oe.jca.model;

import java.util.HashMap;
import java.util.Map;

public enum TerminalType {
  NONE, 
  TERMINAL,
  HUMAN_ERROR,
  AT_RISK_BEHAVIOR,
  REPETATIVE_AT_RISH_BEHAVIOR,
  RECKLESS_BEHAVIOR,
  KNOWLEDGE_OF_HARM;

  
  /**
   * Keys are the same path strings that JcaId holds, starting with a root letter; each key has
   * exactly one outcome.
   */
  private static Map<String, TerminalType> map = new HashMap<>();
  static {
    map.put("AY", KNOWLEDGE_OF_HARM);
    map.put("ANYY", TERMINAL);
    map.put("ANNN", TERMINAL);
    map.put("ANYN", KNOWLEDGE_OF_HARM);
    map.put("ANYNN", TERMINAL);
    map.put("ANNYY", RECKLESS_BEHAVIOR);
    map.put("ANNYNYY", AT_RISK_BEHAVIOR);
    map.put("ANNYNYN", HUMAN_ERROR);
    map.put("ANNYNN", TERMINAL);
    map.put("BN", TERMINAL);
    map.put("BYN", TERMINAL);
    map.put("BYYN", HUMAN_ERROR);
    map.put("BYYYY", TERMINAL);
    map.put("BYYYNY", AT_RISK_BEHAVIOR);
    map.put("BYYYNN", RECKLESS_BEHAVIOR);
    map.put("CN", TERMINAL);
    map.put("CYN", TERMINAL);
    map.put("CYYY", TERMINAL);
    map.put("CYYNY", TERMINAL);
    map.put("CYYNN", TERMINAL);
    map.put("DYY", TERMINAL);
    map.put("DYN", TERMINAL);
    map.put("DNY", TERMINAL);
    map.put("DNNYY", TERMINAL);
    map.put("DNNN", TERMINAL);
    map.put("DNNYN", TERMINAL);
    map.put("EY", TERMINAL);
    map.put("ENYY", TERMINAL);
    map.put("ENYN", TERMINAL);
    map.put("ENN", TERMINAL);
  }
  
  public static TerminalType get(String path) {
    TerminalType tt = map.get(path);
    // Unlisted paths, and null, which HashMap accepts as a lookup key, give NONE rather than null,
    // so callers can compare the result with == without a null check.
    return (tt == null) ? NONE : tt;
  }
}
