/*
 * Builds a tree of package and class nodes from the class files in a directory or jar. It then
 * sorts the tree and indexes classes by simple name for lookup. A constructor picks a directory
 * walk or a jar scan to fill a fresh root. buildIndex then sorts every child list, fills
 * classNodeMap and only at the end publishes the root. Lookups work by simple name through the
 * map, by dotted path through the nodes, or by keyword through a bigram index that is built on the
 * first search and is not serialized.
 */
package com.cm55.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Persistent
public class JavaClassTree implements Serializable {

  private static final long serialVersionUID = 1L;

  /** クラスの種別を表す列挙型 */
  public enum ClassKind {
    INNER, ANONYMOUS;
  }

  private static final Logger logger = LoggerFactory.getLogger(JavaClassTree.class);

  // インスタンスをキャッシュ
  private static JavaClassTree _instance;

  /** このクラスツリー */
  PackageNode root;

  /**
   * このクラスの属しているJarなどの情報を取得し、それをもとに解析を行う。
   * 一度生成したインスタンスはキャッシュされる。同期されている。
   */
  public static synchronized JavaClassTree getInstance(Class<?> clazz) {
    // 既にインスタンスが生成されている場合はそれを返す
    if (_instance != null)
      return _instance;
    // インスタンスを生成する
    _instance = new JavaClassTree(clazz, EnumSet.of(ClassKind.INNER));
    // Later calls return this same tree whatever class they pass, so the first caller's class
    // decides which location is scanned; that scan keeps INNER classes but drops ANONYMOUS ones.
    return _instance;
  }

  /** 名前とノードのマップ */
  private Map<String, ArrayList<ClassNode>> classNodeMap;

  /**
   * Built lazily by searchClasses; being transient it is null after deserialization and is rebuilt
   * on the next search, while root and classNodeMap are serialized.
   */
  private transient BigramIndex<ClassNode> nameIndex;

  /**
   * このクラスが存在しているJarファイルやディレクトリを解析し、そこにあるクラスファイルを持つ
   * クラスツリーを構築する。
   */
  public JavaClassTree(Class<?> sampleClass, EnumSet<ClassKind> types) {
    this(types, CodeLocation.locationOf(sampleClass));
  }

  /**
   * 任意のJARファイルの解析を行う。
   */
  public JavaClassTree(EnumSet<ClassKind> types, URL url) {
    // The URL is turned into a file path with its percent-encoding undone; the trace
    // can only be logged after scanning because this() must come first.
    this(types, toFile(url));

    if (logger.isTraceEnabled())
      logger.trace(new StringBuilder("JavaClassTree whereAmI:").append(url).toString());
  }

  /** URLをファイルに変換する */
  private static File toFile(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      return new File(url.getFile());
    } catch (IllegalArgumentException e) {
      return new File(url.getFile());
    }
  }

  /**
   * Only directories are walked; any other file is opened as a jar, and a file that cannot be
   * opened leaves the tree empty instead of throwing.
   */
  public JavaClassTree(EnumSet<ClassKind> types, File file) {
    this.classNodeMap = new HashMap<String, ArrayList<ClassNode>>();
    // Kept local: the root field is assigned only at the end of buildIndex, after sorting and
    // indexing are done.
    PackageNode root = new PackageNode("");
    // ディレクトリを再帰的に解析、そうでなければJarとして解析
    if (file.isDirectory())
      scanDirectory(types, root, file);
    else
      scanJar(types, root, file);
    buildIndex(root);
  }

  private static void scanDirectory(EnumSet<ClassKind> types, PackageNode parentNode, File parentDir) {
    if (logger.isTraceEnabled())
      logger.trace(new StringBuilder("fileTree ").append(parentNode).append(",").append(parentDir).toString());
    if (!parentDir.isDirectory())
      return;
    // Every subdirectory becomes a PackageNode, even one holding no accepted class files, so a
    // directory scan can show empty packages.
    for (String aFileName: parentDir.list()) {
      File aFile = new File(parentDir, aFileName);
      if (aFile.isDirectory()) {
        // ディレクトリの場合は再帰的に解析を行う
        PackageNode aChild = new PackageNode(aFileName);
        parentNode.addChild(aChild);
        scanDirectory(types, aChild, new File(parentDir, aFileName));
      } else {

        if (!acceptClassFile(types, aFileName))
          continue;

        // クラスファイルの場合はツリーに追加する
        int nameLength = aFileName.length();
        // Drops the six characters of ".class", so "Foo.class" becomes node "Foo" and
        // "Outer$Inner.class" keeps its dollar name "Outer$Inner".
        ClassNode childNode = new ClassNode(aFileName.substring(0, nameLength - 6));
        parentNode.addChild(childNode);
      }
    }
  }

  /**
   * Names without a dollar always pass. A dollar name needs INNER in types; it counts as inner
   * when the character after the last dollar is not a digit, otherwise as anonymous, which also
   * needs ANONYMOUS. With only INNER, "A$B.class" passes and "A$1.class" is dropped; with only
   * ANONYMOUS both are dropped.
   */
  private static boolean acceptClassFile(EnumSet<ClassKind> types, String fileName) {
    // クラスファイルではない
    if (!fileName.endsWith(".class"))
      return false;
    int dollarIndex = fileName.lastIndexOf('$');

    // 通常のクラスならばこれ以上具体的な処理を行わない。
    if (dollarIndex < 0)
      return true;

    // 以後$付きのもの。

    // INNERクラス指定がない場合は落とす。
    if (!types.contains(ClassKind.INNER))
      return false;

    // Uses the last dollar, so "A$B$1.class" counts as anonymous and "A$1$B.class" as inner.
    boolean isInner = !Character.isDigit(fileName.charAt(dollarIndex + 1));
    // インナークラスの場合は受け入れる
    if (isInner)
      return true;

    // 以後、INNERのチェックはもう不要。匿名クラスのみがあるかどうかのチェック

    // 匿名クラス指定がない場合は落とす。
    if (!types.contains(ClassKind.ANONYMOUS))
      return false;
    // ある場合は受け入れる。
    return true;
  }

  /**
   * Jar entries use slash paths. An accepted "com/x/Foo.class" is cut to "com/x/Foo", split at the
   * last slash, and attached as "Foo" to the package node for "com/x". Packages are created only
   * on demand, so a jar shows only packages that hold accepted classes.
   */
  private static void scanJar(EnumSet<ClassKind> types, PackageNode root, File file) {
    if (logger.isTraceEnabled())
      logger.trace(new StringBuilder("jarTree ").append(file).toString());

    JarFile jarFile;
    try {
      jarFile = new JarFile(file);
    } catch (IOException e) {
      return;
    }

    /** パッケージパスに対応するPackageNodeを取得し、なければ生成する */
    class PackageAllocator {
      /** フルパッケージ名とPackageNodeのマップ */
      Map<String, PackageNode> map = new HashMap<String, PackageNode>();

      /**
       * Memoized by full slash path so each package gets exactly one node. A missing path first
       * resolves its parent recursively, so "com/x" creates "com" under root and then "x" under
       * it. The map is filled right after addChild, so no node is attached twice.
       */
      PackageNode getOrCreatePackage(String fqPackageName) {
        PackageNode result = map.get(fqPackageName);
        if (result != null)
          return result;
        int lastDotIndex = fqPackageName.lastIndexOf('/');
        PackageNode pn;
        if (lastDotIndex < 0) {
          pn = root;
          result = new PackageNode(fqPackageName);
        } else {
          pn = getOrCreatePackage(fqPackageName.substring(0, lastDotIndex));
          result = new PackageNode(fqPackageName.substring(lastDotIndex + 1));
        }
        pn.addChild(result);
        map.put(fqPackageName, result);
        return result;
      }
    }
    PackageAllocator packageAllocator = new PackageAllocator();

    Enumeration<JarEntry> entries = jarFile.entries();
    while (entries.hasMoreElements()) {
      String name = entries.nextElement().toString();
      if (!acceptClassFile(types, name))
        continue;
      name = name.substring(0, name.length() - 6);
      int lastDotIndex = name.lastIndexOf('/');

      // スラッシュがない場合は、パッケージなしのクラス
      if (lastDotIndex < 0) {
        ClassNode cn = new ClassNode(name);
        root.addChild(cn);
        continue;
      }

      PackageNode packageNode = packageAllocator.getOrCreatePackage(name.substring(0, lastDotIndex));
      packageNode.addChild(new ClassNode(name.substring(lastDotIndex + 1)));
    }
    try {
      // A failed close is ignored because the tree is already complete.
      jarFile.close();
    } catch (IOException ex) {}
  }

  // ツリーをソートし、classNodeMapを構築する。
  private void buildIndex(final PackageNode root) {

    // Packages sort before classes, and names within each group compare by String.compareTo, which
    // is case-sensitive, so "Zed" precedes "abc".
    Comparator<Node> comparator = new Comparator<Node>() {
      public int compare(Node lhs, Node rhs) {
        boolean lhsIsP = lhs instanceof PackageNode;
        boolean rhsIsP = rhs instanceof PackageNode;
        if (lhsIsP && rhsIsP) // 両方がパッケージ
          return lhs.getName().compareTo(rhs.getName());
        else if (lhsIsP) // パッケージが先
          return -1;
        else if (rhsIsP)
          return 1;
        else { // クラスどうしは単純な文字列比較
          return lhs.getName().compareTo(rhs.getName());
        }
      }
    };
    final Comparator<Node> _comparator = comparator;

    // Sorting the whole tree before collecting means each list in classNodeMap follows tree order.
    new Object() {
      public void sortRecursively(Node pn) {
        pn.sortChildren(_comparator);
        for (Node child: pn.getChildren())
          sortRecursively(child);
      }
    }.sortRecursively(root);

    new Object() {
      public void collectClassNodes(Node node) {
        if (node instanceof PackageNode) {
          for (Node child: node.getChildren())
            collectClassNodes(child);
        } else {
          // Keyed by simple name only, so same-named classes in different packages share one list;
          // "a/Util" and "b/Util" both land under "Util".
          ArrayList<ClassNode> nodeSet = classNodeMap.get(node.name);
          if (nodeSet == null) {
            nodeSet = new ArrayList<ClassNode>();
            classNodeMap.put(node.name, nodeSet);
          }
          nodeSet.add((ClassNode)node);
        }
      }
    }.collectClassNodes(root);

    this.root = root;

  }

  public PackageNode getRoot() {
    return root;
  }

  /**
   * Returns a fresh array on each call, empty for unknown names, so callers can change it without
   * touching the map.
   */
  public ClassNode[] findClassNodes(String name) {
    ArrayList<ClassNode> set = classNodeMap.get(name);
    if (set == null)
      return new ClassNode[0];
    return set.toArray(new ClassNode[0]);
  }

  /**
   * Each dotted name is resolved on its own from the root; names that do not resolve leave null in
   * their slot, so the result always has fqs.length entries.
   */
  public Node[] findNodes(String[] fqs) {
    // 発見したノードを返す
    Node[] nodes = new Node[fqs.length];
    // 名前ごとにノードを検索
    for (int i = 0; i < fqs.length; i++) {
      nodes[i] = root.findByPath(fqs[i]);
    }
    return nodes;
  }

  public Node findNode(String fq) {
    Node[] nodes = findNodes(new String[] {fq});
    return nodes[0];
  }

  /**
   * クラスツリーを出力する
   */
  public void dump(final PrintStream out) {
    new Object() {
      // クラスツリーのダンプを行う。
      public void dumpRecursively(Node node) {
        // Node.toString builds the slash path up from the root, whose name is empty, so package
        // "x" inside "com" prints as "/com/x".
        out.println(""+node);
        if (node instanceof ClassNode)
          return;
        PackageNode pNode = (PackageNode)node;
        for (Node child: pNode.getChildren())
          dumpRecursively(child);
      }
    }.dumpRecursively(root);
  }

  /**
   * 汎用キーワードを含むクラスを探す。
   */
  public synchronized Set<ClassNode> searchClasses(String keyword) {
    // Keys and queries are both lowercased, so matching ignores case. The result holds the classes
    // whose names contain every indexed bigram of the keyword, as worked out by
    // BigramIndex.lookup.
    if (nameIndex == null) {
      nameIndex = new BigramIndex<ClassNode>();
      new Object() {
        void registerRecursively(Node node) {
          if (node instanceof PackageNode) {
            for (Node child: node.getChildren()) {
              registerRecursively(child);
            }
          } else {
            nameIndex.register(node.name.toLowerCase(), (ClassNode)node);
          }
        }
      }.registerRecursively(root);
    }

    return nameIndex.lookup(keyword.toLowerCase());
  }

  @Persistent
  public static abstract class Node implements Serializable {
    private static final long serialVersionUID = 1L;
    protected Node parent;
    protected List<Node> children;
    private String name;

    private Node(String name) {
      this.name = name;
      children = new ArrayList<Node>();
    }

    public Node getParent() {
      return parent;
    }

    public void addChild(Node node) {
      // The assert runs only with assertions enabled; it stops a node from being attached under
      // two parents, since toString and getDottedName walk the single parent link.
      assert node.parent == null;
      node.parent = this;
      children.add(node);
    }

    public int getChildCount() {
      return children.size();
    }

    /**
     * Returns the live list, so sortChildren or a caller's changes alter the tree itself.
     */
    public List<Node> getChildren() {
      return children;
    }

    public Node getChild(int index) {
      return children.get(index);
    }

    public void sortChildren(Comparator<Node> comparator) {
      Collections.sort(children, comparator);
    }

    /**
     * そのpackage/class名を返す
     */
    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      if (parent == null) {
        return name;
      } else {
        return new StringBuilder(parent.toString()).append("/").append(name).toString();
      }
    }

    /**
     * ドット区切りの名前を返す。
     */
    public String getDottedName() {
      // Skips the root's empty name so a class reads "com.x.Foo" rather than ".com.x.Foo"; nested
      // classes keep their dollar, as in "com.x.Outer$Inner".
      if (parent == null)
        return name;
      String parentStr = parent.getDottedName();
      if (parentStr.length() == 0)
        return name;
      else
        return new StringBuilder(parentStr).append(".").append(name).toString();
    }

    /**
     * ドット付きのfully qualifiedパッケージ・クラス名を解釈し、該当するノードを発見する。
     */
    public Node findByPath(String fq) {
      if (logger.isTraceEnabled())
        logger.trace(new StringBuilder("findNode ").append(name).append(",").append(fq).toString());

      String nodeName;
      // Splits at the first dot: "com.x.Foo" looks for child "com" and passes "x.Foo" down to it.
      // Children are sorted packages first, so a package and a class of the same name resolve to
      // the package.
      int dotIndex = fq.indexOf('.');
      if (dotIndex >= 0)
        nodeName = fq.substring(0, dotIndex);
      else
        nodeName = fq;

      for (Node child: getChildren()) {
        if (logger.isTraceEnabled())
          logger.trace(new StringBuilder("childName ").append(child.name).append(", ").append(nodeName).toString());
        if (!child.name.equals(nodeName))
          continue;
        // 該当する名前のものを発見した。ドットがないならそれが結果だ。
        if (dotIndex < 0)
          return child;
        // 再帰的に検索する。
        return child.findByPath(fq.substring(dotIndex + 1));
      }
      return null;
    }
  }

  @Persistent
  public static class PackageNode extends Node {
    private static final long serialVersionUID = 1L;
    private PackageNode(String name) {
      super(name);
    }
  }

  @Persistent
  public static class ClassNode extends Node {
    private static final long serialVersionUID = 1L;

    private ClassNode(String name) {
      super(name);
    }
  }
}
