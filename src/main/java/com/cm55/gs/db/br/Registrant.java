/*
 * A small hierarchy whose subclasses wrap a single person, a household with its member persons, a
 * group, or nothing. Each one's toString gives a Japanese label for display.
 */
package com.cm55.gs.db.br;

/**
 * 個人・世帯・グループのいずれかを表す
 *
 */
public class Registrant {
  
  public static class Individual extends Registrant {
    
    public Person person;
    
    public Individual(Person person) {
      this.person = person;
    }
    
    @Override
    public String toString() {
      // psn_name is read without a check, so person must be non-null here.
      return "個人：" +person.psn_name;
    }
  }

  public static class HouseholdMail extends Registrant {
    
    public Household household;
    public Person [] members;
    
    public HouseholdMail(Household household, Person [] members) {
      this.household = household;
      this.members = members;
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("世帯メール：");
      // A null members array yields only the prefix. Names are joined with the ideographic comma,
      // for example "世帯メール：A、B".
      if (members != null) {
        for (int i = 0; i < members.length; i++) {
          if (i > 0) builder.append("、");
          builder.append(members[i].psn_name);
        }
      }
      return builder.toString();
    }
  }

  public static class GroupMail extends Registrant {
    
    public Group2 group;
    
    public GroupMail(Group2 group) {
      this.group = group;
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("グループメール：");
      builder.append(group.grp_name);
      return builder.toString();
    }
  }

  static class UnassignedUser extends Registrant {

    @Override
    public String toString() {
      // Renders as an empty string, so it shows nothing where the other subclasses show a label.
      return "";
    }
    
  }
  
}
