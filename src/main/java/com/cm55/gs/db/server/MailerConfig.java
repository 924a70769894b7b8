/*
 * Mail sending settings of the server (SMTP server and sender), kept as one value in gs_preference
 * through DbUtil; MailerConfigPanel edits it and MailSender sends with it.
 */
package com.cm55.gs.db.server;

import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * メール送信設定
 */
@Persistent
public class MailerConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /** SMTPサーバ */
  public String smtpServer = "";

  /** 送信者アドレス */
  public String senderAddress = "";

  /** 送信者名 */
  public String senderName = "";

  /** 送信できる設定か。サーバと送信者アドレスが必要 */
  public boolean isValid() {
    return smtpServer != null && smtpServer.trim().length() > 0
        && senderAddress != null && senderAddress.trim().length() > 0;
  }
}
