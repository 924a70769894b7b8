/*
 * Groups pay schedules that have no pay slot yet into payment rows for one pay method, then writes
 * them as a pay table. The constructor loads every such PaySchedule and moves those whose
 * customer's first bill uses the given method into PayTableRow objects. The rest stay as inputs,
 * and assignInput and unassignOutput move entries between the input list and the rows.
 * updateTotals rebuilds the PayTable sums from the rows, and save writes the table, its slots and
 * each schedule's slot link in one transaction. All state is held in memory until save.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.pay.Bill;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.pay.PaySlot;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.gs.swt.staff.TraceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;

public class PayTableBuilder {

	protected Session session;
	
	protected PayMethod payMethod;
	protected EDate date;
	
	/**
	 * Schedules not placed in any row; positions shift whenever an entry is assigned or returned.
	 */
	protected ArrayList<PaySlotEntry> inputSlots;
	/**
	 * Rows in display order; save numbers psl_sort_order from this order.
	 */
	protected ArrayList<PayTableRow> outputSlots;
	/**
	 * Created unsaved in the constructor; its totals are only current after updateTotals.
	 */
	protected PayTable payTable;
	
	public PayTableBuilder(Session session, PayMethod method) {
		this.session = session;
		payMethod = method;
		// Defaults to a new EDate and is used as the pay date in save unless setDate replaces it.
		date = new EDate();
		
		PaySchedule.PayScheduleStore store = (PaySchedule.PayScheduleStore)session.getRelated(PaySchedule.class);
		// Only schedules whose psc_pay_slot_id is null become inputs.
		inputSlots = new Converter<PaySchedule, PaySlotEntry>(PaySlotEntry.class) {
			@Override
			public PaySlotEntry convert(PaySchedule sched) {
				return new PaySlotEntry(sched);
			}
		}.toArrayList(store.getWhere(null, "psc_pay_slot_id is null"));
	
		// Keyed by customer alone, so the constructor builds one row per customer, using the bill
		// found for its first matching schedule.
		Map<Customer, PayTableRow> outputMap = new HashMap<Customer, PayTableRow>();
		
		for (int i = 0; i < inputSlots.size(); ++i) {
			PaySlotEntry input = inputSlots.get(i);
			Bill payTo = input.findPayTo();
			// Customers with no bill stay in the input list.
			if (payTo == null) continue;
			
			if (payTo.getPayMethod() != method) continue;

			// Decrementing i after removal keeps the loop from skipping the element that shifts
			// into position i.
			inputSlots.remove(i--);
			
			PayTableRow output = outputMap.get(input.getCustomer());
			if (output == null) {
				output = new PayTableRow(input.getCustomer(), payTo);
				outputMap.put(input.getCustomer(), output);
			}
			output.addInput(input);
		}
		
		// Built from HashMap values, so the first row order is unspecified until a sort method
		// runs.
		outputSlots = new ArrayList<PayTableRow>(outputMap.values());

		PayTable.PayTableStore tableStore = (PayTable.PayTableStore)session.getRelated(PayTable.class);
		payTable = tableStore.newRecord();
	}
	
	public PayMethod getPayMethod() {return payMethod;}
	public void setDate(EDate date) {this.date = date;}
	public EDate getDate() {return date;}
	
	public class PaySlotEntry {
		
		public PaySchedule schedule;
		public Customer customer;
		
		private PaySlotEntry(PaySchedule schedule)  {
			this.schedule = schedule;
			this.customer = schedule.getCustomer();
		}
		
		public Customer getCustomer() {return customer;}
		public PaySchedule getRecord() {return schedule;}
		
		/**
		 * Always takes the customer's first bill and returns null when there is none; callers
		 * treat null as not assignable.
		 */
		public Bill findPayTo() {
			Bill[] payTos = customer.getBills();
			if (payTos.length == 0) return null;
			
			return payTos[0];
		}
	}

	public int inputCount() {return inputSlots.size();}
	
	public PaySlotEntry getInput(int index) {
		return inputSlots.get(index);
	}
	
	/**
	 * Moves input index into a row and returns that row's index, or returns -1 and leaves the
	 * input in place when there is no bill or its method differs. The removal shifts later inputs
	 * down by one, so callers must re-read input indexes.
	 */
	public int assignInput(int index) {
		
		PaySlotEntry in = inputSlots.get(index);
		Bill payTo = in.findPayTo();
		if (payTo == null) return -1;
		if (payTo.getPayMethod() != payMethod) return -1;
		
		// Rows match by object identity on both customer and bill, and the first matching row
		// receives the entry.
		for (int row = 0; row < outputSlots.size(); ++ row) {
			PayTableRow out = outputSlots.get(row);
			
			// 既存の行に追加できるか
			if (out.paySlot.getCustomer() == in.getCustomer() && out.paySlot.getPayTo() == payTo) {
				out.addInput(in);
				inputSlots.remove(index);	
				return row;
			}
		}
		
		// 新しい行を作る
		inputSlots.remove(index);

		// The new row is appended, so its index is always the last position.
		PayTableRow out = new PayTableRow(in.getCustomer(), payTo);
		out.addInput(in);
		outputSlots.add(out);
		return outputSlots.size() - 1;
	}

	/**
	 * Counts distinct customers and rows and sums psc_pay_amount over the unassigned inputs only;
	 * gives an empty string when none remain.
	 */
	public String inputSummary() {
		if (inputSlots.size() == 0) return "";
		GsMoney total = GsMoney.ZERO;
		Set<Customer> customerSet = new HashSet<Customer>();
		for (PaySlotEntry input: inputSlots) {
			customerSet.add(input.customer);
			total = total.add(input.schedule.psc_pay_amount);
		}
		return "支払先：" + customerSet.size() + "　　行数：" + inputSlots.size() + "　　金額：" + total.toString();
	}
	
	/**
	 * One payment row: an unsaved PaySlot plus the schedules whose amounts make up its psl_price.
	 */
	public class PayTableRow {
		
		protected ArrayList<PaySlotEntry> inputs = new ArrayList<PaySlotEntry>();
		protected PaySlot paySlot;
		
		/**
		 * The fee fields are copied from the bill and its pay method when the row is made;
		 * psl_price starts at zero and grows only through addInput.
		 */
		private PayTableRow(Customer customer, Bill payTo) {
			PaySlot.PaySlotStore store = (PaySlot.PaySlotStore)session.getRelated(PaySlot.class);
			paySlot = store.newRecord();
			paySlot.psl_customer_id = customer.f_id;
			paySlot.psl_pay_to_id = payTo.f_id;
			paySlot.psl_price = GsMoney.ZERO;
			paySlot.psl_incur_tr_fee = payTo.pyt_incur_tr_fee;
			paySlot.psl_transfer_fee = payTo.getPayMethod().pmd_std_tr_fee;
		}
		
		private void addInput(PaySlotEntry input) {
			// Checked only when assertions are enabled; a duplicate would otherwise be added twice
			// to psl_price.
			assert inputs.indexOf(input) < 0;
			inputs.add(input);
			paySlot.psl_price = paySlot.psl_price.add(input.schedule.psc_pay_amount);
		}
		
		public PaySlot getPaySlot() {return paySlot;}
	}
	
	public int outputCount() {return outputSlots.size();}
	
	public PayTableRow getOutput(int index) {
		return outputSlots.get(index);
	}
	
	/**
	 * Returns the row's schedules to the end of the input list, and the unsaved PaySlot is dropped
	 * with the row.
	 */
	public void unassignOutput(int index) {
		PayTableRow outputSlot = outputSlots.remove(index);
		inputSlots.addAll(outputSlot.inputs);
	}
	
	public String outputSummary() {
		// Runs first so the table text reflects the current rows.
		updateTotals();
		if (outputSlots.size() == 0) return "";
		return "支払先数：" + outputSlots.size() + "　" + payTable.toString();
	}

	protected void updateTotals() {
		payTable.ptb_pay_date = date;
		payTable.ptb_total_pay = GsMoney.ZERO;
		payTable.ptb_total_price = GsMoney.ZERO;
		payTable.ptb_cust_fee_total = GsMoney.ZERO;
		payTable.ptb_self_fee_total = GsMoney.ZERO;
		
		for (PayTableRow slot: outputSlots) {
						
			// With psl_incur_tr_fee set, the full price is paid and the fee counts as own cost.
			// Otherwise the fee comes out of the payment: a price of 10000 with a fee of 440 adds
			// 9560 to ptb_total_pay and 440 to ptb_cust_fee_total.
			if (slot.paySlot.psl_incur_tr_fee) {
				payTable.ptb_total_pay = payTable.ptb_total_pay.add(slot.paySlot.psl_price);
				payTable.ptb_self_fee_total = payTable.ptb_self_fee_total.add(slot.paySlot.psl_transfer_fee);
				
			} else {
				payTable.ptb_total_pay = payTable.ptb_total_pay.add(slot.paySlot.psl_price.subtract(slot.paySlot.psl_transfer_fee));
				payTable.ptb_cust_fee_total = payTable.ptb_cust_fee_total.add(slot.paySlot.psl_transfer_fee);
			}
			
			payTable.ptb_total_price = payTable.ptb_total_price.add(slot.paySlot.psl_price);
		}
	}
	
	public void sortByYomi() {
		sort(new Comparator<PayTableRow>() {
			@Override
			public int compare(PayTableRow a, PayTableRow b) {
				return a.paySlot.getCustomer().getYomi().compareTo(b.paySlot.getCustomer().getYomi());
			}
		});
	}
	
	public void sortByPrice() {
		sort(new Comparator<PayTableRow>() {
			@Override
			public int compare(PayTableRow a, PayTableRow b) {
				return a.paySlot.psl_price.compareTo(b.paySlot.psl_price);
			}
		});
	}
	
	/**
	 * Sorts a copy and replaces outputSlots with a new list, so any row indexes held by callers
	 * stop matching.
	 */
	protected void sort(Comparator<PayTableRow> comparator) {
		PayTableRow[] slots = outputSlots.toArray(new PayTableRow[0]);
		Arrays.sort(slots, comparator);		
		outputSlots = new ArrayList<PayTableRow>(Arrays.asList(slots));
	}
	
	/**
	 * Reports each row whose getPayAmount is zero or negative, and returns null rather than an
	 * empty string when every row is positive.
	 */
	public String negativeAmountMessages() {
		StringBuilder buf = new StringBuilder();
		for (PayTableRow slot: outputSlots) {
			PaySlot paySlot = slot.paySlot;
			GsMoney payAmount = paySlot.getPayAmount();
			if (payAmount.isPositive()) continue;
			
			// For a positive fee that the customer bears, a first message says the amount stays
			// non-positive even with the fee added back; the general message is appended in every
			// case.
			if (paySlot.psl_transfer_fee.isPositive() && (paySlot.psl_incur_tr_fee == false)) {
				if (payAmount.add(paySlot.psl_transfer_fee).isNotPositive()) {
					buf.append(paySlot.getCustomer().getName() + "：入金金額が０か負値です。仮に手数料自社負担としても入金できません\n");
				}
			}
			
			buf.append(paySlot.getCustomer().getName() + "：入金金額が０か負値です。\n");
		}
		if (buf.length() == 0) return null;
		return buf.toString();
	}
	
	/**
	 * Holds only the IDs of schedules currently in rows; unassigned inputs are left out.
	 */
	public Set<Long> inputRecordIds() {
		Set<Long> set = new HashSet<Long>();
		for (PayTableRow out: outputSlots) {
			for (PaySlotEntry in: out.inputs) {
				set.add(in.schedule.f_id);
			}
		}
		return set;
	}
	
	/**
	 * The table is written first so its f_id can go on each slot, and each slot so its f_id can go
	 * on its schedules. A null bank clears ptb_source_bank_id.
	 */
	public PayTable save(Shell shell, Bank bank) {
		Transaction savePt = session.setSavePoint();
		try {
			Trace trace = TraceFactory.getWriteTraceStore(shell, session);
			
			updateTotals();			
			payTable.ptb_trace_id = trace.f_id;
			payTable.ptb_method_id = payMethod.f_id; 
			payTable.ptb_pay_date = date;
			if (bank != null) payTable.ptb_source_bank_id = bank.f_id;
			else payTable.ptb_source_bank_id = null;
			payTable.write(null);
			
			int sortOrder = 0;
			for (PayTableRow out: outputSlots) {
				PaySlot slot = out.paySlot;
				slot.psl_pay_table_id = payTable.f_id;
				slot.psl_sort_order = sortOrder++;
				slot.write(null);
				
				for (PaySlotEntry in: out.inputs) {
					in.schedule.psc_pay_slot_id = slot.f_id;
					in.schedule.write(null);
				}
			}
			savePt.commit();
		} finally {
			// Runs whether or not commit was reached, so an exception before commit discards the
			// writes.
			savePt.rollback();
		}
		return payTable;
	}
}
