/*
 * The contents of one mail: the message text and its attachments (file name, bytes, MIME type).
 * A MailLog row keeps it serialized in mll_mail_body until the mailer thread sends it.
 */
package com.cm55.gs.db.mail;

import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * メール本文と添付ファイル
 */
@Persistent
public class MailBody implements Serializable {
  private static final long serialVersionUID = 1L;

  /** 添付ファイル */
  @Persistent
  public static class Attachment implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String fileName;
    public final byte[] fileBytes;
    public final String mimeType;

    public Attachment(String fileName, byte[] fileBytes, String mimeType) {
      this.fileName = fileName;
      this.fileBytes = fileBytes;
      this.mimeType = mimeType;
    }
  }

  /** 本文 */
  public String message;

  /** 添付ファイル */
  public List<Attachment> attachments = new ArrayList<>();

  public MailBody(String message) {
    this.message = message;
  }

  public void addAttachment(String fileName, byte[] fileBytes, String mimeType) {
    attachments.add(new Attachment(fileName, fileBytes, mimeType));
  }

  @Override
  public String toString() {
    return "MailBody " + attachments.size() + " attachments";
  }
}
