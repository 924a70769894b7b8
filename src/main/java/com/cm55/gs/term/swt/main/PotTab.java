/*
 * Builds the POT menu tab: the constructor puts three menu functions into two titled groups, and
 * each function, when run, gets a Session through runWithSession and opens one dialog or shell on
 * it, parented to host.shell. The functions are static, so every tab instance shares the same
 * three objects.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.inventory.PhlGenerators;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.pot.MasterPotPanel;
import com.cm55.gs.swt.pot.PhlProgramDialog;
import com.cm55.gs.term.swt.SessionAction;
import com.cm55.third.sjis.PhlDefs;
import com.cm55.third.phl.a.CommandProgram;
import com.cm55.third.phl.simulator.PhlSimulator;

/**
 * POT用メニュー
 */
public class PotTab extends MainTab implements FuncTabMarker {

  /**
   * Static fields are set when the class is initialized, before this constructor can run, so these
   * holders never receive a null function.
   */
  PotTab() {
    title = "POT"; setGroups(new FuncGroup[] { new FuncGroup("POT業務"
      , new FuncHolder("PHLﾌﾟﾛｸﾞﾗﾑ", phlProgramFunc)
      , new FuncSeparator()
      , new FuncHolder("マスタ作成", phlMasterFunc)
      )
      , new FuncGroup("PHLテスト"
        , new FuncHolder("PHLｼﾐｭﾚｰﾀ", phlSimulatorFunc)
      )
    });
  }


  /**
   * Shows the PHL program dialog with the session that runWithSession supplies.
   */
  public static MainFunc phlProgramFunc = new SessionFunction("phlProgram","PHLシリーズプログラム",MainFunc.Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() { public void execute(Session session) {
        new PhlProgramDialog.PhlProgramDialogHost(host.shell).open(session);
      }});
    }
  };

  /**
   * Follows the same session pattern as phlProgramFunc but shows the master dialog.
   */
  public static MainFunc phlMasterFunc = new SessionFunction("phlMaster", "PHL用マスタ", MainFunc.Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() { public void execute(Session session) {
        new MasterPotPanel.MasterPotDialog(host.shell).open(session);
      }});
    }
  };

  public static MainFunc phlSimulatorFunc = new SessionFunction("phlSimulator", "PHLシミュレータ", MainFunc.Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() { public void execute(Session session) {
        // The simulator gets an array holding exactly one command program, generated for the
        // PHL1600_12 profile and rebuilt on every run.
        CommandProgram[] generators = new CommandProgram[] {PhlGenerators.create(PhlDefs.PhlProfile.PHL1600_12)};
        new PhlSimulator.PhlSimulatorShell(host.shell, generators).open(session);
      }});
    }
  };

}
