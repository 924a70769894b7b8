/*
 * Holds the kinds of contact target, a person, a household or a group, and each renders itself as
 * a labelled string through toString.
 */
package com.cm55.gs.db.br;

public class Contact {

	public static class PersonContact extends Contact {

		public Person person;

		public PersonContact(Person person) {
			this.person = person;
		}

		public String toString() {
			// Always labelled as mobile, followed by the person's name.
			return "携帯：" + person.psn_name;
		}
	}

	public static class HouseholdContact extends Contact {

		public Household household;
		public boolean isFax;
		public Person[] members;

		public HouseholdContact(Household household, boolean isFax, Person[] members) {
			this.household = household;
			this.isFax = isFax;
			this.members = members;
		}

		public String toString() {

			StringBuilder builder = new StringBuilder();
			// isFax picks the prefix; the household text is then the member names joined with 、,
			// or the prefix alone when members is null.
			if (isFax) {
				builder.append("FAX：");
			} else {
				builder.append("電話：");
			}

			if (members != null) {
				for (int i = 0; i < members.length; i++) {
					if (i > 0) builder.append("、");
					builder.append(members[i].psn_name);
				}
			}
			return builder.toString();
		}

	}

	public static class GroupContact extends Contact {
		public Group2 group;
		public boolean isFax;

		public GroupContact(Group2 group, boolean isFax) {
			this.group = group;
			this.isFax = isFax;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();
			if (isFax) {
				builder.append("FAX：");
			} else {
				builder.append("電話：");
			}
			// Group text is the prefix followed by grp_name.
			builder.append(group.grp_name);
			return builder.toString();
		}
	}
}
