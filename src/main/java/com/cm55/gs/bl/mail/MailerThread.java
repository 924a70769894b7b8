/*
 * Background thread that, from construction on, wakes once a minute to send every mail log still
 * in the NONE state. Each pass reads the pending ids in a short session of its own. It then opens
 * a fresh session per id, re-reads the log, sends it only if it is still NONE, and records DONE or
 * FAILED. An interrupt during the wait ends the thread.
 */
package com.cm55.gs.bl.mail;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.db.mail.MailLog.State;
import com.cm55.gs.db.server.MailerConfig;
import com.cm55.gs.orm.Database2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Set;

import lombok.val;

/**
 * メールスレッド
 */
public class MailerThread extends Thread {

  private static final Logger logger = LoggerFactory.getLogger(MailerThread.class);
  
  private Database2 database;
  
  // 1分間隔で実行する
  private static final long sleepIntervalMs = 60*1000L;
  
  /**
   * コンストラクタ。スレッドは開始され、一定間隔で未送信メールが送信される。
   */
  public MailerThread(Database2 database) {
    this.database = database;
    // Starting here means the thread runs as soon as the object exists; calling start again would
    // throw IllegalThreadStateException.
    start();
  }

  /**
   * スレッド実行
   */
  @Override
  public void run() {
    
    logger.info("MailerThread starting");
    
    while (true) {
      
      // メール実行
      Set<Long> mailIds = fetchPendingMailIds();
      if (logger.isTraceEnabled()) logger.trace("Got mail-ids "+mailIds.size());
      
      for (Long mailId:mailIds) {

        // セッションを開く
        val session = database.openSession(null);
        try {
          
          // Re-read in its own session because the id list was fetched without a lock, so the mail
          // may already have been handled.
          MailLog mailLog = (MailLog) session.getById(mailId);
          
          // もしSTATEがNONEなら実行する
          if (mailLog.getState() == MailLog.State.NONE) {

            // もし矛盾があったらスキップ
            if (mailLog.synchronize(null) !=null) continue;

            // メール設定を取得する
            MailerConfig config = DbUtil.getInstance(session, MailerConfig.class, true);

            // メールを取得する
            mailLog.getMailBody();
            
            // メール送信実施
            logger.info("Sending mail "+mailLog.getCustomer().getName() + ", " + mailLog.mll_recipient
                +", "+mailLog.mll_subject
                );
            // Catching Throwable means a send failure only marks this log FAILED, and the loop
            // goes on with the next id.
            try {
              com.cm55.gs.bl.mail.MailSender.send(config, mailLog.mll_recipient, mailLog.mll_subject, mailLog.getMailBody());
              mailLog.setState(MailLog.State.DONE);
            } catch (Throwable th) {
              logger.error("Throwable caught at sending mail", th);
              mailLog.setState(MailLog.State.FAILED);
            }
            // Written on both outcomes, so the log leaves NONE and later passes do not retry it.
            mailLog.write(null);
            
            session.commit(null);
            
          }
          
        } finally {
          // Also runs on the continue taken for a non-null synchronize result, so skipped logs
          // close their session too.
          session.close();
        }
        
      }

      // 待つ
      try {
        sleep(sleepIntervalMs);
      } catch (InterruptedException ex) {
        // An interrupt during the sleep is the only way out of the loop.
        return;
      }      
    }
  }
  
  /**
   * 未送信のidを読み込む
   * 未送信時点でロックが掛からないので空振りもある
   */
  private Set<Long> fetchPendingMailIds() {
    val session = database.openSession(null);
    try {
      // Compares against the NONE ordinal, the integer stored in mll_state.
      return session.querySet("select f_id from gs_mail_log where mll_state="+MailLog.State.NONE.ordinal());
    } finally {
      session.close();
    }
  }
}
