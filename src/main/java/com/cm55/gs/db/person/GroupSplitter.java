/*
 * Turns one person into a new group. The caller fills the public option fields, may call getError
 * and buildMessage to check and describe the result, and then calls createGroup. createGroup works
 * under one savepoint. It copies the household's location and creates the group. It moves the
 * person's customer record to the group. It then either renames the person or deletes them along
 * with their references, and removes the household once no members are left. Optionally, it files
 * the remaining household members under the group's node in the predefined group class tree.
 */
package com.cm55.gs.db.person;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.HouseTrackTable;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 個人をグループに変換する
 *
 */
public class GroupSplitter {

  private final static Log log = LogFactory.getLog(GroupSplitter.class);

  protected Session session;

  protected Person person;

  protected Household household;

  /** グループ名 */
  public String groupName;
  /** グループよみ */
  public String groupYomi;

  /** 処理後も個人を残す */
  public boolean keepPerson;

  /** 個人名 */
  public String personName;

  /** 個人よみ */
  public String personYomi;

  /** 変換後の個々人をグループ員にするか */
  public boolean eachPersonIsMember;

  /**
   * The session and household are taken from the person once, at construction, and all later calls
   * work against them.
   */
  public GroupSplitter(Person person) {
    this.session = person.getSession();
    this.person = person;
    this.household = person.getHousehold();
  }

  /**
   * 同じ世帯の世帯員の数を調べる
   */
  public int countMembers() {
    // A person with no household counts as zero members, so buildMessage then reports that the
    // household will be removed.
    if (household == null) return 0;
    return household.countMembers();
  }

  /**
   * Returns null when the conversion may proceed. Only the deleting mode is checked, and it fails
   * when the person is registered as staff.
   */
  public String getError() {
    // 個人を残す場合は何もチェックしない
    if (keepPerson) return null;
    // 個人を消去する場合、Staffへの登録があればエラー
    Staff staff = person.findStaff();
    if (staff != null) return person.psn_name + " さんはスタッフ登録されているので削除できません";
    return null;
  }

  /**
   * 説明メッセージを作成する
   */
  public String buildMessage() {
    StringBuilder buf = new StringBuilder();
    buf.append(person.psn_name
        + " さんのデータを使って新しいグループを作成します。\n");
    buf.append("グループ名は " + groupName + "/" + groupYomi + " になります。\n\n");

    if (keepPerson) {
      buf.append(person.psn_name + " さんの個人情報は残されます。\n");
      buf.append("個人名は " + personName + "/" + personYomi + " になります。\n\n");
    } else {
      buf.append(person.psn_name + " さんの個人情報は消去されます。\n\n");
    }
    // The count drops by one when the person is to be deleted. For example, a count of 1 with
    // keepPerson false gives 0, which selects the household-removal message. createGroup uses the
    // same arithmetic, so the message matches what is done.
    int members = countMembers();
    if (!keepPerson) --members;
    if (members > 0) {
      if (eachPersonIsMember)
        buf.append("各個人はグループメンバーとなります。\n");
      else
        buf.append("各個人はグループメンバーとはなりません。\n");
    } else {
      buf.append("個人情報が無くなるので、世帯も消去されます。\n");
    }
    return buf.toString();
  }

  public Group2 createGroup() {
    int membersWithoutThis = countMembers();
    // Every step below runs after this savepoint. The finally block calls rollback on every path,
    // including after a successful commit.
    Transaction transaction = session.setSavePoint();
    try {

      //
      // 住所をコピーする
      //
      Location.LocationStore locStore = (Location.LocationStore) session.getStore(Location.class);
      // The group gets its own copy of the household's location, so later edits to either address
      // do not affect the other.
      Long newLocationId = locStore.copyLocation(household.hsh_location_id);

      //
      // グループを作成する
      //
      Group2.GroupStore groupStore = (Group2.GroupStore) session.getStore(Group2.class);
      Group2 group = groupStore.newRecord();
      group.grp_name = groupName;
      group.setYomi(groupYomi);
      group.grp_location_id = newLocationId;
      group.write(null);
      // The group is reloaded after writing, before its f_id and findCustomer are used below.
      groupStore.refresh(null, group);

      //
      // 顧客情報を更新
      //

      // 個人に関連した顧客情報を取り出す
      Customer oldCustomer = null;
      Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getStore(Customer.class);
      // The group's own customer record is looked up right after the group is stored. In keep mode
      // it is detached from the group and later given to the person. Otherwise it is deleted, so
      // the group ends up linked only to the person's former customer record.
      Customer newCustomer = group.findCustomer();
      if (keepPerson) {
        newCustomer.cst_group_id = null;
        newCustomer.write(null);
      } else {
        newCustomer.delete(null);
      }

      // The person's existing customer record is moved to the group, keeping its code and rank. If
      // the person has none, a fresh record gets the next customer code and the NORMAL rank.
      oldCustomer = customerStore.findByPersonId(person.f_id);
      if (oldCustomer == null) {
        oldCustomer = customerStore.newRecord();
        oldCustomer.cst_code = customerStore.nextCustomerCode();
        oldCustomer.cst_rank_id = CustomerRank.findBySystem(session, CustomerRank.RankSystem.NORMAL).f_id;
      }
      oldCustomer.cst_group_id = group.f_id;
      oldCustomer.cst_person_id = null;
      oldCustomer.write(null);

      //
      // 個人情報を落とす
      //
      HouseTrackTable.MoveTracker trackStore = (HouseTrackTable.MoveTracker) session.getStore(HouseTrackTable.class);
      GroupMember.GroupMemberStore memberStore = (GroupMember.GroupMemberStore) session.getStore(GroupMember.class);
      if (keepPerson) {
        person.psn_name = personName;
        person.setYomi(personYomi);
        person.write(null);
        // The kept person takes over the group's former customer record with the same rank as the
        // group's customer.
        newCustomer.cst_person_id = person.f_id;
        newCustomer.cst_rank_id = oldCustomer.cst_rank_id;
        newCustomer.write(null);
      } else {
        // Tracking rows, group memberships and trades the person is in charge of are removed or
        // cleared before the person row itself is deleted.
        trackStore.deleteForPerson(person.f_id);
        memberStore.deleteWhere(null, "grm_person_id=?", person.f_id);

        CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getStore(CustomerTrade.class);
        for (CustomerTrade rec:tradeStore.getWhere(null, "ctd_in_charge_id=" + person.f_id)) {
          rec.ctd_in_charge_id = null;
          rec.write(null);
        }
        person.delete(null);
        --membersWithoutThis;
      }

      //
      // 世帯メンバーが誰もいなくなれば世帯追跡情報は削除、世帯も削除
      //
      if (membersWithoutThis == 0) {
        // Household tracking rows are deleted before the household itself.
        trackStore.deleteForHousehold(household.f_id);
        Household.HouseholdStore houseStore = (Household.HouseholdStore) session.getStore(Household.class);
        houseStore.deleteHousehold(household.f_id);
      }

      //
      // 個々人を新しくグループメンバーとした場合
      //
      if (membersWithoutThis > 0 && eachPersonIsMember) {
        //
        // グループ索引情報
        //
        ClassTree.ClassTreeStore ctStore = (ClassTree.ClassTreeStore)session.getStore(ClassTree.class);
        // The group's node in the predefined group tree is reused if present. Otherwise a node
        // named after the group is created under the root.
        ClassTree ct = ctStore.getPredefinedTree(ClassTree.groupDef);
        ClassTree.Node node = ct.findNodeById(group.f_id);
        if (node == null) {
          Group2.GroupHandler handler = (Group2.GroupHandler)ct.getHandler();
          node = handler.createNode();
          node.id = group.f_id;
          node.setName(groupName);
          ct.addChild(ct.getRoot(), node);
        }

        // 世帯構成員を処理する
        for (Long id: household.getMemberIds()) {
          // One item per household member id is inserted under the group node, one insertItems
          // call each. The tree is written once after the loop.
          ClassTree.Item item = ct.createItem();
          item.id =  id;
          ct.insertItems(new ClassTree.Item[] {item}, node, -1, false);
        }
        ct.write(null);
      }
      //
      // コミット
      //
      transaction.commit();
      return group;
    } finally {
      transaction.rollback();
    }
  }

}
