package com.cm55.util.furigana;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PrefixTrie {

  public PrefixTrie() {
    root = new TrieNode('\u0000');
  }

  public void addString(String s) {
    supersets.put(s, new ArrayList<String>());
    root.insert(s);
  }

  protected boolean merged;

  protected Map<String, ArrayList<String>> supersets = new HashMap<String, ArrayList<String>>();
  
  protected TrieNode root;
  
  protected PrefixTrie compressed;

  public class TrieNode {
    protected char ch;
    protected Map<Character, TrieNode> children = new HashMap<Character, TrieNode>();

    public TrieNode(char ch) {
      this.ch = ch;
    }

    public TrieNode[] getChildNodes() {
      return children.values().toArray(new TrieNode[0]);
    }

    public void insert(String child) {

      if (child.length() == 0) return;
      char childChar = child.charAt(0);
      TrieNode childNode = children.get(childChar);
      if (childNode == null) {
        childNode = new TrieNode(childChar);
        children.put(childChar, childNode);
      }
      childNode.insert(child.substring(1));
    }

    public ArrayList<String> collect(String astr, String substr) {
      ArrayList<String> result = new ArrayList<String>();

      astr = astr + ch;
      substr = substr + ch;

      // 子ノード一覧
      TrieNode[] childNodes = getChildNodes();
      switch (childNodes.length) {
      case 0:
        // 末端の場合
        keys.add(substr);
        result.add(astr);
        if (!substr.equals(astr)) {
          supersets.get(astr).add(substr);
        }
        break;

      case 1:
        // 一つの子ノードを持つ場合、子ノードから戻ってくる文字列をそのまま返す。
        result.addAll(childNodes[0].collect(astr, substr));
        break;

      default:
        if (substr.length() < 4) {
          // まだ短い
          for (TrieNode child : childNodes) {
            result.addAll(child.collect(astr, substr));
          }
        } else {
          // それなりに長さがある
          for (TrieNode child : childNodes) {
            result.addAll(child.collect(astr, ""));
          }
          keys.add(substr);
          for (String s : result) {
            supersets.get(s).add(substr);
          }
          merged = true;
        }
        break;
      }

      // 子ノードを持つが、ここで終わる文字列もある場合
      if (childNodes.length > 0 && supersets.containsKey(astr)) {
        keys.add(substr);
        result.add(astr);
        if (!substr.equals(astr)) {
          supersets.get(astr).add(substr);
        }
      }

      return result;
    }
  }

  protected Set<String> keys = new HashSet<String>();

  public boolean compress() {

    for (TrieNode node : root.getChildNodes()) {
      node.collect("", "");
    }

    if (!merged) return false;
    root = null;

    if (merged) {
      compressed = new PrefixTrie();
      for (String s : keys) {
        compressed.addString(s);
      }
      if (!compressed.compress()) compressed = null;
      return true;
    } 
    
    return true;
  }
  
  public Set<String>getKeys() {
    if (compressed != null) return compressed.getKeys();
    return keys;
  }
}
