/*
 * Maps the br_group table, in which each group row may name a parent group, and ties a group to
 * its location, its members, and the customer, supplier and maker records looked up by its id.
 * GroupHandler keeps a ClassTree's node tree in step with this table. adjustNodes rebuilds nodes
 * from the grp_parent_id rows, and adjustItems refills each node's items with member person ids.
 * onRootChanged and onTransfer write edits made in the tree back as parent ids and GroupMember
 * rows. GroupStore wraps save, update and delete so that a NameIndex updater is kept alongside the
 * table, and the handler pauses that updater while it rewrites parent ids.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.Transfer2;
import com.cm55.gs.db.br.GroupMember.GroupMemberStore;
import com.cm55.gs.db.br.Location.LocationStore;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.Maker.MakerStore;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.Supplier.SupplierStore;
import com.cm55.gs.db.util.KanaConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.MultiMap;
import com.cm55.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * カスタマ、仕入先、メーカなどの共有エントリ（グループ）として使用される。
 */
@Table2(
  sequence="grp", tableName = "br_group",
  entityType=Group2.GroupStore.class,
  schema = "会社や団体を表す。会社における部署など、グループは階層構造となりうる"
)
public class Group2 extends Record implements PersonView {

  /**
   * Tree handler in which a node's id is a group f_id and an item's id is a person id; nodes with
   * a null id hold no group and are passed over when parents are worked out.
   */
  public static class GroupHandler extends ClassTreeHandler {

    /**
     * One br_group row as read by adjustNodes, plus the tree node found or created for it; node
     * stays null until an existing node is linked or a new one is made.
     */
    private static class GroupSlot {
      Long groupId;
      String groupName;
      Long parentId;
      Node node;

      private GroupSlot(Long groupId, String groupName, Long parentId) {
        this.groupId=groupId;
        this.groupName=groupName;
        this.parentId=parentId;
      }
    }

    public GroupHandler(ClassTree classTree) {
      super(classTree);
      if (log.isTraceEnabled())log.trace("Handler creation");
    }

    @Override
    public Node createNode() {
      return new Node(classTree);
    }


    @Override
    public Node adjustNodes(Node root) {

      // Works in fixed passes: load every group, link existing nodes by id, remove nodes whose id
      // names no group, create nodes for groups still unlinked, then move nodes whose tree parent
      // disagrees with grp_parent_id. Linking comes before creation so existing nodes are reused
      // rather than duplicated.
      if (log.isTraceEnabled()) log.trace("adjustNodes ... " + root);

      // idをキーとして、全てのgroupを取得する
      Map<Long, GroupSlot> groupMap = new HashMap<>();
      QueryResult qr = store.queryResult("select f_id, grp_name, grp_parent_id from br_group");
      try {
        while (qr.next()) {
          Long groupId = (Long)qr.getObject(0);
          String groupName = qr.getString(1);
          Long parentId = (Long)qr.getObject(2);
          groupMap.put(groupId, new GroupSlot(groupId, groupName, parentId));
        }
      } finally {
        qr.close();
      }

      new Object() {
        public void linkGroupNodes(Node node) {
          // Nodes with a null id are only descended through; a node whose id matches no loaded
          // group is left unlinked for the removal pass.
          if (node.id != null) {
            // 要素がgroupを指している場合
            GroupSlot groupSlot = groupMap.get(node.id);
            if (groupSlot != null) {
              // リンクする
              groupSlot.node = node;
            }
          }
          // 再帰
          for (Node child: node.children()) linkGroupNodes(child);
        }

      }.linkGroupNodes(root);

      // 既知のグループid以外を持つノードは削除する。
      new Object() {
        public void removeUnknownNodes(Node node) {
          // Returns right after removal without recursing, so the removed node's whole subtree
          // leaves the tree with it.
          if (node.id != null && !groupMap.containsKey(node.id)) {
            // 当該ノードを削除
            node.removeFromParent();
            return;
          }
          // 再帰
          for (Node child: node.children()) removeUnknownNodes(child);
        }
      }.removeUnknownNodes(root);

      // ノードがリンクされていないグループならそれをノード化する。
      new Object() {
        protected void ensureAllGroupNodes() {
          // Iterates every loaded group, so after this pass each slot has a node, whether reused
          // or new.
          for (GroupSlot groupSlot: groupMap.values()) {
            ensureGroupNode(groupSlot);
          }
        }

        protected Node ensureGroupNode(GroupSlot groupSlot) {
          // The node is recorded in the slot before recursing to the parent, and the parent is
          // created first. For example, group 3 with parent 2 with parent 1 produces nodes 1, 2, 3
          // attached top-down whatever the map order, and later calls for 1 or 2 return the
          // memoised node. parentId must name a loaded group.
          if (groupSlot.node != null) return groupSlot.node;

          // ノードを生成する
          Node groupNode = createNode();
          groupNode.name = groupSlot.groupName;
          groupNode.id = groupSlot.groupId;
          groupSlot.node = groupNode;

          if (groupSlot.parentId == null) {
            // 親がいない場合はrootの子とする
            root.addChild(groupNode);
          } else {
            // 親繋げ
            GroupSlot parentSlot = groupMap.get(groupSlot.parentId);
            Node parentNode = ensureGroupNode(parentSlot);
            parentNode.addChild(groupNode);
          }
          return groupNode;
        }
      }.ensureAllGroupNodes();

      // 今のノードの親とgroupTableの親が違う場合は移動させる。
      for (GroupSlot groupSlot: groupMap.values()) {
        // Compares the id of the node's immediate parent with the stored parent. For example,
        // group 5 with grp_parent_id 2 found under the node of group 7 is detached and added under
        // the node of group 2, and a group with null grp_parent_id whose parent id is not null
        // goes back under root.
        Node parentNode = groupSlot.node.getParent();
        if (ObjectUtil.equals(parentNode.id, groupSlot.parentId)) continue;
        // 現在親から外す
        groupSlot.node.removeFromParent();
        if (groupSlot.parentId == null) {
          // rootの子になる
          root.addChild(groupSlot.node);
        } else {
          // 新しい親につなぐ
          GroupSlot newParentSlot=groupMap.get(groupSlot.parentId);
          newParentSlot.node.addChild(groupSlot.node);
        }
      }

      return root;
    }


    /**
     * ノードツリーが変更された時に呼び出される。<br/>
     * ノードツリーの親子関係をDBテーブルのgrp_parent_idに反映し、ツリーに現れないグループは削除する。
     */
    @Override
    public void onRootChanged(Node root) {
      if (log.isTraceEnabled()) log.trace("nodesChanged");

      // Reads the stored parent of every group and rewrites only the rows that differ from the
      // tree. Every group id not met while walking the tree is then deleted.
      Session session = classTree.getSession();
      GroupStore groupStore = (GroupStore)session.getRelated(Group2.class);
      groupStore.clearCache();

      // 実際のid/parentId一覧
      Map<Long, Long> idToParent = new HashMap<>();
      // Each visited node's id is removed from this map, so whatever is left after the walk is
      // exactly the set of groups not present in the tree.
      QueryResult qr = session.queryResult("select f_id,grp_parent_id from "+groupStore.getTableName());
      try {
        while (qr.next()) idToParent.put((Long)qr.getObject(0), (Long)qr.getObject(1));
      } finally {
        qr.close();
      }
      if (log.isTraceEnabled()) log.trace("got idToParent "+idToParent.size());

      new Object() {

        public void syncParents(Node node) {
          if (node.id != null) {
            Long selfId = node.id;
            // The parent comes from the nearest ancestor that has an id, so a group placed under a
            // null-id node inside group 4 gets parent id 4.
            Long parentId = findParentId(node);
            if (!sameParent(idToParent.get(selfId), parentId)) {
              Group2 rec = groupStore.getRecord(selfId);
              rec.grp_parent_id=parentId;

              // Index updates are paused only around this write and are resumed in finally even if
              // the write throws.
              groupStore.setTreeSuppressed(true);
              try {
                rec.write(null);
              } finally {
                groupStore.setTreeSuppressed(false);
              }

              if (log.isTraceEnabled()) {
                log.trace("adjust parent id " + rec.grp_name);
              }
            }
            idToParent.remove(selfId);
          }
          // 再帰
          for (Node child: node.children()) syncParents(child);
        }
      }.syncParents(root);

      // ツリーに現れなかったグループは削除する
      for (Long id: idToParent.keySet()) {
        // Runs after the walk, so groups moved elsewhere in the tree are never deleted here, only
        // those missing from it.
        Group2 rec = groupStore.getRecord(id);
        if (log.isTraceEnabled()) log.trace("record deleted "+rec.grp_name);
        rec.delete(null);
      }
    }

    // 上向きに親を特定し親のノードのid(真の親のid)を返す
    protected Long findParentId(Node node) {
      // Climbs past every ancestor whose id is null and returns the first group id found. It
      // returns null when no ancestor is a group, which is how a top-level group gets a null
      // parent.
      Node parent = node.getParent();
      while (parent != null) {
        if (parent.id != null) return parent.id;
        parent = parent.getParent();
      }
      return null;
    }

    protected boolean sameParent(Long id1, Long id2) {
      // Null-safe equality: two nulls count as the same parent, and a single null never matches.
      if (id1 == null && id2 == null) return true;
      if (id1 != null && id2 != null) return id1.equals(id2);
      return false;
    }

    @Override
    public void adjustItems(Node root) {
      // For each node, compares its item ids in order against the member person ids for that
      // group. Any difference in length or order replaces every item and invalidates the node's
      // caches. For example, members [10, 11] and items [11, 10] differ, so the items are rebuilt
      // as 10, 11.
      if (log.isTraceEnabled()) log.trace("adjustItems ... getting person ids");

      // 目的のグループに属する人物群を取得
      final GroupMemberStore gmStore = (GroupMemberStore)store.getRelated(GroupMember.class);
      // グループとメンバーリストの対応を取得
      final MultiMap<Long,Long> gmMap = gmStore.getGroupPersonMap();

      if (log.isTraceEnabled()) log.trace("checking start");

      new Object() {
        void checkGroupMembers(Node node) {

          ArrayList<Item> itemList = node.getItems();

          // まず実際のグループメンバー一覧を取得する
          boolean differ=false;
          // Member ids come from the map built once above, so one query serves the whole tree
          // walk.
          Long[] realMembers = gmMap.getArray(node.id);

          // もし、itemとノードの数が同じなら、ひとつひとつをチェックする
          if (realMembers.length ==itemList.size()) {
            // 一致チェック
            for (int i=0; i<realMembers.length; i++) {
              if (!realMembers[i].equals(itemList.get(i).id)) {
                differ=true;
                break;
              }
            }
          } else {
            differ = true;
          }

          if (differ) {
            // This branch does an extra group, member and person lookup per member, and it runs
            // only when trace logging is on.
            if (log.isTraceEnabled()) {
              Group2 group = (Group2)store.getById(node.id);
              log.trace("different at "+group.grp_name);
              for (Long personId: realMembers) {
                GroupMember m = gmStore.findByGroupAndPerson(node.id, personId);
                Person person = ((Person)store.getById(personId));
                log.trace(" "+person.psn_name+", "+m.grm_order);
              }
            }
            // 異なる場合、Node.items内容を書き替える
            itemList.clear();
            for (Long id: realMembers) {
              Item item = createItem();
              item.id = id;
              itemList.add(item);
            }
            // キャッシュを無効にする
            node.invalidateCaches();
          }

          // 再帰
          for (Node child: node.children()) checkGroupMembers(child);
        }

      }.checkGroupMembers(root);
      if (log.isTraceEnabled()) log.trace("checking end");
    }

    @Override
    protected Item[] cloneItems(Node srcNode, Item []items, Node dstNode) {
      if (log.isTraceEnabled()) log.trace("Handler.cloneItems "+srcNode.getName()+","+items.length+","+(dstNode.getName()));
      // A move or copy target must be the root or a node holding a group id. Otherwise a message
      // is shown and null is returned instead of cloned items.
      if (!dstNode.isRoot() && dstNode.id==null) {
        notifyMessage(true, "ここには移動・コピーできません");
        return null;
      }
      return super.cloneItems(srcNode, items, dstNode);
    }


    @Override
    protected void onTransfer(Transfer2[] transfers) {
      if (log.isTraceEnabled()) {
        log.trace("Handler.endTranderItem");
        for (Transfer2 item: transfers) log.trace(" "+item);
      }

      Session session = classTree.getSession();
      GroupMemberStore memberStore = (GroupMemberStore)session.getRelated(GroupMember.class);

      // Each transfer becomes a change to GroupMember rows, using the node ids as group ids and
      // the item id as person id.
      for (Transfer2 transfer: transfers) {
        switch(transfer.getChangeKind()) {
          case APPEAR: {
            // 追加された場合
            GroupMember member = memberStore.newRecord();
            member.grm_group_id=transfer.dstNode.id;
            member.grm_person_id=transfer.item.id;
            member.grm_title = "";
            member.write(null);
            break;
          }
          case DISAPPEAR: {
            // 削除された場合
            GroupMember member = memberStore.findByGroupAndPerson(transfer.srcNode.id, transfer.item.id);
            member.delete(null);
            break;
          }
          case MOVED: {
            // 移動された場合、グループが違えばgrm_group_idを書き替える
            if (!transfer.srcNode.id.equals(transfer.dstNode.id)) {
              GroupMember member = memberStore.findByGroupAndPerson(transfer.srcNode.id, transfer.item.id);
              member.grm_group_id=transfer.dstNode.id;
              member.grm_title = "";
              member.write(null);
            }
            break;
          }
          case NOTHING: break;
          default: assert false;
        }
      }
    }
  }

  private static final Logger log = LoggerFactory.getLogger(Group2.class);

  /** このグループが属する親<br>親がなければnull。無限再帰回避のため親の親で循環があってはいけない */
  @Column(nullable=true,comment="親グループID")
  public Long grp_parent_id;

  /** このグループの名前 */
  @Column(size=50, comment="グループ名")
  public String grp_name = "";

  /** このグループの名前の読み。*/
  @Column(size=50,comment="グループ名称よみ。必須")
  public String grp_yomi = "";

  /** このグループの所在地 */
  @Column(references=Location.class,nullable=true,owned=true,comment="場所ID")
  public Long grp_location_id;

  /** このグループの削除日 */
  @Column(nullable=true, comment="削除年月日")
  public EDate grp_deleted_date;


  /** 抹消タイプ */
  @Column(comment="抹消タイプ")
  public int grp_striked;

  public String getLocationAddress() {
    // Returns an empty string instead of null when the group has no location; the phone and fax
    // getters below follow the same rule.
    Location loc = getLocation();
    if (loc == null) {
      return "";
    }
    return loc.getFullAddress();

  }

  public String getLocationPhone() {
    Location loc = getLocation();
    if (loc == null) {
      return "";
    }
    return loc.getPhoneNumber();
  }

  public String getLocationFax() {
    Location loc = getLocation();
    if (loc == null) {
      return "";
    }
    return loc.getFaxNumber();
  }

  /*
   * 表示用ラベル。「仕入先」などの表示がされる場合もある
   */
  public String getDisplayLabel() {
    // Each call runs a maker and a supplier lookup. A group that is both gives "ﾒｰｶｰ 仕入先 " with a
    // trailing space, and a group that is neither gives an empty string.
    StringBuilder buf = new StringBuilder();
    if (getMaker() != null) buf.append("ﾒｰｶｰ ");
    if (getSupplier() != null)  buf.append("仕入先 ");
    return buf.toString();
  }
  public void setYomi(String value) {
    // The reading is stored only in the form returned by KanaConverter.convert, never as given.
    grp_yomi = KanaConverter.convert(value);
  }
  // *************************************************
  //
  // CRUD
  //
  // *************************************************

  public Group2 getParent() {
    return (Group2)getSession().getById(grp_parent_id);
  }

  public Group2[] getChildren() {
    GroupStore store = (GroupStore)getStore();
    // Returns direct children only; this group's f_id is placed into the where clause.
    return store.getWhere(null, "grp_parent_id="+f_id);
  }
  /**
   *  グループに対応するカスタマを得る。なければnull
   */
  public Customer getCustomer() {
    CustomerStore store = (CustomerStore)getSession().getRelated(Customer.class);
    // Looks up only and returns null when absent; findCustomer below is the variant that may
    // create a record.
    return store.findByGroupId(f_id);
  }

  public Supplier getSupplier() {
    SupplierStore suppStore = (SupplierStore)getSession().getRelated(Supplier.class);
    return suppStore.findFirstByGroupId(f_id);
  }

  public Maker getMaker() {
    MakerStore makerStore = (MakerStore)getSession().getRelated(Maker.class);
    return makerStore.findByGroupId(f_id);
  }

  public GroupMember []getMembers() {
    GroupMemberStore store = (GroupMemberStore)getSession().getRelated(GroupMember.class);
    return store.listByGroup(f_id);
  }

  public String getDependencyDescription() {

    // Customer and GroupMember references are left out of the description, so only other referring
    // records are reported.
    Set<Class<? extends Record>> except = new HashSet<>();
    except.add(Customer.class);
    // GroupMemberは除外する
    except.add(GroupMember.class);

    return describeReferrers(except);
  }

  /**
   * メンバーが含まれている場合は削除できないが、メンバーを含めて削除が可能。
   * @param sender
   */
  public void deleteWithMembers(Object sender) {
    // Steps run in one transaction: member rows are deleted first, the location is loaded while
    // grp_location_id is still at hand, the group is deleted, and then the location is removed
    // with cascadeDelete. Commit happens only after all steps succeed.
    Session session = getSession();
    Transaction savept = session.setSavePoint();
    try {

      GroupMemberStore store = (GroupMemberStore)session.getRelated(GroupMember.class);
      for (GroupMember rec: store.getWhere(null, "grm_group_id="+f_id)) {
        rec.delete(null);
      }

      Location location = (Location)session.getById(grp_location_id);

      // 当該グループを削除
      delete(sender);

      // 所在地を削除
      if (location != null) {
        location.cascadeDelete(sender);
      }

      savept.commit();
    } finally {
      savept.rollback();

    }
  }

  // ********************************************************************
  //
  // 抹消関連
  //
  // ********************************************************************

  /**
   * 抹消の状態。
   * @return
   */
  public MoveType getStrikeType() {
    // grp_striked holds a MoveType ordinal, so it must lie within MoveType.values(), and
    // reordering the MoveType constants changes the meaning of stored values.
    return MoveType.values()[grp_striked];
  }

  public void setStrikeType(MoveType type) {
    grp_striked = type.ordinal();
  }


  public String getName2() {return grp_yomi;}

  @Override
  public String toString() {return grp_name;}

  /**
   * @return 所在地
   */
  public Location getLocation() {
    LocationStore locStore = (LocationStore)getSession().getRelated(Location.class);
    return locStore.getRecord(grp_location_id);
  }

  /**
   *  仕入先関連における存在確認
   *
   * @return あればtrue
   */
  public boolean hasSupplier() {
    // Counts gs_supplier rows instead of loading a record. A count of zero gives false, and any
    // positive count gives true.
    int cc = ((Number)getSession().queryOne("select count(*) from gs_supplier where sup_group_id="+f_id)).intValue();
    if (cc > 0) return true;
    return false;
  }

  public boolean hasMaker() {
    int cc = ((Number)getSession().queryOne("select count(*) from gs_maker where mkr_group_id="+f_id)).intValue();
    if (cc > 0) return true;
    return false;
  }


  /**
   * このグループが「顧客」を表している場合、それに対応する顧客レコードを返す
   * @return 顧客。
   */
  public Customer findCustomer() {
    CustomerStore customerStore = (CustomerStore)getSession().getRelated(Customer.class);
    // Unlike getCustomer, delegates to getOrCreateForGroup, so a customer is returned or created
    // for this group.
    return customerStore.getOrCreateForGroup(this);
  }

  /**
   * Store for groups that also serves name and reading lookups through a NameIndex updater built
   * on the fields named by getNameField and getYomiField.
   */
  public static class GroupStore extends Store<Group2> implements NameIndex.NameYomiFields {

    public GroupStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * 当該場所に対応するグループを取得する
     *
     * @param locId
     * @return
     */
    public Group2 findByLocation(Long locId) {
      return findOne("grp_location_id="+locId);
    }

    // 名前のフィールド名
    public String getNameField() { return "grp_name"; }

    // よみのフィールド名
    public String getYomiField() { return "grp_yomi"; }

    protected NameIndex.IndexUpdater<Group2> treeSupport;
    /**
     * The updater is created on first use and then reused, so every save, update, delete and
     * search below shares one instance and its paused state.
     */
    protected NameIndex.IndexUpdater<Group2> getTreeSupport() {
      if (treeSupport != null) return treeSupport;
      treeSupport = new NameIndex.IndexUpdater<>(this);
      return treeSupport;
    }

    public void setTreeSuppressed(boolean state) {
      getTreeSupport().setPaused(state);
    }

    @Override
    public boolean save(Object sender, Group2 rec) {
      // The row save and the index update share one transaction. When super.save returns false,
      // the method returns before the index update and before commit.
      Transaction savept = session.setSavePoint();
      try {
        if (!super.save(sender, rec)) return false;
        getTreeSupport().updateIndex(rec);
        savept.commit();
      } finally {
        savept.rollback();
      }
      return true;
    }

    public Customer saveWithCustomer(Object sender, Group2 rec, Integer customerCode) {
      // Saving the row, updating the index and creating the customer via createForGroup all share
      // one transaction, and the created customer is returned after commit.
      Transaction savept = session.setSavePoint();
      try {
        if (!super.save(sender, rec)) return null;
        getTreeSupport().updateIndex(rec);

        CustomerStore customerStore = (CustomerStore)session.getRelated(Customer.class);
        Customer customer = customerStore.getOrCreateForGroup(rec, customerCode);

        savept.commit();
        return customer;
      } finally {
        savept.rollback();
      }
    }

    /**
     * 更新処理。木構造にかかわる変更があった場合はリインデクスする。
     * @param sender 呼び出し元
     * @param rec 要更新レコード
     * @return 更新された数
     */
    @Override
    public int update(Object sender, Group2 rec) {
      // 更新前に構造変化するか
      boolean modified = getTreeSupport().isChanged(rec);
      // The change check is taken before super.update runs, and the index is rebuilt for this
      // record only when that check reported a change.
      int ret = super.update(sender, rec);
      // リインデクスしなければならない場合
      if (modified) getTreeSupport().reindex(rec);
      return ret;
    }

    /**
     * 削除処理。インデックスからも削除する。
     *
     * @param sender 呼び出し元
     * @param rec 要削除レコード。
     * @return 削除された数。
     */
    @Override
    public int delete(Object sender, Group2 rec) {
      // The index entry is removed after the row delete, whatever count the delete returned.
      int ret = super.delete(sender, rec);
      getTreeSupport().deleteIndex(rec);

      return ret;
    }

    /**
     * 名前に対するマッチ数を算出する。
     *
     * @param name 名前。
     * @return 数
     */
    public int countByName(String name) {
      return getTreeSupport().countMatches(name);
    }

    /**
     * 名前に対する検索を行う。
     *
     * @param name 名前。
     * @return 条件マッチするエントリ
     */
    public Set<Long> findIdsByName(String name) {
      return getTreeSupport().searchMatches(name);
    }

    /**
     * インデックスを再構築する。
     */
    public void rebuildTree() {
      getTreeSupport().reindexAll();
    }

    public TreeNodeWrapper getTree(boolean stricted) {
      assert false;
      return null;
    }




    public String getNameById(Long id) {
      assert false;
      return null;
    }


    /**
     * @param group_id グループID
     * @return 最上位のグループIDおよび、その配下のID
     */
    public Set<Long> getGroupAndDescendantIds(Long group_id) {
      // Climbs to the topmost ancestor first, so any group of a family returns the whole family.
      // With 1 ← 2 ← 3, passing 3 yields {1, 2, 3}. This relies on grp_parent_id having no cycle.
      Group2 group = getRecord(group_id);
      while (group.grp_parent_id != null) {
        group = getRecord(group.grp_parent_id);
      }
      Set<Long> result = new HashSet<>();
      result.add(group.f_id);
      result.addAll(getDescendantIds(group.f_id));
      return result;
    }

    protected Set<Long> getDescendantIds(Long group_id) {
      // Issues one query per visited group and recurses depth-first; a group with no children
      // yields an empty set.
      Group2 [] children = getWhere(null,"grp_parent_id="+group_id);
      Set<Long> result = new HashSet<>();
      for (Group2 child: children) {
        result.add(child.f_id);
        result.addAll(getDescendantIds(child.f_id));
      }
      return result;
    }

  }

}
