/*
 * Overwrites every stored phone number with a random value of the same shape, then rebuilds the
 * phone index, and reports progress through a ProgressInfo tree. migrate runs the two steps in
 * order. First, updatePhoneNumbers loads each Phone by id from the session and writes scramble's
 * result back with a direct SQL update. Then the PhoneIndex store is rebuilt, so the index matches
 * the new numbers.
 */
package com.cm55.gs.phone;

import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.br.PhoneIndex;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Random;
import java.util.Set;

public class PhoneNumberMigration {

  private static final Logger log = LoggerFactory.getLogger(PhoneNumberMigration.class);

  private Session session;
  private Random random;

  public PhoneNumberMigration(Session session) {
    this.session = session;
    this.random = new Random();
  }

  public void migrate(ProgressInfo progRoot) {
    // A null progress root is replaced with a fresh one, so callers may pass null to skip progress
    // reporting.
    if (progRoot == null) progRoot = new ProgressInfo();

    // The two sub-steps each have weight 1, so each counts for half of the total progress.
    ProgressInfo progArray = progRoot.addChild(null, 2);

    updatePhoneNumbers(progArray.addChild("番号生成", 1));
    
    ProgressInfo info = progArray.addChild("インデックス作成", 1);
    PhoneIndex.PhoneIndexStore indexStore = (PhoneIndex.PhoneIndexStore)session.getRelated(PhoneIndex.class);
    indexStore.rebuildAll(info);
    info.done();
    
    progRoot.done();    
  }

  /** 電話番号をランダムな値に置換する */
  private void updatePhoneNumbers(ProgressInfo progRoot) {
    Phone.PhoneStore phoneStore = (Phone.PhoneStore)session.getRelated(Phone.class);
    Set<Long> ids = phoneStore.idSet();
    int counter = 0;
    // There is one tick per id, so this child reaches its total exactly when the loop ends.
    ProgressInfo progCounter = progRoot.addChild(null, ids.size());
    for (Long id: ids) {
      progCounter.inc();
      Phone phone = (Phone)session.getById(id);
      // 値をランダムなものに置換する
      session.executeUpdate("update br_phone set phn_number=? where f_id="+phone.f_id, scramble(phone.phn_number));
      // Because counter starts at 0, trace lines appear for records 0, 100, 200 and so on.
      if (counter % 100 == 0) {
        if (log.isTraceEnabled()) log.trace(counter + " / " + ids.size());
      }
      counter++;
    }
  }

  /** 値をランダムなものにする */
  private String scramble(String number) {
    // Null and empty values pass through unchanged.
    if (number == null || number.length() == 0) return number;
    // A six-character value gets a hyphen after its second character, so "123456" becomes
    // "12-3456" before scrambling and the result has seven characters.
    if (number.length() == 6) number = number.substring(0,2)+"-"+number.substring(2,6);

    StringBuilder buf = new StringBuilder();

    char chars[] = number.toCharArray();

    // 先頭文字が0かどうかで場合分け必要
    if (chars[0] == '0') {
      buf.append(chars[0]);      
    } else {
      // A leading '0' is kept. Any other first character, digit or not, becomes a random digit
      // from 1 to 9, so a scrambled number never gains a leading zero.
      int index = random.nextInt(9);
      char c = "123456789".charAt(index);
      buf.append(c);
    }
    // 2文字目以降、開き括弧類、ハイフンなどはそのまま変換無用
    for (int i = 1; i < chars.length; i++) {
      if (!Character.isDigit(chars[i])) {
        buf.append(chars[i]);
        continue;
      }
      // Each remaining digit becomes a random digit, so "03-1234-5678" keeps its leading 0 and its
      // hyphens and might become "04-9120-3376".
      int index = random.nextInt(10);
      char c = "0123456789".charAt(index);
      buf.append(c);
    }
    
    assert(number.length() == buf.length());
    return buf.toString();
  }
}
