/*
 * Maps the leading digits of JAN barcodes to maker IDs with one prefix trie per JanType, stored in
 * codeTreeMap under the type's ordinal. In each CodeTree, a root Branch holds children sorted by
 * character, and a Leaf at the end of a registered prefix holds the maker ID. A lookup walks the
 * barcode digits until it reaches a Leaf. Removals mark nodes dead, and each parent Branch prunes
 * them on the way back up. register, unregister and removeMakers drop the lazily built MakerCache
 * for the affected type; that cache inverts a trie into maker-to-codes lists. The session must be
 * set through setSession or load before getMaker, removeUnknownMakers or save, and setting it
 * immediately deletes codes whose makers are absent from the maker store.
 */
package com.cm55.gs.db.maker;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.misc.JanType;
import com.cm55.gs.orm.Session;
import com.cm55.util.ByteCodec;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * JAN-8,JAN-13の接頭コードと製品メーカーのマッピングを管理する。
 * 
 */
@Persistent
public class GsMakerBarcodes implements Serializable {

  private static final long serialVersionUID = 8755424156407198066L;

  /**
   * コードとバーコード種別
   *
   */
  public static class Code implements Comparable<Code> {
    private JanType type;
    private String head;
    
    public Code(JanType type, String code) {
      this.type = type;
      this.head = code;
    }
    
    public JanType getType() {
      return type;
    }
    
    public String getHead() {
      return head;
    }
    
    /**
     * Orders by type ordinal first and then by head text, so a sorted array of codes keeps each
     * barcode type's prefixes together and in lexical order.
     */
    public int compareTo(Code that) {
      int r = type.ordinal() - that.type.ordinal();
      if (r != 0) return r;
      return head.compareTo(that.head);
    }

    public String toString() {
      // Shows the head followed by the digit count of its barcode type (type.size).
      return head + "（" +type.size + "桁用）";
    }
    
    public boolean equals(Object o) {
      if (!(o instanceof Code)) return false;
      Code that = (Code)o;
      if (type == that.type && head.equals(that.head)) return true;
      return false;
    }
    
    public int hashCode() {
      // Uses the same two fields as equals, so equal codes always hash alike.
      return type.ordinal() + head.hashCode();
    }
}

  /**
   * Base trie node. ch is the character on the edge into this node and parent is set by
   * Branch.addChild. dead is transient and is set by a Leaf when it is removed or by Branch.prune
   * when a branch empties; the parent's prune then drops it.
   */
  @Persistent
  public static abstract class Node implements Serializable, Comparable<Node> { 
    private static final long serialVersionUID = 1;
    
    // 対応する文字
    protected final char ch;
    
    // 親
    protected Branch parent;

    // 除去された場合はtrue
    protected transient boolean dead;

    protected Node(char ch) {
      this.ch = ch;
    }

    public int compareTo(Node that) {
        // The character difference is used by Arrays.sort in Branch to keep children in ascending
        // character order.
        return ch - that.ch;
    }

    /**
     * ノードから根ノードに至るまでの文字列を返す
     */
    protected String getPath() {
        // The root has no parent and adds nothing, so its (char)0 never appears. A Leaf '5' under
        // Branch '4' under the root yields "45".
        if (parent == null) return "";
        return parent.getPath() + ch;
    }

    protected abstract boolean register(String code, Long makerId);

    protected abstract boolean unregister(String code);

    protected abstract Long lookup(String goodsCode);

    protected abstract int replace(Map<Long, Long> replaceMap);
    
    protected abstract Conflict getConflict(String code);
    
    public abstract void dump(PrintStream out, String indent);

    /**
     * 指定されたメーカーID以外を持つものを除外し、除外したメーカーID群を返す。
     */
    protected abstract Set<Long> retainOnly(Set<Long> keepIds);

    /**
     * 指定されたメーカーIDを持つものを削除し、削除したメーカーID群を返す。
     * 
     */
    protected abstract Set<Long> removeMakers(Set<Long> makerIds);

    protected abstract void check();
  }

  private static final Logger LOG = LoggerFactory.getLogger(GsMakerBarcodes.class);

  // ------------------------------------------------------------------------------------------------------------------------
  // コード関連

  private static final boolean ENABLED = true;

  /**
   * データ
   * 
   */
  protected Map<Integer, CodeTree> codeTreeMap = new HashMap<>();

  /**
   * Makerによるcode引きキャッシュ
   * codeTreeMapの情報から作成される。
   * 
   */
  protected transient Map<JanType, MakerCache> makerCaches;

  private transient Session session;

  /**
   * Calls this() first so every type has an empty tree even when the data is null or decodes to
   * null. Element i of the decoded array then replaces the tree of the JanType with ordinal i, and
   * any types past the array's end keep their empty trees.
   */
  public GsMakerBarcodes(byte[] mkb_data) {
    this();
    if (mkb_data == null) {
      return;
    }

    CodeTree[] loaded = (CodeTree[])ByteCodec.deserialize(mkb_data);
    if (loaded == null) {
      return;
    }

    for (int i = 0; i < loaded.length; i++) {
      JanType type = JanType.values()[i];
      codeTreeMap.put(type.ordinal(), loaded[i]);
    }
  }

  /**
   * Creates one empty CodeTree per JanType, keyed by ordinal; each tree's root stays null until
   * the first register.
   */
  public GsMakerBarcodes() {
    for (JanType type: JanType.values()) {
      codeTreeMap.put(type.ordinal(), new CodeTree(type));
    }
  }
  
  /**
   * The assignment must come first because removeUnknownMakers reads the maker store through this
   * session; codes of makers not in the store are dropped right away.
   */
  public void setSession(Session session) {
    this.session = session;
    removeUnknownMakers();
  }

  /**
   * バーコード文字列からバーコード種別を取得する
   */
  public static Code codeOf(String s) {
    // A six-character string starting with 45 or 49 becomes a JAN_8 prefix, any string of 12 or
    // more characters yields null, and anything else becomes a JAN_13 prefix. For example,
    // "451234" gives JAN_8, "4512345" gives JAN_13 and a full 13-digit barcode gives null.
    int length = s.length();
    if (length == "456789".length() && (s.startsWith("45") || s.startsWith("49"))) {
      return new Code(JanType.JAN_8, s);
    }
    if (s.length() >= 12) {
      return null;
    }
    return new Code(JanType.JAN_13, s);
  }

  // ------------------------------------------------------------------------------------------------------------------------
  // データ管理

  /**
   * makerIdを指定の商品コードに関連づける
   */
  public boolean register(Code code, Long makerId) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("GsMakerBarcodes.register " + code + "," + makerId);
    }
    ensureLoaded();
    // The tree returns true only when a new Leaf was added, so the type's cache is invalidated
    // only on a real change.
    if (codeTreeMap.get(code.type.ordinal()).register(code.head, makerId)) {
      invalidateCache(code.type);
      return true;
    }
    return false;
  }

  /**
   * 商品コードを削除
   */
  public boolean unregister(Code code) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("unregister " + code);
    }
    // Guards against a missing map or tree for this type; either case reports that nothing was
    // removed.
    if (codeTreeMap == null || codeTreeMap.get(code.type.ordinal()) == null) {
      return false;
    }
    if (codeTreeMap.get(code.type.ordinal()).unregister(code.head)) {
      invalidateCache(code.type);
      return true;
    }
    return false;
  }

  /**
   * Returns null when nothing overlaps the code; otherwise the Conflict lists the overlapping
   * registered prefixes per maker.
   */
  public Conflict findConflict(Code code) {
    ensureLoaded();
    return codeTreeMap.get(code.type.ordinal()).getConflict(code.head);    
  }
  /**
   * バーコードに対応するメーカーを取得する
   */
  public Maker getMaker(String barcode) {
    Long makerId = findMakerId(barcode);
    if (makerId == null) return null;
    // Needs the session from setSession; returns null when the barcode matches no registered
    // prefix or the store has no maker with that ID.
    Maker.MakerStore store = (Maker.MakerStore)session.getStore(Maker.class);
    return store.findById(makerId);
  }

  public Long findMakerId(String barcode) {
    JanType type;
    // Only length decides the type: eight characters means JAN_8 and anything else is treated as
    // JAN_13. The full barcode is passed on because the trie matches by prefix.
    if (barcode.length() == 8) {
      type = JanType.JAN_8;
    } else {
      type = JanType.JAN_13;
    }
    return findMaker(type, barcode);
  }

  public Long findMaker(JanType type, String barcode) {
    ensureLoaded();
    return codeTreeMap.get(type.ordinal()).lookup(barcode);
  }

  // ------------------------------------------------------------------------------------------------------------------------
  // Repository

  /**
   * 指定のメーカーに関する商品コード群を取得する
   */
  public Code[] getCodes(Long makerId) {
    // ensureCaches rebuilds any type whose cache was invalidated. The collected codes from all
    // types are sorted by Code.compareTo, and the result is an empty array when the maker has no
    // codes.
    ensureCaches();

    // 各バーコードタイプ中のメーカーIDに対するcodeを集める
    ArrayList<Code> codeList = new ArrayList<>();
    for (MakerCache cache : makerCaches.values()) {
      ArrayList<Code> got = cache.getCodes(makerId);
      if (got != null) {
        codeList.addAll(got);
      }
    }
    Code[] codes = codeList.toArray(new Code[0]);
    Arrays.sort(codes);
    return codes;
  }

  /**
   * 保持されているメーカーIDセットを取得
   */
  public Set<Long> getMakerIds() {
    ensureCaches();

    Set<Long> makerIds = new HashSet<>();
    for (MakerCache cache : makerCaches.values()) {
      // Takes the union of the maker keys from every type's cache, so a maker with both JAN_8 and
      // JAN_13 codes appears once.
      makerIds.addAll(cache.codesByMaker.keySet());
    }
    return makerIds;
  }

  /**
   * makerにマッピングされたcode群を取得する。
   */
  public Map<Long, Code[]> getCodesByMaker() {
    // Builds the map from the cached maker IDs; each getCodes call revisits every type's cache.
    Map<Long, Code[]> result = new HashMap<>();
    for (Long makerId: getMakerIds()) {
      result.put(makerId, getCodes(makerId));
    }
    return result;
  }
  
  /**
   * Barcodeから、指定されたメーカーIDを除去する。
   * 除去されたメーカーIDを返す。
   */
  public Set<Long> removeMakers(Set<Long> makerIds) {
    // Drops every type's cache whether or not its tree changed, and returns the union of IDs that
    // were actually found and removed.
    ensureLoaded();
    Set<Long> removed = new HashSet<>();
    for (JanType type : JanType.values()) {
      CodeTree codeTree = codeTreeMap.get(type.ordinal());
      if (codeTree != null) {
        removed.addAll(codeTree.removeMakers(makerIds));
      }
      invalidateCache(type);
    }
    return removed;
  }

  /**
   * Holds either an error message, with code null, or a recommended code with an optional
   * conflict; isError checks only code.
   */
  public static class Analysis {
    public Code code;
    public String error;
    public Conflict conflict;
    
    public Analysis(String error) {
      assert error != null;
      this.error = error;
    }
    
    public Analysis(Code code, Conflict conflict) {
      assert code != null;
      this.code = code;
      this.conflict = conflict;
    }
    
    public boolean isError() {
      if (code == null) return true;
      return false;
    }
    
    public boolean hasConflict() {
      if (conflict != null) return true;
      return false;
    }
    
    public String toString() {
      if (code == null) return error;
      StringBuilder buf = new StringBuilder();
      buf.append("推奨コードは「" + code + "」です。");
      if (conflict!= null) {
        buf.append("ただし、他のコードと衝突しています。");
      }
      return buf.toString();
    }
  }
  
  /**
   * The array must be non-empty, and the first barcode's length, which must be 8 or 13, is the
   * length every other barcode has to match.
   */
  public Analysis analyze(String[] barcodes) {

    assert barcodes != null && barcodes.length > 0;
    
    // バーコードと長さ
    int size = barcodes[0].length();
    if (!(size == "45678901".length() || size == "4567890123456".length())) {
      return new Analysis("バーコードは８桁あるいは１３桁でなくてはいけません");
    }

    // 合致する長さでないものは推奨しない
    for (String barcode : barcodes) {
      if (size != barcode.length()) {
        return new Analysis("選択されたバーコードの長さが不揃いです");
      }
    }

    // 共通部分を分析
    if (size == 8) {
      // ８桁JAN
      String makerCode = barcodes[0].substring(0, 6);
      // For 8-digit barcodes the first six digits must start with 45 or 49 and must be shared by
      // every barcode. The result is a six-character JAN_8 code, the same form codeOf accepts.
      if (!makerCode.startsWith("45") && !makerCode.startsWith("49")) {
        return new Analysis("８桁用バーコードは45あるいは49で開始します");
      }
      for (String barcode : barcodes) {
        if (!barcode.substring(0, 6).equals(makerCode)) {
          return new Analysis("選択バーコードに８桁用としての共通部分がありません");
        }
      }
      Code code = new Code(JanType.JAN_8, makerCode);
      Conflict conflict = findConflict(code);
      return new Analysis(code, conflict);
    } else {
      // Finds the longest common prefix by cutting one character at a time until it prefixes each
      // barcode. For example, "4901234567894" and "4901234599990" leave "49012345".
      String makerCode = barcodes[0];
      for (String barcode : barcodes) {
        while (true) {
          int length = makerCode.length();
          if (length == 0)
            return new Analysis("バーコードの共通部分がありません");
          if (makerCode.equals(barcode.substring(0, length))) break;
          makerCode = makerCode.substring(0, length - 1);
        }
      }

      // Caps the prefix at 11 characters, which keeps it below the 12-character length codeOf
      // rejects.
      if (makerCode.length() >= 12) {
        makerCode = makerCode.substring(0, 11);
      }

      // 最低三桁は頭に無いとだめだ
      if (makerCode.length() < 3) {
        return new Analysis("選択バーコードに適切な共通部分がありません");
      }

      // JANのカテゴリに応じて個数調節
      // 456で始まるものは9桁
      if (makerCode.startsWith("456")) {
        // Prefixes starting with 456 must be cut to exactly 9 characters, and those starting with
        // 45 or 49 to 7. The earlier example "49012345" becomes "4901234". Any other prefix keeps
        // its whole common part of 3 to 11 characters.
        if (makerCode.length() < 9)
          return new Analysis("選択バーコードに適切な共通部分がありません");
        makerCode = makerCode.substring(0, 9);
      }

      // 45か49で始まるものは7桁
      else if (makerCode.startsWith("45") || makerCode.startsWith("49")) {
        if (makerCode.length() < 7)
          return new Analysis("選択バーコードに適切な共通部分がありません");
        makerCode = makerCode.substring(0, 7);
      }
      
      // The recommendation is returned even when it conflicts; the caller checks hasConflict.
      Code code = new Code(JanType.JAN_13, makerCode);
      return new Analysis(code, findConflict(code));
    }
  }
  
  /**
   * Wraps a single from-to pair in a map and returns the number of leaves rewritten.
   */
  public int replaceMaker(Long fromId, Long toId) {
    assert fromId != null && toId != null && !fromId.equals(toId);
    ensureLoaded();
    HashMap<Long,Long> replaceMap = new HashMap<>();
    replaceMap.put(fromId, toId);
    return replaceMakers(replaceMap);
  }
  
  /**
   * Walks every tree and sums the leaves whose maker ID was mapped to a new one; IDs absent from
   * the map are left unchanged.
   */
  public int replaceMakers(Map<Long,Long>fromTo) {
    assert !fromTo.containsKey(null);
    ensureLoaded();
    if (codeTreeMap == null) return 0;
    int count = 0;
    for (CodeTree codeTree : codeTreeMap.values()) {
      if (codeTree == null) continue;
      count += codeTree.replace(fromTo);
    }
    return count;
  }
  
  // 現状では何もしない
  protected void ensureLoaded() {}

  /**
   * kind stores the JanType ordinal as an int, and root is null whenever the tree holds no code.
   */
  @Persistent
  public static class CodeTree implements Serializable {

    private static final long serialVersionUID = 1;

    // 種別
    protected int kind;

    // 根ノード
    protected Branch root;

    protected CodeTree(JanType type) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("CodeTree " + type);
      }
      kind = type.ordinal();
    }

    public JanType getType() {
      return JanType.values()[kind];
    }
    
    /**
     * この商品コードは登録可能か。（既に登録済ではないか）
     * 衝突する登録が無ければnullを返す。
     */  
    protected Conflict getConflict(String makerCode) {
      if (LOG.isTraceEnabled()) {        
        LOG.trace("CodeTree(" + getType() + ").getConflict");        
      }
      // The type is set only here, and Conflict.describe needs it to print the digit count.
      if (root == null) return null;
      Conflict conflict = root.getConflict(makerCode);
      if (conflict != null) conflict.type = getType();
      return conflict;
    }
    
    /**
     * 新しい商品コードを登録する
     * @param makerCode 商品コード
     * @param makerId 商品メーカーID
     */
    public boolean register(String makerCode, Long makerId) {
      if (LOG.isTraceEnabled())
        LOG.trace("CodeTree.register " + makerCode + "," + makerId);
      // The root is created on the first registration; Branch.register rejects a code that equals,
      // extends or is a prefix of a registered one.
      if (root == null) root = new Branch();
      return root.register(makerCode, makerId);
    }

    public boolean unregister(String makerCode) {
      if (LOG.isTraceEnabled())
        LOG.trace("CodeTree.remove " + makerCode);
      assert (makerCode.length() > 0);
      if (root == null)
        return false;
      boolean result = root.unregister(makerCode);
      // When every code under the root is gone, prune marks the root dead; nulling it lets later
      // calls take the empty-tree path.
      if (root.dead) {
        if (LOG.isTraceEnabled())
          LOG.trace(kind + ":root dead ");
        root = null;
      }
      return result;
    }

    /**
     * 商品コードからメーカーIDを取得する
     */
    public Long lookup(String goodsCode) {
      // Returns the ID of the first registered prefix of goodsCode, or null when none matches.
      assert goodsCode.length() > 0;
      if (root == null) return null;
      return root.lookup(goodsCode);
    }

    protected Set<Long> removeMakers(Set<Long> makerIds) {
      if (root == null) return new HashSet<>();
      Set<Long> removed = root.removeMakers(makerIds);
      // As in unregister, a dead root means the tree is now empty.
      if (root.dead) root = null;
      return removed;
    }
    
    protected int replace(Map<Long,Long>replaceMap) {
      if (root == null) return 0;
      return root.replace(replaceMap);
    }

    /**
     * Prints the type header and then the indented trie below it.
     */
    public void dump(PrintStream out) {
      out.println("CodeTree " + getType());
      if (root != null) {
        root.dump(out, "");
      }
    }

    /**
     * 指定されたメーカーID以外のデータを除外
     */
    protected Set<Long> retainOnly(Set<Long> keepIds) {
      // Returns the IDs whose leaves were dropped; an empty tree yields an empty set.
      HashSet<Long> removed = new HashSet<>();
      if (root != null) {
        removed.addAll(root.retainOnly(keepIds));
        if (root.dead) root = null;
      }
      return removed;
    }

    /**
     * Starts at the root's children, so a root with no children passes, while Branch.check would
     * reject it.
     */
    protected void check() {
      if (root == null) return;
      if (root.children == null) return;
      for (Node node : root.children) {
        node.check();
      }
    }
  }

  /**
   * 商品コードの分岐を表す。
   * 
   */
  @Persistent
  private static class Branch extends Node {

    private static final long serialVersionUID = 1;

    // 子ノードの配列
    // 文字コードでsortされている
    private Node[] children;

    /**
     * The root carries char 0, which getPath never reads and dump prints as "root".
     */
    private Branch() {
      super((char)0);
    }

    private Branch(char c) {
      super(c);
    }

    /**
     * Sets the parent link, appends the child and re-sorts so children stay in strictly ascending
     * character order. The assertions forbid a second child with the same character.
     */
    private void addChild(Node newChild) {
      assert (newChild.parent == null);
      newChild.parent = this;
      if (children == null) {
        children = new Node[] {newChild};
        return;
      }

      for (Node child : children) {
        assert (child.ch != newChild.ch);
      }

      Node[] newChildren = new Node[children.length + 1];
      System.arraycopy(children, 0, newChildren, 0, children.length);
      newChildren[children.length] = newChild;
      children = newChildren;

      Arrays.sort(newChildren);
      // 正当性チェック
      char c = children[0].ch;
      for (int i = 1; i < children.length; i++) {
        Node cld = children[i];
        assert (c < cld.ch);
        c = cld.ch;
      }
    }

    /**
     * Finds the child by identity and copies the array without it; removing the last child leaves
     * children null.
     */
    private void removeChild(Node child) {
      assert children != null;

      int index = -1;
      for (int i = 0; i < children.length; i++) {
        if (children[i] == child) {
          index = i;
          break;
        }
      }
      assert index >= 0;

      if (children.length == 1) {
        children = null;
        return;
      }

      Node[] newChildren = new Node[children.length - 1];
      System.arraycopy(children, 0, newChildren, 0, index);
      System.arraycopy(children, index + 1, newChildren, index, children.length - index - 1);
      children = newChildren;

      char c = children[0].ch;
      for (int i = 1; i < children.length; i++) {
        Node cld = children[i];
        assert (c < cld.ch);
        c = cld.ch;
      }
    }

    /**
     * Linear scan; returns null for a branch with no children or no matching character.
     */
    private Node findChild(char c) {
      if (children == null)
        return null;
      for (Node child : children) {
        if (child.ch == c)
          return child;
      }
      return null;
    }

    /**
     * Follows an existing child for the first character, or creates Branches down to a new Leaf on
     * the last one. A Leaf met on the way returns false, and so does a string that runs out at a
     * Branch. With "4901234" registered, both "49012345" and "49012" are rejected.
     */
    protected boolean register(String string, Long makerId) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Branch.register " + string + "," + makerId);
      }

      if (string.length() == 0)
        return false;
      char c = string.charAt(0);
      Node child = findChild(c);
      if (child != null) {
        return child.register(string.substring(1), makerId);
      }

      if (string.length() == 1) {
        addChild(new Leaf(c, makerId));
        return true;
      }
      Branch branch = new Branch(c);
      addChild(branch);
      return branch.register(string.substring(1), makerId);
    }

    /**
     * Succeeds only when the string ends exactly on a Leaf. Each Branch on the way back up then
     * calls prune, so a chain left without leaves is marked dead level by level.
     */
    protected boolean unregister(String string) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Branch.unregister " + string);
      }

      if (string.length() == 0)
        return false;
      Node child = findChild(string.charAt(0));
      if (child == null) {
        return false;
      }
      if (!child.unregister(string.substring(1))) {
        return false;
      }
      prune();
      return true;
    }

    /**
     * Stops at the first Leaf and ignores the remaining digits. With a leaf at path "4901234", the
     * barcode "4901234567894" returns that leaf's ID; ending on a Branch or a missing child gives
     * null.
     */
    protected Long lookup(String string) {
      if (string.length() == 0) return null;
      Node child = findChild(string.charAt(0));
      if (child == null) return null;
      return child.lookup(string.substring(1));
    }
    
    @Override
    protected int replace(Map<Long,Long> replaceMap) {
      int count = 0;
      for (Node child: children) {
        count += child.replace(replaceMap);
      }
      return count;
    }
    
    /**
     * Branchにプレースされた可能性がある商品情報を取得する
     */
    protected Conflict getConflict(String string) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Branch[" + ch + "].getConflict " + string);
      }
      // 検索するストリングがまだ存在する場合はその接頭のコードを検索し得る。
      if (string.length() > 0) {
        Node child = findChild(string.charAt(0));
        if (child == null) return null;
        return child.getConflict(string.substring(1));
      }

      // 検索する文字列が無い場合は接頭辞が同一と見なせる可能性を持つ。
      // それら下部ノードの中身からリストアップする
      Conflict analysis = new Conflict();
      
      // 分析を全配下に対して行う
      for (Node child: children) {
        // Recursive helper that adds each Leaf's maker ID and full path to the shared Conflict.
        new Object() {
          protected void collect(Node node) {
            // 葉であれば
            if (node instanceof Leaf) {
              analysis.add(((Leaf)node).makerId, node.getPath());
              return;
            }
            // ブランチであれば
            for (Node child: ((Branch)node).children) {
              collect(child);
            }
            return;
          }}.collect(child);
      }
      return analysis;
    }

    /**
     * Lets each child drop IDs not in the set, then prunes dead children, and may mark itself
     * dead.
     */
    protected Set<Long> retainOnly(Set<Long> ids) {
      Set<Long> removed = new HashSet<>();
      if (children == null)
        return removed;
      for (Node child : children) {
        removed.addAll(child.retainOnly(ids));
      }
      prune();
      return removed;
    }

    /**
     * Same walk as retainOnly but drops the listed IDs; the result is the set of IDs actually
     * found.
     */
    protected Set<Long> removeMakers(Set<Long> makerIds) {
      Set<Long> removed = new HashSet<>();
      for (Node child : children) {
        removed.addAll(child.removeMakers(makerIds));
      }
      prune();
      return removed;
    }

    /**
     * Each level adds two spaces to the indent.
     */
    public void dump(PrintStream out, String indent) {
      if (ch == 0) {
        out.println(indent + "root");
      } else {
        out.println(indent + "[" + ch + "]");
      }
      for (Node child : children) {
        child.dump(out, indent + "  ");
      }
    }

    /**
     * Branchの削除。
     * ブランチは下位に一つも項目が無いときに削除される
     */
    protected boolean prune() {
      if (LOG.isTraceEnabled())
        LOG.trace("boxup");

      // 生きている子ノードを数える
      int alive = 0;
      for (Node child : children) {
        if (!child.dead)
          alive++;
      }

      if (LOG.isTraceEnabled())
        LOG.trace(" alive:" + alive);

      // 封じ込めるべき子ノードを持たないなら
      if (alive == 0) {
        // 自分は殺される
        dead = true;
        return true;
      }

      if (alive == children.length) {
        return false;
      }

      Node[] newChildren = new Node[alive];
      int index = 0;
      for (Node child : children) {
        if (!child.dead)
          newChildren[index++] = child;
      }
      children = newChildren;
      Arrays.sort(children);
      char c = children[0].ch;
      for (int i = 1; i < children.length; i++) {
        assert (c < children[i].ch);
      }

      return true;
    }

    /**
     * Asserts the invariants recursively: children are present and strictly ascending, and no node
     * is dead.
     */
    @Override
    protected void check() {
      assert children != null;
      assert !dead;
      char c = children[0].ch;
      children[0].check();
      for (int i = 1; i < children.length; i++) {
        Node child = children[i];
        assert (c < child.ch);
        c = child.ch;
        child.check();
      }
    }

    public String toString() {
      return "Branch:" + getPath();
    }
  }

  /**
   * Ends a registered code; makerId is never null, as the constructor asserts.
   */
  @Persistent
  public static class Leaf extends Node {

    private static final long serialVersionUID = 1;

    // メーカーID
    protected Long makerId;

    protected Leaf(char c, Long makerId) {
      super(c);
      assert makerId != null;
      this.makerId = makerId;
    }

    /**
     * Any registration reaching an existing Leaf fails, so no code may extend a registered one.
     */
    protected boolean register(String string, Long makerId) {
      return false;
    }

    /**
     * Only an exact match, with no characters left, kills the Leaf; a longer string leaves it in
     * place.
     */
    protected boolean unregister(String string) {
      if (string.length() == 0) {
        dead = true;
        return true;
      }
      return false;
    }

    /**
     * Prefix match: whatever digits remain after this Leaf are not checked.
     */
    protected Long lookup(String string) {
      return makerId;
    }

    /**
     * Returns 1 when this Leaf's ID was rewritten, so callers can count the changes.
     */
    protected int replace(Map<Long, Long> replaceMap) {
      if (!replaceMap.containsKey(makerId)) return 0;
      Long toId = replaceMap.get(makerId);
      assert (toId != null);
      makerId = toId;
      return 1;
    }

    /**
     * The Leaf is a registered prefix of the searched code, so it reports itself with its full
     * path.
     */
    protected Conflict getConflict(String string) {
      return new Conflict(makerId, getPath());
    }
    
    @Override
    public void dump(PrintStream out, String indent) {
      out.println(indent + " ... makerId:" + makerId);
    }

    @Override
    protected Set<Long> retainOnly(Set<Long> ids) {
      HashSet<Long> removed = new HashSet<>();
      if (!ids.contains(makerId)) {
        dead = true;
        removed.add(makerId);
      }
      return removed;
    }

    @Override
    protected Set<Long> removeMakers(Set<Long> makerIds) {
      Set<Long> removed = new HashSet<>();
      if (makerIds.contains(makerId)) {
        removed.add(makerId);
        dead = true;
      }
      return removed;
    }

    @Override
    protected void check() {
      assert makerId != null;
      assert !dead;
    }

    @Override
    public String toString() {
      return "Leaf:" + getPath();
    }
  }

  // ------------------------------------------------------------------------------------------------------------------------

  /**
   * Makerにより、コードタイプを指定してコードを探すためのキャッシュ。
   *
   */
  protected static class MakerCache {

    protected JanType type;
    protected Map<Long, ArrayList<Code>> codesByMaker;

    /**
     * Walks the tree depth-first, building each path string and skipping the root's char 0. Every
     * Leaf appends a Code of this type to its maker's list. Children are sorted, so each list is
     * filled in ascending path order.
     */
    protected MakerCache(CodeTree codeTree) {
      if (LOG.isTraceEnabled())
        LOG.trace("MakerCache ");
      this.type = codeTree.getType();
      assert type != null;
      codesByMaker = new HashMap<>();
      if (codeTree.root == null)
        return;
      new Object() {
        // ブランチを処理する。
        void processBranch(String parentStr, Branch node) {
          if (LOG.isTraceEnabled())
            LOG.trace("processBranch " + node);
          if (node.ch != 0)
            parentStr = parentStr + node.ch;

          if (node.children != null) {
            for (Node child : node.children) {
              // 葉であれば
              if (child instanceof Leaf) {
                processLeaf(parentStr, (Leaf)child);
              }
              // ブランチであれば
              else {
                processBranch(parentStr, (Branch)child);
              }
            }
            return;
          }

        }

        // 葉を処理する
        void processLeaf(String parentStr, Leaf leaf) {
          if (LOG.isTraceEnabled())
            LOG.trace("processLeaf " + leaf);

          // メーカーID引き用のマップ
          ArrayList<Code> makerCodes = codesByMaker.get(leaf.makerId);
          if (makerCodes == null) {
            makerCodes = new ArrayList<Code>();
            codesByMaker.put(leaf.makerId, makerCodes);
          }
          makerCodes.add(new Code(type, parentStr + leaf.ch));
        }
      }.processBranch("", codeTree.root);
    }

    /**
     * Returns null when the maker has no code of this type.
     */
    protected ArrayList<Code> getCodes(Long makerId) {
      return codesByMaker.get(makerId);
    }
  }

  /**
   * map groups the conflicting registered prefixes by maker ID; type stays null until
   * CodeTree.getConflict sets it.
   */
  public static class Conflict {
    protected JanType type = null;
    protected HashMap<Long,HashSet<String>> map = new HashMap<>(); 
    
    private Conflict() {}
    
    private Conflict(Long makerId, String code) {
      add(makerId, code);
    }
    
    /**
     * Creates the maker's set on first use; the set type ignores duplicate paths.
     */
    private void add(Long makerId, String code) {
      HashSet<String> codeSet = map.get(makerId);
      if (codeSet == null) {
        codeSet = new HashSet<>();
        map.put(makerId, codeSet);
      }
      codeSet.add(code);
    }
    
    private void addAll(Conflict that) {
      if (that == null) return;
      Iterator<Map.Entry<Long, HashSet<String>>> it = that.map.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<Long, HashSet<String>> e = it.next();
        Long makerId = e.getKey();
        for (String code: e.getValue()) {
          add(makerId, code);
        }
      }
    }
    
    /**
     * The limit on how many makers describe lists by name.
     */
    static private final int MAX_IDS = 10;
    
    /**
     * Needs type to be set and needs a session for the maker store. At most MAX_IDS IDs are taken
     * in key-set order, and IDs not found in the store are skipped. An "other makers" line is
     * added when nothing was printed or more IDs exist than the limit.
     */
    public String describe(String indent, Session session) {
      
      String sizeStr = "" + type.size;
      Maker.MakerStore makerStore = (Maker.MakerStore)session.getStore(Maker.class);
      StringBuilder buf = new StringBuilder();
      
      Long[] ids = map.keySet().toArray(new Long[0]);
      for (int i = 0; i < ids.length && i < MAX_IDS; i++) {
        Long id = ids[i];
        Maker maker = makerStore.findById(id);
        if (maker == null) continue;
        buf.append(indent + maker.getName() + " : ");
        for (String code: map.get(id)) {
          buf.append(code + "（" + sizeStr + "）");
        }
        buf.append("\n");
      }
      if (buf.length() == 0 || ids.length > MAX_IDS) {
        buf.append(indent + "他のメーカー\n");
      }
      return buf.toString();
    }
    
  }
  
  /**
   * デバッグ表示を行う。
   * 
   * @param out
   */
  public void dump(PrintStream out) {
    // Prints every type's tree that exists, in JanType order.
    ensureLoaded();
    for (JanType type : JanType.values()) {
      CodeTree codeTree = codeTreeMap.get(type.ordinal());
      if (codeTree != null)
        codeTree.dump(out);
    }
  }

  /**
   * Needs the session; every ID the maker store lists is kept and all other maker IDs are removed
   * from the trees.
   */
  protected Set<Long> removeUnknownMakers() {
    Maker.MakerStore makerStore = (Maker.MakerStore)session.getStore(Maker.class);
    Set<Long> ids = makerStore.allIds();
    return retainOnly(ids);
  }
  
  /**
   * Maker側の登録とバーコードの登録を合わせる。
   * つまり指定されたメーカーID以外のバーコードを除去する
   */
  protected Set<Long> retainOnly(Set<Long> keepIds) {
    Set<Long> removed = new HashSet<>();      
    for (JanType type : JanType.values()) {
      CodeTree codeTree = codeTreeMap.get(type.ordinal());
      if (codeTree != null)
        removed.addAll(codeTree.retainOnly(keepIds));
    }
    return removed;
  }

  /**
   * Checks only through assert statements, which run only when the JVM enables assertions.
   */
  public void check() {
    if (codeTreeMap == null)
      return;
    for (JanType type : JanType.values()) {
      CodeTree tree = codeTreeMap.get(type.ordinal());
      if (tree != null) {
        tree.check();
      }
    }
  }

  /**
   * makerCachesを生成する
   */
  protected void ensureCaches() {
    // Rebuilds only the types whose entry is missing or null, so untouched types keep their cache.
    ensureLoaded();
    if (makerCaches == null)
      makerCaches = new HashMap<>();
    for (JanType type : JanType.values()) {
      if (makerCaches.get(type) == null) {
        makerCaches.put(type, new MakerCache(codeTreeMap.get(type.ordinal())));
      }
    }
  }

    /**
     * タイプに合致するコードキャッシュを破棄する
     */
    protected void invalidateCache(JanType type) {
      // Stores null rather than removing the entry; ensureCaches treats null as missing and
      // rebuilds it.
      if (makerCaches == null) return;
      makerCaches.put(type, null);
    }

  /**
   * Calls setSession after fetching the instance, so it can resolve makers and is reconciled with
   * the maker store before use.
   */
  public static GsMakerBarcodes load(Session session) {
    GsMakerBarcodes barcodes = DbUtil.getInstance(session, GsMakerBarcodes.class, true);
    barcodes.setSession(session);
    return barcodes;
  }
  
  /**
   * Saves this instance with the session from setSession; the argument is not read.
   */
  public void save(Integer dummy) {
    DbUtil.setInstance(session, this);
  }
}
